package com.zendeno.pickguard.link;

import java.util.Locale;
import java.util.regex.Pattern;

final class IssuedCode {

	/**
	 * discord.gg / discord.com / discordapp.com 초대 링크 패턴 — 끝의 '/' 하나만 허용하고 코드 길이에 상한을 둡니다.
	 */
	private static final Pattern DISCORD_INVITE_PATTERN = Pattern
			.compile("^https://(?:discord\\.gg/|(?:www\\.)?discord(?:app)?\\.com/invite/)[A-Za-z0-9-]{2,64}/?$");

	/**
	 * 초대 링크를 받아들일 수 있는 형태인지 검사합니다 —
	 * discord.gg 또는 discord.com/discordapp.com invite 형식만 통과합니다.
	 * @param input 검사할 문자열 또는 null
	 * @return 받아들일 수 있으면 앞뒤 공백을 뗀 문자열, 거부 시 null
	 */
	static String normalizeInvite(final String input) {
		if (input == null) {
			return null;
		}
		String s = input.trim();
		// The 200-character cap is checked before the regex. Surrounding spaces are trimmed, but
		// http links, query strings and extra path parts fail the pattern.
		if (s.length() > 200 || !DISCORD_INVITE_PATTERN.matcher(s).matches()) {
			return null;
		}
		return s;
	}

	/**
	 * hex 색 지원 여부 — 1.16 이상이면 hex 색을 씁니다.
	 * @param version 플랫폼 버전 (null 이면 최신으로 간주)
	 * @return hex 색을 쓸 수 있으면 true
	 */
	static boolean supportsHexColors(final GameVersion version) {
		// A null version counts as the latest, so hex colors are used.
		return version == null || version.isAtLeast(new int[] { 1, 16 });
	}

	/**
	 * 1.21.5 이상은 클릭/호버 이벤트 키가 snake_case(click_event, hover_event)입니다.
	 *
	 * @param version 플랫폼 버전 (null 이면 최신으로 간주)
	 * @return snake_case 라면 true
	 */
	static boolean usesSnakeCaseEvents(final GameVersion version) {
		return version == null || version.isAtLeast(1, 21, 5);
	}

	/**
	 * 버전별 클릭 JSON 빌더 — 1.16 이상은 #5865F2 hex 색, 구버전은 blue.
	 * 1.21.5 이상은 snake_case 이벤트 키를 씁니다.
	 *
	 * @param invite 연결할 초대 링크
	 * @param display 표시할 텍스트
	 * @param hoverColored 호버 텍스트
	 * @param version 플랫폼 버전 (null 이면 최신으로 간주)
	 * @return tellraw 용 메시지 컴포넌트의 JSON 텍스트
	 */
	static String buildTellrawJson(final String invite, final String display, final String hoverColored,
			final GameVersion version) {
		final StringBuilder json = new StringBuilder(256);
		json.append("{\"text\":").append(jsonString(display));
		json.append(",\"color\":").append(jsonString(supportsHexColors(version) ? "#5865F2" : "blue"));
		json.append(",\"bold\":true");
		if (usesSnakeCaseEvents(version)) {
			// The snake_case form puts the link under "url"; the older form uses "value".
			json.append(",\"click_event\":{\"action\":\"open_url\",\"url\":").append(jsonString(invite)).append('}');
			json.append(",\"hover_event\":{\"action\":\"show_text\",\"value\":").append(jsonString(hoverColored))
					.append('}');
		} else {
			json.append(",\"clickEvent\":{\"action\":\"open_url\",\"value\":").append(jsonString(invite)).append('}');
			json.append(",\"hoverEvent\":{\"action\":\"show_text\",\"value\":").append(jsonString(hoverColored))
					.append('}');
		}
		return json.append('}').toString();
	}

	static String jsonString(final String s) {
		// A null string is written as "".
		final String in = s == null ? "" : s;
		final StringBuilder b = new StringBuilder(in.length() + 2).append('"');
		for (int i = 0; i < in.length(); i++) {
			final char c = in.charAt(i);
			switch (c) {
			case '"':
				b.append("\\\"");
				break;
			case '\\':
				b.append("\\\\");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\t':
				b.append("\\t");
				break;
			default:
				if (c < 0x20 || c == '\u00a7') {
					b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		return b.append('"').toString();
	}

	/**
	 * `{ok=false, reason="alt_pending"}` 결과인지 확인합니다.
	 *
	 * @param result 결과 또는 null
	 * @return 부계정 승인 대기면 true
	 */
	static boolean isAltPending(final LinkModels.RedeemResult result) {
		// Only a failed result whose reason is exactly "alt_pending" matches.
		return result != null && !result.ok && "alt_pending".equals(result.reason);
	}

	/**
	 * 부계정 승인 대기 메시지 — "redeem-pending" 키가 없으면 {prefix}{message} 양식으로 만듭니다.
	 */
	static String buildRedeemMessage(final LinkModels.RedeemResult result, final Messages msg) {
		// A null result or blank message gets the fixed text; otherwise failureText supplies a
		// sanitized message.
		final String reason = result == null || TextUtils.isBlank(result.message)
				? "부계정 요청을 보냈어요. 관리자가 허용하면 바로 연결돼요"
				: failureText(result, msg);
		if (msg.has("redeem-pending")) {
			return msg.formatKey("redeem-pending", "message", Messages.raw(reason));
		}
		return msg.renderTemplate("{prefix}{message}", "message", Messages.raw(reason));
	}

	static String failureText(final LinkModels.RedeemResult result, final Messages msg) {
		final String raw = result == null ? null : result.message;
		if (!TextUtils.isBlank(raw)) {
			// Newlines become spaces, and the text is sanitized, trimmed and cut to 256
			// characters. If nothing remains, the "redeem-failed-default" message is used.
			final String flat = TextUtils.sanitizeText(raw.replace('\n', ' ')).trim();
			if (!flat.isEmpty()) {
				return flat.length() > 256 ? flat.substring(0, 256) : flat;
			}
		}
		return TextUtils.stripColorCodes(msg.formatKey("redeem-failed-default"));
	}
}
