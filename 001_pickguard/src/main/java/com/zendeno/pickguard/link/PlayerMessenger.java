package com.zendeno.pickguard.link;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 플레이어에게 클릭 가능한 초대 링크를 보냅니다. BungeeCord 컴포넌트, Adventure, 콘솔 tellraw,
 * 일반 텍스트 순으로 시도하며, 실패한 경로는 기억해 다음부터 건너뜁니다.
 */
final class PlayerMessenger {

	private PlayerMessenger() {
	}

	/**
	 * 클릭 가능한 링크를 채팅에 띄웁니다.
	 *
	 * @param player 수신 플레이어
	 * @param invite 연결할 초대 링크
	 * @param hoverPlain 평문 호버 텍스트
	 * @param version 플랫폼 버전 (null 이면 최신으로 간주)
	 * @return 실제로 보낸 방식
	 */
	static DeliveryMethod sendClickable(final Player player, final String invite, final String hoverPlain,
			final GameVersion version) {
		return sendClickableWithLabel(player, invite, "[ 디스코드 입장 ]", hoverPlain, version);
	}

	/**
	 * {@link #sendClickable} 와 같되 클릭 전 보이는 글씨를 호출부가 지정합니다.
	 *
	 * @param player 수신 플레이어
	 * @param invite 연결할 초대 링크
	 * @param label 클릭 전 보이는 글씨
	 * @param hoverPlain 평문 호버 텍스트
	 * @param version 플랫폼 버전 (null 이면 최신으로 간주)
	 * @return 실제로 보낸 방식
	 */
	static DeliveryMethod sendClickableWithLabel(final Player player, final String invite, final String label,
			final String hoverPlain, final GameVersion version) {
		// The failure flags are static and never cleared, so a path that fails once is skipped for
		// every later player.
		if (!bungeeFailed) {
			try {
				BungeeSender.send(player, invite, label, hoverPlain, version);
				return DeliveryMethod.BUNGEE;
			} catch (Throwable ignored) {
				bungeeFailed = true;
			}
		}
		if (!adventureFailed) {
			try {
				if (sendAdventure(player, invite, label, hoverPlain)) {
					return DeliveryMethod.ADVENTURE;
				}
				// A false return (no sendMessage(Component)) disables the Adventure path just as
				// an exception does.
				adventureFailed = true;
			} catch (Throwable ignored) {
				adventureFailed = true;
			}
		}
		// 레지온 서버가 아니고 메인 스레드일 때만, 이름이 안전한 경우 콘솔 tellraw 를 씁니다.
		try {
			// dispatchCommand is used only on the primary thread and never on regionized servers.
			if (!Reflect.isRegionized() && Bukkit.isPrimaryThread()) {
				final String name = player.getName();
				// The name must be 1 to 16 letters, digits or underscores so it forms a single
				// token in the command. A false dispatch result falls through to plain text.
				if (name != null && name.matches("[A-Za-z0-9_]{1,16}")
						&& Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:tellraw " + name + " "
								+ IssuedCode.buildTellrawJson(invite, label, hoverPlain, version))) {
					return DeliveryMethod.TELLRAW;
				}
			}
		} catch (Throwable ignored) {
		}
		// This final path cannot fall back further: the label is sent in bold blue (&9&l) and the
		// link as white raw text.
		player.sendMessage(TextUtils.translateColorCodes("&9&l" + label + " &f") + invite);
		return DeliveryMethod.PLAIN;
	}

	/** 링크를 보낸 경로. */
	enum DeliveryMethod {
		BUNGEE,
		ADVENTURE,
		TELLRAW,
		PLAIN
	}

	/** Adventure 컴포넌트를 리플렉션으로 만들어 보냅니다. sendMessage(Component) 가 없으면 false. */
	private static boolean sendAdventure(final Player player, final String invite, final String display,
			final String hoverColored) throws Throwable {
		final Class<?> component = Class.forName("net.kyori.adventure.text.Component");
		final Class<?> clickEvent = Class.forName("net.kyori.adventure.text.event.ClickEvent");
		final Class<?> hoverSource = Class.forName("net.kyori.adventure.text.event.HoverEventSource");
		final Class<?> textColor = Class.forName("net.kyori.adventure.text.format.TextColor");
		final Class<?> decoration = Class.forName("net.kyori.adventure.text.format.TextDecoration");
		final java.lang.reflect.Method text = component.getMethod("text", String.class);
		Object comp = text.invoke(null, display);
		final Object hoverComp = text.invoke(null, hoverColored);
		comp = component.getMethod("clickEvent", clickEvent)
				.invoke(comp, clickEvent.getMethod("openUrl", String.class).invoke(null, invite));
		comp = component.getMethod("hoverEvent", hoverSource).invoke(comp, hoverComp);
		// The color 0x5865F2 matches the one used by the tellraw and Bungee paths.
		comp = component.getMethod("color", textColor).invoke(comp, textColor.getMethod("color", int.class).invoke(null, 0x5865F2));
		comp = component.getMethod("decorate", decoration).invoke(comp, decoration.getField("BOLD").get(null));
		// The lookup goes through Reflect so the result is cached and a public declaring type is
		// resolved.
		final java.lang.reflect.Method send = Reflect.findMethod(player.getClass(), "sendMessage", component);
		if (send == null) {
			return false;
		}
		send.invoke(player, comp);
		return true;
	}

	private static volatile boolean bungeeFailed;
	private static volatile boolean adventureFailed;

	/**
	 * BungeeCord 채팅 컴포넌트로 보냅니다.
	 */
	static final class BungeeSender {
		static void send(final Player player, final String invite, final String display, final String hoverPlain,
				final GameVersion version) {
			final TextComponent comp = new TextComponent(display);
			comp.setBold(Boolean.TRUE);
			// hex 색을 쓸 수 있으면 #5865F2, 아니면 파랑
			ChatColor color = ChatColor.BLUE;
			if (IssuedCode.supportsHexColors(version)) {
				try {
					// ChatColor.of 가 없는 구버전 API 에서도 로드되도록 리플렉션으로 호출
					color = (ChatColor) ChatColor.class.getMethod("of", String.class).invoke(null, "#5865F2");
				} catch (Throwable ignored) {
					// 파랑 유지
				}
			}
			comp.setColor(color);
			comp.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, invite));
			// fromLegacyText interprets § codes, so plain hover text passes through unchanged.
			comp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(hoverPlain)));
			player.spigot().sendMessage(comp);
		}
	}
}
