package com.zendeno.pickguard;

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
 * The two join hooks. The pre-login check runs in {@code AsyncPlayerPreLoginEvent} and denies with
 * {@code KICK_OTHER}; a failed check maps to the {@code kick-api-down} message.
 *
 * <p>The deny decision is made by {@link PreloginPolicy}; this class only builds its lazy API
 * closure and maps the decision to the pre-login result.
 */
public final class PlayerListener implements Listener {

    private final PickGuardPlugin plugin;

    PlayerListener(PickGuardPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(final AsyncPlayerPreLoginEvent e) {
        // Another plugin already denied the login, so nothing is checked or cached.
        if (e.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        final PickGuardService svc = plugin.service();
        // With no service yet, logins are left alone.
        if (svc == null) return;
        final PluginConfig cfg = plugin.cfg();

        final UUID id = e.getUniqueId();
        final String uuid = id == null ? null : id.toString();
        final String name = e.getName();
        final long now = System.currentTimeMillis();

        boolean bypass = cfg.isBypassed(name, uuid);
        // The op bypass is only consulted while the synced settings require a link.
        if (!bypass && cfg.bypassOps && id != null && svc.isPaired()) {
            Models.Settings s = svc.settings();
            if (s != null && s.requireLinkActive()) {
                try { bypass = Bukkit.getOfflinePlayer(id).isOp(); } catch (RuntimeException ignored) { }
            }
        }

        final Models.PlayerInfo info = new Models.PlayerInfo();
        info.uuid = uuid;
        info.name = name;
        InetAddress addr = e.getAddress();
        info.ip = addr == null ? null : Texts.cleanIp(addr.getHostAddress());

        // Cached allow (1 minute) and linked (7 days) state feed the decision; the API call is lazy.
        PreloginPolicy.Result r = PreloginPolicy.decide(svc.isPaired(), svc.settings(), cfg.failOpen, bypass,
                svc.links().allowedWithin(uuid, now, PreloginPolicy.ALLOW_CACHE_MS),
                svc.links().linkedWithin(uuid, now, PreloginPolicy.KNOWN_LINKED_MS),
                new PreloginPolicy.Api() {
                    // Invoked only if the policy needs it, on the event's async thread.
                    @Override public Models.PreloginReply call() throws ApiException { return svc.prelogin(info); }
                });

        // Routine reasons are left out to keep debug output readable.
        if (cfg.debug && !"not-required".equals(r.reason) && !"unpaired".equals(r.reason)) {
            plugin.getLogger().info("[debug] 접속 검사 " + name + ": " + r.reason);
        }
        // A 401 from the lazy API call surfaces here rather than through authed's catch.
        if (r.revoked) svc.markRevoked();

        Messages m = cfg.messages;
        switch (r.kind) {
            case ALLOW:
                // Only a fresh API allow is cached, so cached allows never extend themselves.
                if ("api-allow".equals(r.reason)) svc.links().markAllowed(uuid, now);
                return;
            case NOT_LINKED: {
                // Clearing both cached states forces an API check on the next attempt.
                svc.links().clearAllowed(uuid);
                svc.links().setLinked(uuid, false, now);
                // Server text is cleaned before being passed as trusted into the template.
                String msg = Texts.isBlank(r.serverMessage) ? m.format("kick-default") : Texts.clean(r.serverMessage);
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        m.format("kick-not-linked", "message", Messages.trusted(msg)));
                return;
            }
            // Every other decision kind, including an API failure with fail-open off, shows
            // kick-api-down.
            default:
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        m.format("kick-api-down"));
                return;
        }
    }

    /**
     * MONITOR priority: only reports the join and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        final PickGuardService svc = plugin.service();
        if (svc == null || !svc.isPaired()) return;
        final Player p = e.getPlayer();
        // Snapshot taken on the main thread; the async task only reads the copy.
        final Models.PlayerInfo info = PickGuardService.playerInfo(p);
        plugin.async(new Runnable() {
            public void run() { svc.reportJoin(info); }
        });
    }
}
