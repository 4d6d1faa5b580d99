/*
 * Handles the verify command, where the first argument chooses admin lookup, help, or otherwise a
 * code redeem. A redeem needs a Player sender, a parsable code and an active link manager. It is
 * then gated per player by busyPlayers, which allows one redeem in flight, and by cooldowns, a
 * 2-second window. LinkManager.redeem runs in a plugin.runAsync task, which then looks the player
 * up again by UUID and replies through FreezeManager tasks when one exists. A lookup checks admin
 * permission, pairing and the target's shape, then runs lookupPlayer asynchronously and sends the
 * LookupReport lines. Tab completion offers the admin keyword and online player names.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Verify command: a paired account can redeem a code; admins can look up a player. */
public final class LinkCommand implements CommandExecutor, TabCompleter {

    private final PickGuardPlugin plugin;
    /**
     * Epoch-millisecond time of each player's latest attempt; written when a redeem starts and
     * again when it finishes, so the window finally counts from the reply.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * UUIDs with a redeem in flight; a concurrent set because the async task removes entries off
     * the command thread.
     */
    private final Set<UUID> busyPlayers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    public LinkCommand(PickGuardPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether `input` is an admin keyword ("관리" / "admin" / "lookup" / "조회"). */
    static boolean isAdminAlias(String input) {
        // Exact comparisons, so callers must trim and lower-case first, as onCommand does.
        return "\uad00\ub9ac".equals(input) || "admin".equals(input) || "lookup".equals(input) || "\uc870\ud68c".equals(input);
    }

    /** Whether `input` is a help keyword ("도움" / "도움말" / "help" / "?"). */
    static boolean isHelpAlias(String input) {
        return "\ub3c4\uc6c0".equals(input) || "\ub3c4\uc6c0\ub9d0".equals(input) || "help".equals(input)
                || "?".equals(input);
    }

    /**
     * Joins the argument parts with no separator into a code candidate, or null when there are no
     * parts. Guarded against an oversized paste: we bail once the joined length passes 40.
     */
    static String joinArgs(String[] parts) {
        if (parts == null || parts.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Null parts are skipped and the rest concatenated, e.g. arguments "123" and "456"
            // become "123456".
            if (p != null) sb.append(p);
            // Checked after each append, so a paste longer than 40 characters is abandoned early
            // and yields null.
            if (sb.length() > 40) return null;
        }
        // The result, possibly null, is whatever extractSixDigitCode finds in the joined text.
        return TextUtils.extractSixDigitCode(sb.toString());
    }

    /**
     * The player-facing line for a failed redeem: the server's message when the reply carried one
     * (sanitized, collapsed to one line and capped at 256 characters), else the localized
     * redeem-failed-default with color codes stripped.
     */
    static String redeemFailureMessage(LinkModels.RedeemResult result, Messages message) {
        String msg = result == null ? null : result.message;
        if (!TextUtils.isBlank(msg)) {
            // Newlines become spaces so the message fits one chat line; if sanitizing leaves
            // nothing, the localized default is used.
            String sanitized = TextUtils.sanitizeText(msg).replace('\n', ' ').trim();
            // e.g. a 300-character server message keeps its first 256 characters.
            if (!sanitized.isEmpty()) return sanitized.length() > 256 ? sanitized.substring(0, 256) : sanitized;
        }
        return TextUtils.stripColorCodes(message.formatKey("redeem-failed-default"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final Messages message = plugin.getMessages();
        // Only the first argument is normalized for keyword matching; joinArgs later receives the
        // arguments unchanged.
        final String first = args.length > 0 ? args[0].trim().toLowerCase(java.util.Locale.ROOT) : "";
        if (isAdminAlias(first)) { // admin lookup
            handleLookup(sender, args);
            return true;
        }
        if (first.isEmpty() || isHelpAlias(first)) { // help (also the empty-args default)
            sendHelp(sender);
            return true;
        }
        // Anything else is a code to verify.
        if (!(sender instanceof Player)) {
            // A redeem needs a player identity, so console senders are refused here.
            sender.sendMessage(message.formatKey("players-only"));
            return true;
        }
        final Player player = (Player) sender;
        // All arguments, including the first, form the code, so a code split by spaces still joins
        // up.
        final String code = joinArgs(args);
        if (code == null) {
            player.sendMessage(message.formatKey("verify-bad-code"));
            notifyStatus(player, SoundNotifier.SoundEvent.DENIED);
            return true;
        }
        final LinkManager linkManager = plugin.getLinkManager();
        if (linkManager == null || !linkManager.isActive()) {
            player.sendMessage(message.formatKey("not-paired"));
            return true; // unpaired isn't a rejection — no DENIED status here
        }
        final UUID id = player.getUniqueId();
        if (busyPlayers.contains(id)) {
            player.sendMessage(message.formatKey("verify-busy"));
            return true; // a redeem is already in flight; no cooldown consumed
        }
        final long now = System.currentTimeMillis();
        final Long last = cooldowns.get(id);
        // Seconds left are rounded up, e.g. 700 ms after the last attempt: 2000 - 700 + 999 =
        // 2299, / 1000 = 2 seconds.
        if (last != null && now - last < 2000L) {
            long secs = Math.max(1L, (2000L - (now - last) + 999L) / 1000L);
            player.sendMessage(message.formatKey("cooldown", "sec", Long.valueOf(secs)));
            notifyStatus(player, SoundNotifier.SoundEvent.DENIED);
            return true;
        }
        // add returns false if another invocation claimed the slot between the contains check and
        // here.
        if (!busyPlayers.add(id)) return true; // raced a double-fire; drop
        cooldowns.put(id, Long.valueOf(now)); // arm the rate limit even while the network call is in flight
        // Bounds memory: past 1000 tracked players the whole map is emptied, including the entry
        // just written.
        if (cooldowns.size() > 1000) cooldowns.clear();
        // The player record is built here on the command thread; only this snapshot goes into the
        // async task.
        final LinkModels.PlayerRecord record = LinkManager.toPlayerInfo(player);
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                final Messages message = plugin.getMessages();
                LinkModels.RedeemResult reply = null;
                ApiException err = null;
                try {
                    // The network call runs in the async task, never on the command thread.
                    reply = linkManager.redeem(record, code);
                } catch (ApiException e) {
                    err = e;
                } finally {
                    // In finally, so the busy flag is cleared even when redeem throws; the
                    // cooldown is re-stamped at completion.
                    busyPlayers.remove(id);
                    cooldowns.put(id, Long.valueOf(System.currentTimeMillis()));
                }

                final LinkModels.RedeemResult result = reply;
                final ApiException redeemError = err;
                // The player is fetched again by UUID because they may have left during the call;
                // an offline player's result is dropped.
                Player p = org.bukkit.Bukkit.getPlayer(id);
                if (p == null || !p.isOnline()) return;
                final Player player = p;

                final FreezeManager freeze = plugin.getAuthWaitMode();
                if (result != null && result.ok) {
                    // A blank Discord name is shown as "?".
                    String discord = TextUtils.isBlank(result.discordName) ? "?" : result.discordName;
                    final String ok = message.formatKey("redeem-ok", "discord", discord);
                    if (freeze != null) {
                        freeze.runFreezeTask(player, new Runnable() {
                            @Override
                            public void run() {
                                freeze.verifyWithMessage(player, ok);
                            }
                        });
                    } else {
                        player.sendMessage(ok);
                    }
                    return;
                }

                // issued is true only with no error and an alt-pending reply; it picks both the
                // message and the sound below.
                final boolean issued = redeemError == null && IssuedCode.isAltPending(result);
                // Three-way choice: an ApiException is described, an alt-pending reply gets the
                // issued-code message, and anything else, including a null reply, gets
                // redeem-failed with the server or default text.
                final String text = redeemError != null
                        ? message.describeFailure(redeemError)
                        : issued
                        ? IssuedCode.buildRedeemMessage(result, message)
                        : message.formatKey("redeem-failed", "message", Messages.raw(redeemFailureMessage(result, message)));
                if (freeze != null) {
                    freeze.runFreezeTask(player, new Runnable() {
                        @Override
                        public void run() {
                            // Online status is checked again because the freeze task runs later.
                            if (!player.isOnline()) return;
                            player.sendMessage(text);
                            // Records whether the reply issued a code or denied the attempt.
                            freeze.getSounds().play(player, issued ? SoundNotifier.SoundEvent.CODE_ISSUED : SoundNotifier.SoundEvent.DENIED);
                        }
                    });
                } else {
                    // Without a FreezeManager the text is sent with no sound.
                    player.sendMessage(text);
                }
            }
        });
        return true;
    }

    /** Reports a flow outcome to the freeze manager, if there is one. */
    private void notifyStatus(Player player, SoundNotifier.SoundEvent status) {
        FreezeManager freeze = plugin.getAuthWaitMode();
        if (freeze != null && player != null) freeze.playSound(player, status);
    }

    private void sendHelp(CommandSender sender) {
        final Messages message = plugin.getMessages();
        for (String key : new String[] { "verify-help", "verify-help-2", "verify-help-3" }) {
            String line = message.formatKey(key);
            // A line that is blank once color codes are stripped is skipped, so blanking a help
            // key in the messages hides that line.
            if (!TextUtils.isBlank(TextUtils.stripColorCodes(line))) sender.sendMessage(line);
        }
        if (sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(message.formatKey("verify-help-admin"));
        }
    }

    private void handleLookup(CommandSender sender, String[] args) {
        final Messages message = plugin.getMessages();
        if (!sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(message.formatKey("no-permission"));
            return;
        }
        final LinkManager linkManager = plugin.getLinkManager();
        if (linkManager == null || !linkManager.isActive()) {
            sender.sendMessage(message.formatKey("not-paired"));
            return;
        }
        if (args.length < 2 || TextUtils.isBlank(args[1])) {
            sender.sendMessage(message.formatKey("lookup-usage"));
            return;
        }
        final String name = args[1].trim();
        // Reject a target that is neither a player name nor a UUID before asking the server.
        if (!TextUtils.isValidName(name) && !TextUtils.isUuid(name)) {
            sender.sendMessage(message.formatKey("lookup-not-found", "name", name));
            return;
        }
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                final Messages message = plugin.getMessages();
                try {
                    LinkModels.PlayerProfile profile = linkManager.lookupPlayer(name);
                    // A null profile from the server means no such player.
                    if (profile == null) {
                        sender.sendMessage(message.formatKey("lookup-not-found", "name", name));
                        return;
                    }
                    for (String line : LookupReport.buildReport(profile, message,
                            new TimeFormatter(message, plugin.getSettings().timeZone), System.currentTimeMillis())) {
                        sender.sendMessage(line);
                    }
                } catch (ApiException e) {
                    // API failures are reported to the sender, not thrown out of the async task.
                    sender.sendMessage(message.describeFailure(e));
                }
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean isAdmin = sender.hasPermission("pickguard.admin");
        // For the first argument, only admins are offered the admin keyword; others get an empty
        // list.
        if (args.length == 1) {
            List<String> root = new ArrayList<String>();
            if (isAdmin) root.add("\uad00\ub9ac"); // 관리
            return filterPrefix(root, args[0]);
        }
        // Player names are suggested only for an admin typing the second argument after any admin
        // alias, sorted case-insensitively.
        if (args.length == 2 && isAdmin && isAdminAlias(args[0].trim().toLowerCase(java.util.Locale.ROOT))) {
            List<String> names = new ArrayList<String>();
            try {
                // If reading online players throws, the names gathered so far are still offered.
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) names.add(p.getName());
            } catch (final RuntimeException ignored) {}
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return filterPrefix(names, args[1]);
        }
        return Collections.emptyList();
    }

    static List<String> filterPrefix(List<String> candidates, String prefix) {
        // Prefix matching ignores case, a null prefix matches everything, and at most 100
        // candidates are returned.
        String p = prefix == null ? "" : prefix.toLowerCase(java.util.Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String c : candidates) {
            if (c.toLowerCase(java.util.Locale.ROOT).startsWith(p)) out.add(c);
            if (out.size() >= 100) break;
        }
        return out;
    }
}
