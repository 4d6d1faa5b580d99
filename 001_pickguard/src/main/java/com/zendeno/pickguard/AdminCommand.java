/*
 * Runs the plugin's admin command. It checks the pickguard.admin permission first, then picks a
 * subcommand from the first argument, matching either the English name or its Korean alias.
 * Linking and unlinking call the backend through plugin.async and report back to the sender when
 * the call finishes. Status and reload run straight away on the calling thread. Tab completion
 * offers the English subcommand names only to senders who hold the permission.
 */
package com.zendeno.pickguard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /pg link|status|unlink|reload (pickguard.admin). ASCII aliases mirror the Korean ones. */
public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Only the English names are offered for completion; the Korean aliases still work in
     * onCommand but are never suggested.
     */
    private static final List<String> SUBS = Arrays.asList("link", "status", "unlink", "reload");

    private final PickGuardPlugin plugin;

    AdminCommand(PickGuardPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final Messages m = plugin.messages();
        if (!sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(m.format("no-permission"));
            return true;
        }
        // With no arguments the subcommand is an empty string, which matches nothing and shows the
        // help text. Locale.ROOT lowercasing lets "LINK" match "link" under any server locale.
        final String sub = args.length > 0 ? args[0].trim().toLowerCase(Locale.ROOT) : "";
        if ("link".equals(sub) || "연결".equals(sub)) {
            link(sender, args);
        } else if ("status".equals(sub) || "상태".equals(sub)) {
            status(sender);
        } else if ("unlink".equals(sub) || "연결끊기".equals(sub)) {
            unlink(sender);
        } else if ("reload".equals(sub) || "리로드".equals(sub)) {
            reload(sender);
        } else {
            sender.sendMessage(m.format("pg-help"));
        }
        // Every path returns true, so Bukkit never prints its own usage line on top of these
        // messages.
        return true;
    }

    private void link(final CommandSender sender, final String[] args) {
        final Messages m = plugin.messages();
        // Only args[1] is read as the pairing code; any further arguments are ignored.
        if (args.length < 2) {
            sender.sendMessage(m.format("link-usage"));
            return;
        }
        // A null from normalizePairCode rejects the code here, before any network work starts.
        final String code = Texts.normalizePairCode(args[1]);
        if (code == null) {
            sender.sendMessage(m.format("link-bad-code"));
            return;
        }
        // The service is captured before scheduling, so the task pairs through the instance that
        // was current at dispatch, even if plugin.service() later returns another.
        final PickGuardService svc = plugin.service();
        sender.sendMessage(m.format("link-working"));
        plugin.async(new Runnable() {
            public void run() {
                // Messages are fetched again inside the task, so a reload that finishes during the
                // request is reflected in the reply.
                final Messages m = plugin.messages();
                try {
                    PickGuardService.PairOutcome r = svc.pair(code);
                    sender.sendMessage(m.format("link-ok", "guild", Texts.isBlank(r.guildName) ? "?" : r.guildName));
                    sender.sendMessage(m.format("link-next"));
                    // A save error does not undo the pairing: the success lines are sent first,
                    // then this warning.
                    if (r.saveError != null) {
                        sender.sendMessage(m.format("link-save-failed", "message", r.saveError));
                    }
                } catch (ApiException e) {
                    // describe() returns config-derived text → trusted() keeps translation colours.
                    sender.sendMessage(m.format("error", "message", Messages.trusted(m.describe(e))));
                }
            }
        });
    }

    private void status(CommandSender sender) {
        final Messages m = plugin.messages();
        final PickGuardService svc = plugin.service();
        final PluginConfig cfg = plugin.cfg();
        final long now = System.currentTimeMillis();
        final TimeFmt t = new TimeFmt(m, cfg.timeZone);

        sender.sendMessage(m.format("status-header", "version", plugin.getDescription().getVersion()));
        // Revoked is checked before paired, so a service that reports both shows as revoked.
        if (svc.isRevoked()) {
            sender.sendMessage(m.format("status-revoked"));
        } else if (svc.isPaired()) {
            sender.sendMessage(m.format("status-paired",
                    "guild", Texts.isBlank(svc.guildName()) ? "?" : svc.guildName()));
        } else {
            sender.sendMessage(m.format("status-unpaired"));
        }

        // Heartbeat / settings / error are meaningless without a link.
        if (svc.isPaired() || svc.isRevoked()) {
            // A lastOkAt of zero or less is treated as no successful heartbeat yet.
            if (svc.lastOkAt() > 0) {
                // Relative time is trusted() (it embeds colour codes); the customisable
                // pieces still come through m.format, so the values stay escaped while the
                // canned words keep their colours.
                sender.sendMessage(m.format("status-heartbeat",
                        "time", Messages.trusted(t.at(svc.lastOkAt(), now))));
            } else {
                sender.sendMessage(m.format("status-heartbeat-never"));
            }
            if (svc.lastError() != null) {
                sender.sendMessage(m.format("status-error", "message", svc.lastError()));
            }
            Models.Settings s = svc.settings();
            if (s != null) {
                // The backend's failOpen value wins when present; when it is null, the config
                // value is used. In the same way, a null enabled counts as on and a null
                // requireLink counts as off.
                boolean failOpen = s.failOpen != null ? s.failOpen.booleanValue() : cfg.failOpen;
                sender.sendMessage(m.format("status-settings",
                        "enabled", m.onOff(!Boolean.FALSE.equals(s.enabled)),
                        "require", m.onOff(Boolean.TRUE.equals(s.requireLink)),
                        "failopen", m.onOff(failOpen)));
            }
        }
        // This line is sent in every link state. Its token value is itself a formatted message,
        // chosen by hasToken.
        sender.sendMessage(m.format("status-api",
                "api", cfg.apiBase,
                "token", m.format(svc.hasToken() ? "status-token-saved" : "status-token-none")));
    }

    private void unlink(final CommandSender sender) {
        final Messages m = plugin.messages();
        final PickGuardService svc = plugin.service();
        // The token check runs on the calling thread, so an unpaired server gets its answer
        // without scheduling any work.
        if (!svc.hasToken()) {
            sender.sendMessage(m.format("not-paired"));
            return;
        }
        plugin.async(new Runnable() {
            public void run() {
                final Messages m = plugin.messages();
                // unpair reports failure by returning the exception rather than throwing it. A
                // non-null result selects the local-only message with the described error.
                ApiException failed = svc.unpair();
                if (failed == null) {
                    sender.sendMessage(m.format("unlink-ok"));
                } else {
                    sender.sendMessage(m.format("unlink-local-only",
                            "message", Messages.trusted(m.describe(failed))));
                }
            }
        });
    }

    private void reload(CommandSender sender) {
        // reloadAll returns null on success and otherwise the problem text, and it runs on the
        // caller's thread.
        String problem = plugin.reloadAll();
        // Messages are fetched after the reload, so the reply uses the newly loaded texts.
        Messages m = plugin.messages();
        if (problem == null) sender.sendMessage(m.format("reload-ok"));
        else sender.sendMessage(m.format("reload-failed", "message", problem));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("pickguard.admin")) return Collections.emptyList();
        // Only the first argument is completed, by filtering SUBS against what was typed so far.
        if (args.length == 1) return VerifyCommand.filter(SUBS, args[0]);
        return Collections.emptyList();
    }
}
