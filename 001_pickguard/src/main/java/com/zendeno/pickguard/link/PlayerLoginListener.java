/*
 * Decides at pre-login whether a joining player may enter, and after a join either hands the
 * player to freeze handling or records the join. onAsyncPlayerPreLogin works in a fixed order: it
 * skips logins that are already denied, resolves bypass (list entries, then OP status when kick
 * mode is on), applies the bot-absent gate, runs LoginDecider with the join tracker's cache
 * windows and an API fetcher, and finally maps the decision's status to a kick message or an
 * alt-limit check. Every denial goes through disallowLogin, which adapts to whichever disallow
 * overloads the server exposes. onPlayerJoin repeats the bot-absent check for players who were
 * already admitted.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Gates player logins on the plugin link and hands joins over to the freeze
 * handling or the link's join recording.
 */
public final class PlayerLoginListener implements Listener {

    private final PickGuardPlugin plugin;

    public PlayerLoginListener(PickGuardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority lets lower-priority listeners run first, and a login they have already denied
     * is left untouched.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPlayerPreLogin(final AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // someone else already denied
        }

        LinkManager manager = plugin.getLinkManager();
        if (manager == null) {
            return; // no link manager → leave the login alone
        }

        final PickGuardConfig config = plugin.getSettings();
        final UUID uuid = event.getUniqueId();
        final String uuidString = uuid == null ? null : uuid.toString();
        final String name = event.getName();
        // One timestamp feeds both cache-window checks and the recordAllowed and setLinked writes,
        // so all of them use the same instant.
        long now = System.currentTimeMillis();

        boolean bypassed = config.isBypassed(name, uuidString);
        // The OP lookup through getOfflinePlayer runs only when the list did not match, the link
        // is active and the server is in kick mode. A RuntimeException from it leaves the player
        // not bypassed.
        if (!bypassed && config.bypassOps && uuid != null && manager.isActive()) {
            LinkModels.Settings serverSettings = manager.getSettings();
            if (serverSettings != null && serverSettings.isKickMode()) {
                try {
                    bypassed = Bukkit.getOfflinePlayer(uuid).isOp();
                } catch (RuntimeException ignored) {
                }
            }
        }
        final boolean bypass = bypassed;

        // Built once and shared by every checkPreLogin call below. The IP is passed through
        // TextUtils.normalizeAddress.
        final LinkModels.PlayerRecord record = new LinkModels.PlayerRecord();
        record.uuid = uuidString;
        record.name = name;
        InetAddress addr = event.getAddress();
        record.ip = addr == null ? null : TextUtils.normalizeAddress(addr.getHostAddress());

        // Bot-absent gate runs before the regular decision.
        final LinkManager linkManager = manager;
        BotAbsentState botState = linkManager.getBotAbsent().getState();
        // checkBotAbsent gets its own fetcher that calls checkPreLogin without alt-limit counts. A
        // non-null result applies its side effects (unpair, a heartbeat after 500 ms) before any
        // block. A blocked result kicks with the bot-absent message and skips LoginDecider
        // entirely; a null result falls through to the regular decision.
        BotAbsentState.Decision absent = BotAbsentState.checkBotAbsent(
                linkManager.isActive(), botState.isConfirmed(), botState.isBlockingJoins(), bypass,
                botState.getLastMessage(), new LoginDecider.Fetcher() {
                    @Override
                    public LinkModels.AccessDecision fetch() throws ApiException {
                        return linkManager.checkPreLogin(record);
                    }
                });
        if (absent != null) {
            if (config.debug) plugin.getLogger().info("[debug] 접속 검사 " + name + ": " + absent.reason);
            if (absent.markUnpaired) linkManager.markUnpaired();
            if (absent.retryHeartbeat) linkManager.scheduleHeartbeat(500L);
            if (absent.blocked) {
                if (absent.messageChanged) linkManager.getBotAbsent().onMessageChanged(absent.message);
                disallowLogin(event, linkManager.getBotAbsent().buildKickMessage(absent.message));
                return;
            }
        }

        // Alt-limit rule from the server settings, only while the link is active.
        LinkModels.Settings altSettings = manager.isActive() ? manager.getSettings() : null;
        Threshold.Rule altRule =
                altSettings == null ? null : altSettings.altLimit;
        // The online and max counts are read only when an alt rule exists, and a RuntimeException
        // from either read yields 0.
        int altMax = 0;
        int altCount = 0;
        if (altRule != null) {
            try { altMax = Bukkit.getMaxPlayers(); } catch (RuntimeException ignored) { altMax = 0; }
            try { altCount = Bukkit.getOnlinePlayers().size(); } catch (RuntimeException ignored) { altCount = 0; }
        }
        // altOnline and altMaxArg stay null unless Threshold.hasRequirement accepts the rule for
        // this max, so checkPreLogin receives counts only when the rule applies.
        final boolean altRuleEffective = Threshold.hasRequirement(altRule, altMax);
        final Integer altOnline = altRuleEffective ? Integer.valueOf(altCount) : null;
        final Integer altMaxArg = altRuleEffective ? Integer.valueOf(altMax) : null;
        // Holds the live pre-login response so the alt-limit checks below can reuse it.
        final LinkModels.AccessDecision[] liveResponse = new LinkModels.AccessDecision[1];

        // Cache windows: 60000 ms (60 seconds) for a recent API allow, which skips the fetch, and
        // 604800000 ms (7 days) for a linked record, which lets the player in on a retry answer, a
        // 429 or a transient failure.
        LoginDecider.Decision decision = LoginDecider.decide(
                manager.isActive(),
                manager.getSettings(),
                config.failOpen,
                bypass,
                manager.getJoinTracker().isAllowedWithin(uuidString, now, 60000L),
                manager.getJoinTracker().isLinkedWithin(uuidString, now, 604800000L),
                new LoginDecider.Fetcher() {
                    @Override
                    public LinkModels.AccessDecision fetch() throws ApiException {
                        LinkModels.AccessDecision d = linkManager.checkPreLogin(record, altOnline, altMaxArg);
                        // A one-element array is used because the anonymous class can only capture
                        // effectively final locals. It stays null when the decider never fetched
                        // (unpaired, not required, bypass, cached) or when the fetch threw.
                        liveResponse[0] = d;
                        return d;
                    }
                });

        // not-required and unpaired are skipped because they occur on every join whenever the gate
        // is off.
        if (config.debug && !"not-required".equals(decision.reason) && !"unpaired".equals(decision.reason)) {
            plugin.getLogger().info("[debug] 접속 검사 " + name + ": " + decision.reason);
        }
        // revoked is set only by an unauthorized API error, and the player still gets in.
        if (decision.revoked) linkManager.markUnpaired();

        Messages msgs = config.messages;
        switch (decision.status) {
            case ALLOW: {
                // Only a fresh API allow refreshes the tracker, so a cached allow does not extend
                // its own 60-second window.
                if ("api-allow".equals(decision.reason)) {
                    linkManager.getJoinTracker().recordAllowed(uuidString, now);
                }
                // Alt-limit enforcement when the limit is reached; bypassed
                // players and operators are exempt.
                if (altRuleEffective && Threshold.reached(altRule, altCount, altMax)
                        && !config.isBypassed(name, uuidString)
                        && !isUuidOperator(uuid)) {
                    // Reuse the live response, or fetch one; any failure keeps the player in.
                    LinkModels.AccessDecision fresh = liveResponse[0];
                    // When the decider allowed without calling the API, for example on a cached or
                    // bypass allow, one more checkPreLogin is made with the alt counts.
                    if (fresh == null) {
                        try {
                            fresh = linkManager.checkPreLogin(record, altOnline, altMaxArg);
                        } catch (ApiException | RuntimeException ignored) {
                            fresh = null;
                        }
                    }
                    if (Threshold.isAltReached(altRule, altCount, altMax, false, fresh)) {
                        if (config.debug) {
                            plugin.getLogger().info("[debug] 접속 인원 기준 부계정 차단 " + name
                                    + " (" + altCount + "/" + altMax + ")");
                        }
                        // The configurable kick-alt-limit message wins, and the built-in
                        // color-coded text is used only when that key is absent.
                        disallowLogin(event, msgs.has("kick-alt-limit")
                                ? msgs.formatKey("kick-alt-limit")
                                : TextUtils.translateColorCodes("&c[픽가드] 지금 접속 인원이 많아 부계정은 들어올 수 없어요 (본계정으로 접속해 주세요)"));
                    }
                }
                return;
            }
            case NOT_LINKED: {
                // Alt-limit deny carried by the live response while the limit is
                // reached; operators and bypassed players are exempt.
                if (liveResponse[0] != null && Boolean.TRUE.equals(liveResponse[0].alt)
                        && altRuleEffective
                        && Threshold.reached(altRule, altCount, altMax)
                        && liveResponse[0].message != null
                        && liveResponse[0].message.contains("부계정은 들어올 수 없어요")) {
                    // An alt-limit deny is recognized only when the alt flag is set, the rule is
                    // in effect and reached, and the API message contains that exact phrase. Any
                    // other NOT_LINKED deny takes the ordinary path below.
                    if (!isUuidOperator(uuid) && !config.isBypassed(name, uuidString)) {
                        disallowLogin(event, msgs.has("kick-alt-limit")
                                ? msgs.formatKey("kick-alt-limit")
                                : TextUtils.translateColorCodes("&c[픽가드] 지금 접속 인원이 많아 부계정은 들어올 수 없어요 (본계정으로 접속해 주세요)"));
                        return;
                    }
                    // Operator or bypassed player: don't block them.
                    return;
                }
                // Forget the player's join record and note the failed attempt.
                linkManager.getJoinTracker().clearAllowed(uuidString);
                // Recorded as not linked at this instant, in the same tracker that supplies the
                // known-player flag to the decider.
                linkManager.getJoinTracker().setLinked(uuidString, false, now);
                // Blank API text falls back to kick-default. Otherwise the API text goes through
                // sanitizeText and is inserted as the message placeholder via Messages.raw.
                String detail = TextUtils.isBlank(decision.message)
                        ? msgs.formatKey("kick-default")
                        : TextUtils.sanitizeText(decision.message);
                disallowLogin(event, msgs.formatKey("kick-not-linked", "message", Messages.raw(detail)));
                return;
            }
            case RETRY_LATER:
                // Covers both an API retry answer and a 429 for a player who is not known. Any
                // message the decision carries is not shown.
                disallowLogin(event, msgs.formatKey("kick-retry-later"));
                return;
            case REJECTED: {
                String detail = TextUtils.isBlank(decision.message)
                        ? msgs.formatKey("kick-rejected-default")
                        : TextUtils.sanitizeText(decision.message);
                disallowLogin(event, msgs.formatKey("kick-rejected", "message", Messages.raw(detail)));
                return;
            }
            // API_DOWN and any status without its own case share the generic API-down kick.
            case API_DOWN:
            default:
                disallowLogin(event, msgs.formatKey("kick-api-down"));
        }
    }

    /**
     * A RuntimeException from isOp counts as not an operator, so a failed lookup never exempts a
     * player.
     */
    private static boolean isOperator(Player player) {
        try {
            return player.isOp();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * OP status resolved from a UUID — for {@link #onAsyncPlayerPreLogin}, where
     * no {@link Player} exists yet. Null or any failure → {@code false}.
     */
    private static boolean isUuidOperator(UUID uuid) {
        if (uuid == null) return false;
        try {
            return Bukkit.getOfflinePlayer(uuid).isOp();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Denies the login with the given kick message, falling back to reflection
     * when the String overload of {@code disallow} is unavailable at runtime.
     */
    static void disallowLogin(AsyncPlayerPreLoginEvent event, String message) {
        // On servers without the String overload, this call fails at runtime with a LinkageError
        // such as NoSuchMethodError. The code then tries a component built by TitleSender and a
        // reflective disallow(Result, component class).
        try {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
            return;
        } catch (LinkageError ignored) { /* String overload missing — try a component overload */ }
        try {
            Object component = TitleSender.adventureComponent(message);
            Method m = component == null ? null
                    : Reflect.findMethod(event.getClass(), "disallow",
                            AsyncPlayerPreLoginEvent.Result.class, component.getClass());
            if (m != null) {
                Reflect.invoke(m, event, AsyncPlayerPreLoginEvent.Result.KICK_OTHER, component);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Last resort: deny via the Result only, without a message.
        Method set = Reflect.findMethod(event.getClass(), "setLoginResult",
                AsyncPlayerPreLoginEvent.Result.class);
        // If setLoginResult is not found either, the login result is left as it was.
        if (set != null) {
            Reflect.invoke(set, event, AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
        }
    }

    /**
     * MONITOR priority runs after other listeners have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        LinkManager manager = plugin.getLinkManager();

        // Bot-absent check runs for every join, before the freeze handling.
        if (manager != null && BotAbsentState.appliesToJoin(manager.isActive(), manager.isBotAbsent(), isOperator(player))) {
            // appliesToJoin receives the operator flag so OPs can stay. A kicked player is passed
            // on to neither freeze handling nor join recording.
            manager.getBotAbsent().kickPlayer(player);
            return;
        }
        // When freeze handling exists it handles the join by itself, and recordJoin is not called
        // from here.
        FreezeManager freeze = plugin.getAuthWaitMode();
        if (freeze != null) {
            freeze.onPlayerJoin(player);
        } else {
            // Record the join off the main thread.
            final LinkManager runtimeManager = plugin.getLinkManager();
            if (runtimeManager != null && runtimeManager.isActive()) {
                // The record is built from the Player on the event thread before scheduling, so
                // the async task touches only this snapshot.
                final LinkModels.PlayerRecord playerRecord = LinkManager.toPlayerInfo(player);
                plugin.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        runtimeManager.recordJoin(playerRecord);
                    }
                });
            }
        }
    }
}
