/*
 * Handles the Discord command: it takes the invite from the plugin's link manager and replies with
 * the configured no-invite message when there is none. Console and other non-player senders get
 * the bare link. Players get a clickable link through PlayerMessenger, using a colour-stripped
 * hover text and the server version parsed once at construction.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * 디스코드 초대 링크를 클릭 가능한 한 줄 링크로 보냅니다(콘솔은 텍스트).
 */
public final class DiscordCommand implements CommandExecutor, TabCompleter {

	private final PickGuardPlugin plugin;
	private final GameVersion gameVersion;

	public DiscordCommand(final PickGuardPlugin plugin) {
		this.plugin = plugin;
		// If GameVersion.parse rejects the Bukkit version string, gameVersion stays null, and the
		// IssuedCode helpers treat null as the newest version.
		GameVersion ver = null;
		try {
			ver = GameVersion.parse(Bukkit.getBukkitVersion());
		} catch (RuntimeException ignored) {
		}
		this.gameVersion = ver;
	}

	@Override
	public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
		final Messages msg = plugin.getMessages();
		final LinkManager linkManager = plugin.getLinkManager();
		// A missing link manager and a missing invite both lead to the same no-invite reply.
		final String invite = linkManager == null ? null : linkManager.getDiscordInvite();
		if (invite == null) {
			sender.sendMessage(msg.formatKey("discord-no-invite"));
			return true;
		}
		if (!(sender instanceof Player)) {
			sender.sendMessage(invite);
			return true;
		}
		PlayerMessenger.sendClickable((Player) sender, invite,
				TextUtils.stripColorCodes(msg.formatKey("discord-hover")), gameVersion);
		return true;
	}

	@Override
	public List<String> onTabComplete(final CommandSender sender, final Command cmd, final String label,
			final String[] args) {
		return Collections.emptyList();
	}
}
