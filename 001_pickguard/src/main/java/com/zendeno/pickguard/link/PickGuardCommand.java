/*
 * Handles the admin command and its tab completion. Every subcommand, and completion too, needs
 * the pickguard.admin permission. The first argument picks the action by an English or Korean
 * word, and the freeze test uses CommandParser.freezeAliases. Pairing, unlinking, spawn saving and
 * syncing, and token verification run off the calling thread, through plugin.runAsync or a daemon
 * thread, and report back by messages to the sender. Status, reload, capturing the spawn and the
 * freeze test run inline. Async tasks fetch Messages again, so they use the instance current when
 * the task runs.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PickGuardCommand implements CommandExecutor, TabCompleter {
    /**
     * Only these English words are offered for completion; the Korean aliases work when typed but
     * are never suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "link", "status", "unlink", "reload", "setspawn", "freeze-test", "markpick");

    private final PickGuardPlugin plugin;

    public PickGuardCommand(PickGuardPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
        final Messages lang = plugin.getMessages();
        // Permission is checked before parsing, so an unauthorized sender gets no-permission even
        // when asking for help.
        if (!sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(lang.formatKey("no-permission"));
            return true;
        }

        // No arguments gives an empty string, which falls through to help. Trimming and
        // lowercasing with Locale.ROOT lets "LINK" match.
        String sub = args.length > 0 ? args[0].trim().toLowerCase(Locale.ROOT) : "";
        if ("link".equals(sub) || "연결".equals(sub)) {
            link(sender, args);
        } else if ("status".equals(sub) || "상태".equals(sub)) {
            showStatus(sender);
        } else if ("unlink".equals(sub) || "연결끊기".equals(sub)) {
            unlink(sender);
        } else if ("reload".equals(sub) || "리로드".equals(sub)) {
            reload(sender);
        } else if ("setspawn".equals(sub) || "대기장소".equals(sub)) {
            setSpawn(sender);
        } else if ("markpick".equals(sub) || "마크픽".equals(sub)) {
            markPick(sender, args);
        } else if (CommandParser.freezeAliases.contains(sub)) {
            freezeTest(sender);
        } else {
            sender.sendMessage(lang.formatKey("pg-help"));
        }
        // Returning true in every case keeps Bukkit from printing the command's usage text.
        return true;
    }

    private void link(final CommandSender sender, String[] args) {
        final Messages lang = plugin.getMessages();
        if (args.length < 2) {
            sender.sendMessage(lang.formatKey("link-usage"));
            return;
        }
        // A null result means the code was rejected, and it is reported before any network work
        // starts.
        final String code = TextUtils.normalizeLinkCode(args[1]);
        if (code == null) {
            sender.sendMessage(lang.formatKey("link-bad-code"));
            return;
        }
        final LinkManager linkManager = plugin.getLinkManager();
        // Sent on the calling thread, so the sender gets feedback before the blocking pair call.
        sender.sendMessage(lang.formatKey("link-working"));
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                Messages lang = plugin.getMessages();
                try {
                    // pair blocks until it finishes; an ApiException ends with the error line
                    // only.
                    LinkManager.PairResult result = linkManager.pair(code);
                    sender.sendMessage(lang.formatKey("link-ok",
                            "guild", TextUtils.isBlank(result.guildName) ? "?" : result.guildName));
                    sender.sendMessage(lang.formatKey("link-next"));
                    // A non-null error still follows the ok and next lines, so the sender sees the
                    // pairing confirmed and the save-failure message after it.
                    if (result.error != null) {
                        sender.sendMessage(lang.formatKey("link-save-failed", "message", result.error));
                    }
                } catch (ApiException exc) {
                    sender.sendMessage(lang.formatKey("error", "message", Messages.raw(lang.errorMessage(exc))));
                }
            }
        });
    }

    /**
     * 마크픽 서버 수정 화면에서 받은 토큰으로 인증을 시작한다.
     */
    private void markPick(final CommandSender sender, String[] args) {
        final VerifyClient client = plugin.getClaimClient();
        // With no client, the command returns without any message.
        if (client == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§e사용법: pg markpick <토큰> §7— 마크픽(serverlist.example) 서버 수정 화면 → '픽가드로 인증' 에서 받아요");
            return;
        }
        // The token is only trimmed here; any checking happens inside verify.
        final String token = args[1].trim();
        // verify runs on its own daemon thread, which does not keep the JVM alive at shutdown.
        // Each status message is forwarded to the sender from that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                client.verify(token, new VerifyClient.StatusListener() {
                    @Override
                    public void onMessage(String message) {
                        sender.sendMessage(message);
                    }
                });
            }
        }, "PickGuardLink-MarkPick");
        thread.setDaemon(true);
        thread.start();
    }

    private void showStatus(CommandSender sender) {
        Messages lang = plugin.getMessages();
        LinkManager linkManager = plugin.getLinkManager();
        PickGuardConfig config = plugin.getSettings();
        long now = System.currentTimeMillis();
        // The formatter is built per call, so it uses the time zone of the current settings.
        TimeFormatter format = new TimeFormatter(lang, config.timeZone);
        sender.sendMessage(lang.formatKey("status-header", "version", plugin.getDescription().getVersion()));
        // The revoked state is tested before active, and anything else reports unpaired.
        if (linkManager.isUnpaired()) {
            sender.sendMessage(lang.formatKey("status-revoked"));
        } else if (linkManager.isActive()) {
            sender.sendMessage(lang.formatKey("status-paired",
                    "guild", TextUtils.isBlank(linkManager.getGuildName()) ? "?" : linkManager.getGuildName()));
        } else {
            sender.sendMessage(lang.formatKey("status-unpaired"));
        }
        // The bot-absence report is independent of the pairing state and can appear in any of
        // them.
        if (linkManager.isBotAbsent()) {
            linkManager.getBotAbsent().report(sender, lang, format, now);
        }
        // Heartbeat, error and settings lines appear only when active or revoked. A heartbeat time
        // of zero or less reads as never.
        if (linkManager.isActive() || linkManager.isUnpaired()) {
            if (linkManager.getLastHeartbeatMs() > 0) {
                sender.sendMessage(lang.formatKey("status-heartbeat",
                        "time", Messages.raw(format.describeAgo(linkManager.getLastHeartbeatMs(), now))));
            } else {
                sender.sendMessage(lang.formatKey("status-heartbeat-never"));
            }
            if (linkManager.getLastError() != null) {
                sender.sendMessage(lang.formatKey("status-error", "message", linkManager.getLastError()));
            }
            LinkModels.Settings settings = linkManager.getSettings();
            if (settings != null) {
                // The server setting overrides the local config when present; otherwise
                // config.failOpen is shown.
                boolean failOpen = settings.failOpen != null ? settings.failOpen.booleanValue() : config.failOpen;
                // enabled shows on unless it is explicitly FALSE, so null counts as on;
                // requireLink shows on only when it is explicitly TRUE.
                sender.sendMessage(lang.formatKey("status-settings",
                        "enabled", lang.stateLabel(!Boolean.FALSE.equals(settings.enabled)),
                        "require", lang.stateLabel(Boolean.TRUE.equals(settings.requireLink)),
                        "failopen", lang.stateLabel(failOpen)));
                FreezeManager freeze = plugin.getAuthWaitMode();
                String mode = settings.resolveUnlinkedMode();
                FreezeModels.SavedLocation spawn = freeze == null ? null : freeze.findRememberedLocation();
                // Any mode other than freeze or kick shows the off label. Without a freeze manager
                // the frozen count is 0, and the spawn shows the default label.
                sender.sendMessage(lang.formatKey("status-mode",
                        "mode", lang.formatKey("freeze".equals(mode) ? "mode-freeze"
                                : "kick".equals(mode) ? "mode-kick" : "mode-off"),
                        "frozen", freeze == null ? 0 : freeze.countUnverified(),
                        "spawn", spawn != null ? spawn.toDisplayString() : lang.formatKey("spawn-default")));
                sender.sendMessage(lang.formatKey("status-bridge",
                        "bridge", lang.stateLabel(settings.isBridgeEnabled()),
                        "punish", lang.stateLabel(settings.hasPunishSync()),
                        "role", lang.stateLabel(settings.hasRoleSync()),
                        "cmd", lang.stateLabel(config.allowRemoteCommands)));
            }
        }
        // Always printed last, and it shows only whether a token is saved, never the token itself.
        sender.sendMessage(lang.formatKey("status-api", "api", config.apiBase,
                "token", lang.formatKey(linkManager.hasToken() ? "status-token-saved" : "status-token-none")));
    }

    private void unlink(CommandSender sender) {
        final Messages lang = plugin.getMessages();
        final LinkManager linkManager = plugin.getLinkManager();
        // The token check runs on the calling thread, so a sender with nothing paired is told at
        // once without starting a task.
        if (!linkManager.hasToken()) {
            sender.sendMessage(lang.formatKey("not-paired"));
            return;
        }
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                Messages lang = plugin.getMessages();
                // unpair returns its error instead of throwing. Null gives unlink-ok; otherwise
                // the local-only line carries the error text.
                ApiException exc = linkManager.unpair();
                if (exc == null) {
                    sender.sendMessage(lang.formatKey("unlink-ok"));
                } else {
                    sender.sendMessage(lang.formatKey("unlink-local-only", "message",
                            Messages.raw(lang.errorMessage(exc))));
                }
            }
        });
    }

    private void reload(CommandSender sender) {
        // Messages is fetched after the reload, so the reply uses the reloaded language.
        String error = plugin.reload();
        final Messages lang = plugin.getMessages();
        if (error == null) {
            sender.sendMessage(lang.formatKey("reload-ok"));
        } else {
            sender.sendMessage(lang.formatKey("reload-failed", "message", error));
        }
    }

    private void setSpawn(CommandSender sender) {
        final Messages lang = plugin.getMessages();
        // Only a player has a location to capture, so the console gets players-only.
        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.formatKey("players-only"));
            return;
        }
        Player player = (Player) sender;
        final FreezeManager freeze = plugin.getAuthWaitMode();
        // Null means either no freeze manager or a location that rememberLocation rejected, and
        // both get setspawn-bad-place.
        final FreezeModels.SavedLocation spawn = freeze == null ? null : freeze.rememberLocation(player.getLocation());
        if (spawn == null) {
            sender.sendMessage(lang.formatKey("setspawn-bad-place"));
            return;
        }
        sender.sendMessage(lang.formatKey("setspawn-ok", "where", spawn.toDisplayString()));

        final LinkManager linkManager = plugin.getLinkManager();
        // The linked state is captured before the async task, so the task acts on the state at
        // command time.
        final boolean linked = linkManager != null && linkManager.isActive();
        LinkModels.Settings settings = linkManager == null ? null : linkManager.getSettings();
        if (linked) {
            // The hint appears when linked and the unlinked mode is not freeze, or when the
            // settings are unknown.
            if (settings == null || !"freeze".equals(settings.resolveUnlinkedMode())) {
                sender.sendMessage(lang.formatKey("setspawn-mode-hint"));
            }
        }
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                Messages lang = plugin.getMessages();
                try {
                    // A save failure is reported but does not stop the remote sync below.
                    PickGuardConfig.saveFreezeSpawn(plugin, spawn);
                } catch (IOException e) {
                    sender.sendMessage(lang.formatKey("setspawn-save-failed", "message", e.getMessage()));
                }
                if (!linked) {
                    sender.sendMessage(lang.formatKey("setspawn-local-only"));
                    return;
                }
                try {
                    linkManager.postSpawn(spawn);
                    sender.sendMessage(lang.formatKey("setspawn-synced"));
                    // A heartbeat is scheduled 500 ms later, only after the spawn was posted
                    // successfully.
                    linkManager.scheduleHeartbeat(500L);
                } catch (ApiException exc) {
                    sender.sendMessage(lang.formatKey("setspawn-sync-failed",
                            "message", Messages.raw(lang.errorMessage(exc))));
                }
            }
        });
    }

    private void freezeTest(CommandSender sender) {
        Messages lang = plugin.getMessages();
        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.formatKey("players-only"));
            return;
        }
        Player player = (Player) sender;
        FreezeManager freeze = plugin.getAuthWaitMode();
        // Without a freeze manager the command returns silently.
        if (freeze == null) {
            return;
        }
        FreezeManager.FreezeEntry state = freeze.getState(player.getUniqueId());
        // Only a player with no freeze entry, or with a test entry, may toggle; any other entry
        // gets freeze-test-blocked.
        if (state != null && !state.isTest()) {
            sender.sendMessage(lang.formatKey("freeze-test-blocked"));
            return;
        }
        freeze.toggleTest(player);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("pickguard.admin")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            // Only the first argument is completed, filtered by the typed prefix through
            // LinkCommand.filterPrefix.
            return LinkCommand.filterPrefix(SUBCOMMANDS, args[0]);
        }
        return Collections.emptyList();
    }
}
