/*
 * Runs a server-side punishment system: it keeps a local cache of bans synced from a remote API,
 * decides at pre-login whether a joining player is blocked, kicks online players who match new
 * bans, and reports blocked, kicked, seen and name-reuse events back. onEnable wires everything
 * onto one two-thread daemon executor: the link manager supplies the token, the heartbeat loop
 * drives the shared LinkStatus and delivers the IP key and settings, and the sync loop feeds
 * applySync, which updates the ban cache. Token switches, revocation and reloads of the link
 * plugin go through onLinkTokenChanged or the heartbeat failure callback, which reset cached state
 * and files. The ban cache file is written after a short debounce and at shutdown, the seen
 * history every prune cycle and at shutdown, and the gate state after each successful heartbeat.
 * Fields read across executor threads, the server thread and event threads are volatile.
 */
package com.zendeno.pickguard.punish;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class PickGuardPunishPlugin extends JavaPlugin {

    /**
     * Interval for re-reading the link token, 60,000 ms, used as both the initial delay and the
     * period.
     */
    private static final long LINK_REFRESH_MS = 60_000L;
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes. checkBotAbsence runs every minute but repeats its
     * warning at most once per this span.
     */
    private static final long BOT_ABSENT_WARN_MS = 10L * 60 * 1000;
    /**
     * Five minutes between seen-history prunes, whitelist rebuilds and seen saves.
     */
    private static final long PRUNE_INTERVAL_MS = 300_000L;
    /**
     * Debounce for cache writes: a call to scheduleCacheSave while a save is still pending joins
     * that save instead of queuing another.
     */
    private static final long CACHE_SAVE_DELAY_MS = 2_000L;
    /**
     * Queued events are sent in batches every 10,000 ms, and only while the link state is READY.
     */
    private static final long EVENT_FLUSH_MS = 10_000L;

    /**
     * Created in onEnable and stopped with shutdownNow in onDisable. Besides the repeating tasks,
     * it runs runAsync work and debounced saves, and it is handed to the link manager and the
     * heartbeat loop.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Holds only the repeating tasks, so onDisable can cancel them; the debounced save future is
     * kept in saveTask instead.
     */
    private final List<ScheduledFuture<?>> taskFutures = new ArrayList<>();

    /**
     * Assigned once in onEnable and read from event handlers and executor threads, so it is
     * volatile.
     */
    private volatile PickGuardLinkManager linkClient;
    /**
     * Shared link and bot state. Every gate, flush, sync and announcement decision reads it, and
     * the heartbeat loop updates it.
     */
    private final LinkStatus botState = new LinkStatus();
    private final BanCache banCache = new BanCache();
    private final EventQueue eventQueue = new EventQueue();
    /**
     * Per-player record of IP keys seen at join; it also yields the tunnel info that feeds the
     * whitelist.
     */
    private final IpHistory seenStore = new IpHistory();
    private BanCacheFile cacheStore;
    private GateFileStore gateStore;
    private PickGuardApiClient httpClient;
    private PunishClient apiClient;
    private HeartbeatLoop heartbeat;
    private SyncLoop syncTask;
    private PunishBroadcaster announcer;
    private PunishCommand commandHandler;

    /**
     * An empty value means getServerName falls back to the link plugin's own config.
     */
    private volatile String serverName = "";
    /**
     * timeZone and timeFormatter change together only in setTimeZone; the field starts at the same
     * zone the formatter is built with.
     */
    private volatile String timeZone = "Asia/Seoul";
    private volatile TimeFormatter timeFormatter =
            new TimeFormatter(TimeZone.getTimeZone("Asia/Seoul"));
    /**
     * Timeout for the live ban check, kept within 300 to 3000 ms by loadConfig.
     */
    private volatile int checkTimeoutMs = 1500;
    private volatile boolean debug;

    /**
     * Raw bytes of the address HMAC key from the heartbeat. It stays null until a key of at least
     * 16 bytes arrives and is reset to null when the token switches.
     */
    private volatile byte[] ipKey;
    /**
     * Version of ipKey, stored with the ban cache. Zero means no version is known yet, so the
     * first key received does not clear the IP history.
     */
    private volatile int ipKeyVersion;
    /**
     * Settings from the latest heartbeat, null until one arrives; readers copy it into a local
     * before checking fields.
     */
    private volatile PunishModel.Settings settings;
    /**
     * Set from either the heartbeat settings or a sync response when those carry a value; passed
     * to the evaluator as forceCheck.
     */
    private volatile boolean needsOnlineCheck;
    /**
     * Announcement cursor: announcements with an id at or below it are skipped, and the sync loop
     * reads it as its position.
     */
    private volatile long lastAnnouncementId;
    private volatile String linkTokenHash;
    private volatile String linkPluginVersion;
    /**
     * Tunnel address keys from the server or the cache file; applySync swaps in a new list rather
     * than editing the old one.
     */
    private volatile List<String> tunnelKeys = new ArrayList<>();
    /**
     * Tunnel info computed from the seen history; sent with each heartbeat session and merged into
     * the whitelist.
     */
    private volatile PunishModel.TunnelInfo tunnelInfo = new PunishModel.TunnelInfo();
    /**
     * Whether the whitelist was non-empty at the last refreshSeen, so the tunnel warning is logged
     * only on the change to non-empty.
     */
    private volatile boolean tunnelDetected;
    /**
     * Written on the server's global thread each minute and read by the heartbeat thread when it
     * builds a session.
     */
    private volatile int onlinePlayers;
    /**
     * Read and written only inside the synchronized scheduleCacheSave.
     */
    private ScheduledFuture<?> saveTask;
    /**
     * One of "online", "proxy" or "offline", chosen once by detectUuidMode during enable.
     */
    private volatile String uuidMode = "offline";
    /**
     * Wall-clock time of the last bot-absent warning; checkBotAbsence measures the ten-minute gap
     * from it.
     */
    private volatile long lastBotWarning;

    @Override
    public void onEnable() {
        PickGuardBanner.scheduleBanner(this);
        // Two core threads named with a running counter; every async task in the plugin shares
        // them.
        executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PickGuardPunish-" + counter.incrementAndGet());
                // Daemon threads do not keep the JVM alive if shutdown stalls.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled futures leave the work queue at once instead of waiting there until their
        // delay is up.
        executor.setRemoveOnCancelPolicy(true);
        // Delayed tasks still queued at shutdown are dropped, so a pending debounced save never
        // runs then; onDisable calls saveCache directly to cover it.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The config must load before httpClient is built, because debug is passed on to it.
        // httpClient is still null on this first call.
        loadConfig();

        // Read before the link manager is built, since the supplier below hands back this field
        // each time it is asked.
        linkPluginVersion = findLinkVersion();
        // The lookup resolves the link API on every call, so it picks up the service after the
        // link plugin loads or reloads.
        linkClient = new PickGuardLinkManager(new PickGuardLinkManager.ServiceLookup() {
            @Override
            public Object get() {
                return findLinkApi();
            }
        }, getLinkConfigFile(), new Supplier() {
            @Override
            public Object get() {
                return linkPluginVersion;
            }
        }, getLogger());
        linkClient.setExecutor(executor);
        linkClient.refreshLink(true);
        getLogger().info("픽가드 토큰: " + linkClient.describeStatus());
        // botState starts from whether a token was found; when none was, the warning below tells
        // the operator how to link.
        botState.reset(linkClient.isPaired());
        if (!linkClient.isPaired()) {
            getLogger().warning("PickGuardLink 의 연결 토큰을 찾지 못했어요 — 경고 · 차단 명령과 접속 막기를 멈춰요. PickGuardLink 를 설치하고 콘솔에서 pickguard link <코드> 로 연결해 주세요.");
        }
        // This holds the hashToken form of the token, not the token itself. onLinkTokenChanged
        // compares against it.
        linkTokenHash = linkClient.isPaired() ? BanCacheFile.hashToken(linkClient.getToken()) : null;

        // The client is configured with the link manager so requests can carry the current token.
        httpClient = new PickGuardApiClient(getDescription().getVersion(), Bukkit.getName(), getLogger());
        httpClient.configure(linkClient, debug);
        apiClient = new PunishClient(httpClient);
        announcer = new PunishBroadcaster(this);

        cacheStore = new BanCacheFile(getDataFolder(), getLogger());
        // The cache file is loaded with the current token; a null result, or no token at all,
        // leaves the cache empty.
        BanCacheFile.LoadedCache loadedCache = linkClient.isPaired() ? cacheStore.load(linkClient.getToken()) : null;
        if (loadedCache != null) {
            banCache.replaceAll(loadedCache.bans, loadedCache.rev);
            // Only the key version comes back from disk; the key itself still has to arrive in a
            // heartbeat before IP matching can use it.
            ipKeyVersion = loadedCache.keyVer;
            if (!ChatText.isBlank(loadedCache.tz)) {
                setTimeZone(loadedCache.tz);
            }
            tunnelKeys = loadedCache.tunnel;
            getLogger().info("저장된 차단 목록 " + banCache.size() + "개를 불러왔어요 (rev " + banCache.getRevision() + ")");
        }
        gateStore = new GateFileStore(getDataFolder(), getLogger());
        if (linkClient.isPaired()) {
            // The gate file is checked against the fingerprint of the current token; a non-null
            // state means a paused state was saved for it, and it is logged.
            LinkStatus.State broken = gateStore.restore(botState, GateFileStore.tokenFingerprint(linkClient.getToken()));
            if (broken != null) {
                getLogger().warning(PunishMessages.pausedAtStartMessage(botStateMessage(broken)));
                if (broken == LinkStatus.State.BOT_ABSENT) {
                    // Setting the time here keeps the minute task from repeating the bot-absent
                    // warning for the next ten minutes.
                    lastBotWarning = System.currentTimeMillis();
                    String inviteUrl = botState.getInviteUrl();
                    if (inviteUrl != null) {
                        getLogger().warning("봇 다시 초대하기: " + inviteUrl);
                    }
                }
            }
        }
        // Detected before the login listener is registered, so every gate decision sees the final
        // mode.
        uuidMode = detectUuidMode();
        seenStore.load(getDataFolder());
        // Builds the first whitelist from the tunnel keys restored from the cache together with
        // the seen history just loaded.
        refreshSeen(System.currentTimeMillis());

        getServer().getPluginManager().registerEvents(new LoginListener(new LoginGate()), this);
        getServer().getPluginManager().registerEvents(new PluginWatcher(), this);
        getServer().getPluginManager().registerEvents(new JoinListener(), this);

        commandHandler = new PunishCommand(this);
        // Each action is bound by its Korean command name first, then by its ASCII name; an action
        // with neither in plugin.yml is warned about and skipped.
        for (PunishMessages.Action action : PunishMessages.Action.values()) {
            PluginCommand command = getCommand(action.korean);
            if (command == null) {
                command = getCommand(action.ascii);
            }
            if (command == null) {
                getLogger().warning("plugin.yml 에 " + action.korean + " 명령이 없어요");
                continue;
            }
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        }

        heartbeat = new HeartbeatLoop(apiClient, botState, new HeartbeatCallbacks(), executor);
        syncTask = new SyncLoop(apiClient, new SyncHooks());
        syncTask.setLogger(getLogger());

        // Registered after both loops exist, so a token change can wake the heartbeat and reset
        // the sync loop.
        linkClient.addListener(new Runnable() {
            @Override
            public void run() {
                onLinkTokenChanged();
            }
        });
        // Taken before the heartbeat starts; when this runs on the primary thread, the count is
        // set at once and the first session carries it.
        refreshOnlineCount();
        heartbeat.start();
        syncTask.start("PickGuardPunish-sync");
        scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                linkClient.refresh();
            }
        }, LINK_REFRESH_MS, LINK_REFRESH_MS);
        scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                flushEvents();
            }
        }, EVENT_FLUSH_MS, EVENT_FLUSH_MS);
        // Per-minute upkeep: ban expiry, event and command aging, and a fresh online-player count.
        scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Ban expiry is compared with the bot-state server clock, while the event and
                // command pruning below use raw time. A save is scheduled only if something was
                // purged.
                if (banCache.purgeExpired(botState.toServerMillis(now)) > 0) {
                    scheduleCacheSave();
                }
                eventQueue.purgeExpired(now);
                commandHandler.pruneExpired(now);
                refreshOnlineCount();
            }
        }, 60_000L, 60_000L);
        // Prunes old seen entries, recomputes tunnel info and the whitelist from what remains,
        // then writes the seen file.
        scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                seenStore.prune(now);
                refreshSeen(now);
                saveSeen();
            }
        }, PRUNE_INTERVAL_MS, PRUNE_INTERVAL_MS);
        scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                checkBotAbsence(System.currentTimeMillis());
            }
        }, 60_000L, 60_000L);
        getLogger().info("PickGuardPunish " + getDescription().getVersion()
                + " 켜졌어요 (Folia " + Reflection.isFoliaServer() + ", UUID " + uuidMode + ")");
    }

    @Override
    public void onDisable() {
        // The loops stop first so no new heartbeat or sync work starts while state is being saved.
        if (heartbeat != null) {
            heartbeat.stop();
        }
        if (syncTask != null) {
            syncTask.stop();
        }
        for (ScheduledFuture<?> task : taskFutures) {
            // cancel(false) lets a repeating task that is mid-run finish rather than interrupting
            // it.
            task.cancel(false);
        }
        taskFutures.clear();
        // Saved synchronously, because a pending debounced save is dropped by the shutdown policy
        // set in onEnable.
        saveCache();
        saveSeen();
        if (linkClient != null) {
            linkClient.detachService();
        }
        if (executor != null) {
            // shutdownNow interrupts whatever is still running on the two worker threads.
            executor.shutdownNow();
        }
    }

    public void loadConfig() {
        File configFile = new File(getDataFolder(), "config.yml");
        // The bundled default is copied out only when no file exists; a failure is logged and
        // defaults are used.
        if (!configFile.isFile()) {
            try {
                saveResource("config.yml", false);
            } catch (RuntimeException ex) {
                getLogger().warning("config.yml 을 만들지 못했어요: " + ex.getMessage());
            }
        }
        // If the file is missing or unreadable, the text stays empty and each setting below falls
        // back to its default.
        String config = "";
        try {
            if (configFile.isFile()) {
                config = ConfigReader.readFile(configFile).text;
            }
        } catch (IOException ex) {
            getLogger().warning("config.yml 을 읽지 못했어요 (" + ex.getClass().getSimpleName() + ") — 기본값으로 동작해요");
        }
        String nameText = ConfigReader.getValue(config, "server-name");
        // Names longer than 64 characters are cut to 64 and then trimmed.
        serverName = nameText == null ? "" : ChatText.truncate(nameText, 64).trim();
        String timeoutText = ConfigReader.getValue(config, "check-timeout-ms");
        int timeout = 1500;
        try {
            if (timeoutText != null) {
                timeout = Integer.parseInt(timeoutText.trim());
            }
        } catch (NumberFormatException ignored) {
            timeout = 1500;
        }
        // Clamped to 300..3000 ms: 5000 becomes 3000, 100 becomes 300, and an unparsable value
        // falls back to 1500.
        checkTimeoutMs = Math.max(300, Math.min(3000, timeout));
        // Only the text "true", in any case, turns debug on; an absent key or any other value
        // leaves it off.
        debug = "true".equalsIgnoreCase(ConfigReader.getValue(config, "debug"));
        // httpClient is null on the first call from onEnable; later calls push the new debug flag
        // to the live client.
        if (httpClient != null) {
            httpClient.setDebug(debug);
        }
    }

    public String getServerName() {
        // Order of preference: this plugin's server-name, then the link plugin's server-name (same
        // 64-char limit), then a fixed default name, which is also used if that file is missing or
        // cannot be read.
        if (!ChatText.isBlank(serverName)) {
            return serverName;
        }
        try {
            File linkConfig = getLinkConfigFile();
            if (!linkConfig.isFile()) {
                return "마크 서버";
            }
            String shared = ConfigReader.getValue(ConfigReader.readFile(linkConfig).text, "server-name");
            return ChatText.isBlank(shared) ? "마크 서버" : ChatText.truncate(shared, 64).trim();
        } catch (IOException ignored) {
            return "마크 서버";
        }
    }

    private File getLinkConfigFile() {
        // The link plugin's config.yml sits in a sibling folder of this plugin's data folder.
        return new File(getDataFolder().getParentFile(), "PickGuardLink" + File.separator + "config.yml");
    }

    private String findLinkVersion() {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("PickGuardLink");
            // Null when the link plugin is not loaded or the lookup throws.
            return plugin == null ? null : plugin.getDescription().getVersion();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private Object findLinkApi() {
        Class<?> type;
        try {
            // The API type is loaded by name through this plugin's class loader, so an absent or
            // incompatible link plugin gives null rather than an error.
            type = Class.forName("com.zendeno.pickguard.api.PickGuardLinkApi", true, getClassLoader());
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (LinkageError ex) {
            return null;
        }
        try {
            // Null when no provider is registered under that type, which the link manager treats
            // as no service.
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(type);
            return provider == null ? null : provider.getProvider();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Order matters here: the new token hash is compared with the stored one before linkTokenHash is
     * overwritten. Only a switch between two different non-null hashes wipes local state: bans,
     * cache file, gate file, IP history, the announcement cursor and the IP key. Going unlinked
     * clears only the in-memory bans. Relinking with the same token keeps the files.
     */
    private void onLinkTokenChanged() {
        // A local copy of the volatile field keeps every call below on the same manager.
        PickGuardLinkManager manager = linkClient;
        boolean linked = manager.isPaired();
        getLogger().info("픽가드 토큰이 바뀌었어요: " + manager.describeStatus());
        String tokenHash = linked ? BanCacheFile.hashToken(manager.getToken()) : null;
        if (tokenHash != null && linkTokenHash != null && !tokenHash.equals(linkTokenHash)) {
            banCache.clear();
            cacheStore.delete();
            gateStore.clear();
            seenStore.clear();
            lastAnnouncementId = 0;
            ipKey = null;
        }
        // linkTokenHash is kept while unlinked, so a later relink to a different token is still
        // detected as a switch.
        if (tokenHash != null) {
            linkTokenHash = tokenHash;
        }
        // botState is reset before caches are restored, so the restored gate state lands on a
        // fresh status.
        botState.reset(linked);
        if (!linked) {
            banCache.clear();
            getLogger().warning("PickGuardLink 의 연결 토큰을 찾지 못했어요 — 경고 · 차단 명령과 접속 막기를 멈춰요. PickGuardLink 를 설치하고 콘솔에서 pickguard link <코드> 로 연결해 주세요.");
        } else {
            // The cache file is read only when memory holds nothing at revision 0, for example
            // after an unlink cleared it, so a cache that still holds data is not overwritten.
            if (banCache.size() == 0 && banCache.getRevision() == 0) {
                BanCacheFile.LoadedCache loadedCache = cacheStore.load(manager.getToken());
                if (loadedCache != null) {
                    banCache.replaceAll(loadedCache.bans, loadedCache.rev);
                }
            }
            // Gate state is looked up under the new token's fingerprint, so a state saved for
            // another token is not applied.
            LinkStatus.State broken = gateStore.restore(botState, GateFileStore.tokenFingerprint(manager.getToken()));
            if (broken != null) {
                getLogger().warning(PunishMessages.pausedAtStartMessage(botStateMessage(broken)));
            }
        }
        // The heartbeat is woken so the new token is checked soon, and the sync loop is reset so
        // it does not go on from the old token's position.
        HeartbeatLoop scheduler = heartbeat;
        if (scheduler != null) {
            scheduler.wakeUp();
        }
        SyncLoop sync = syncTask;
        if (sync != null) {
            sync.reset();
        }
    }

    private void onLinkPluginChanged() {
        // Re-read on every enable or disable of the link plugin, so the version supplier reports
        // null while it is gone.
        linkPluginVersion = findLinkVersion();
        // The token is refreshed on the executor, so the plugin event thread does not wait on it.
        runAsync(new Runnable() {
            @Override
            public void run() {
                linkClient.refreshLink(true);
            }
        });
    }

    void applySync(PunishModel.SyncResponse response) {
        // A response without a ban list is treated as an empty one, so the loops below need no
        // null checks.
        List<PunishModel.BanRecord> bans = response.bans == null
                ? new ArrayList<PunishModel.BanRecord>() : response.bans;
        // A full response replaces the whole cache; otherwise new bans are merged, the removed ids
        // dropped, and the revision set to the response's rev.
        if (response.full) {
            banCache.replaceAll(bans, response.rev);
        } else {
            banCache.update(bans, response.removed, response.rev);
        }
        // A null flag means the server sent no change, so the previous value stays.
        if (response.needsOnlineCheck != null) {
            needsOnlineCheck = response.needsOnlineCheck;
        }
        if (response.tunnel != null) {
            // The list is copied and the whitelist rebuilt at once, so IP matching follows the new
            // tunnel keys.
            tunnelKeys = new ArrayList<>(response.tunnel);
            refreshWhitelist();
        }
        // Computed once, so the announcements and kicks in this response follow the same decision.
        boolean liveMessage = botState.isOnline() && botState.isEnforcing();
        if (response.announce != null) {
            for (PunishModel.Announcement announcement : response.announce) {
                // With the cursor at 5 and announcements 4, 6 and 7, the 4 is skipped while 6 and
                // 7 are shown if live and move the cursor to 7. When not live, the cursor still
                // moves, so they are never shown later.
                if (announcement == null || announcement.id <= lastAnnouncementId) {
                    continue;
                }
                if (liveMessage) {
                    announcer.broadcastMessages(announcement.lines);
                }
                lastAnnouncementId = announcement.id;
            }
        }
        // annId can move the cursor ahead even when no announcement bodies came with the response.
        if (response.annId > lastAnnouncementId) {
            lastAnnouncementId = response.annId;
        }
        if (liveMessage) {
            for (PunishModel.BanRecord ban : bans) {
                // Kicks use the record the cache now holds, not the raw response item, and skip
                // bans the cache does not hold.
                PunishModel.BanRecord stored = banCache.getPunishment(ban.id);
                if (stored != null) {
                    announcer.kickMatching(stored, new KickRecorder());
                }
            }
        }
        // A save is scheduled when bans were added or removed, or on any full replace, even an
        // empty one.
        if (!bans.isEmpty() || (response.removed != null && !response.removed.isEmpty()) || response.full) {
            scheduleCacheSave();
        }
    }

    /**
     * Date texts are formatted from raw now; the remaining time uses the server clock. For example,
     * until = serverNow + 90,000 gives formatDuration(90000).
     */
    public String formatBlockMessage(PunishMessages.TargetType matchType, boolean permanent, int banNo, String reason,
            String actor, long at, Long until, boolean dmAppeal) {
        long now = System.currentTimeMillis();
        long serverNow = botState.toServerMillis(now);
        // An at of zero or less shows as "-", as does a missing until in both date and
        // remaining-time texts.
        String atText = at > 0 ? timeFormatter.formatDateTime(at, now) : "-";
        String untilText = until != null ? timeFormatter.formatDateTime(until, now) : "-";
        String remaining = until != null ? TimeFormatter.formatDuration(until - serverNow) : "-";
        PunishModel.Settings current = settings;
        // The appeal line uses the settings text if a heartbeat has delivered settings, plus the
        // guild name from the bot state.
        return PunishMessages.punishNotice(matchType, permanent, banNo, reason, actor, atText, untilText, remaining,
                PunishMessages.appealLine(current == null ? null : current.appealText, botState.getGuildName()), dmAppeal);
    }

    public String formatBanMessage(PunishModel.BanRecord ban, PunishMessages.TargetType matchType) {
        // Local bans are shown with number 0, and the DM appeal line appears only when dmAppeal is
        // exactly TRUE.
        return formatBlockMessage(matchType, ban.isPermanent(), ban.local != null ? 0 : ban.no,
                ban.reason, ban.actor, ban.at, ban.until, Boolean.TRUE.equals(ban.dmAppeal));
    }

    private void setTimeZone(String zone) {
        String trimmed = zone.trim();
        // The same zone after trimming skips rebuilding the formatter.
        if (trimmed.equals(timeZone)) {
            return;
        }
        timeZone = trimmed;
        // TimeZone.getTimeZone maps an unknown ID to GMT, so a bad zone name gives GMT times
        // rather than an error.
        timeFormatter = new TimeFormatter(TimeZone.getTimeZone(trimmed));
    }

    /**
     * Warns only when the whitelist goes from empty to non-empty. tunnelDetected keeps the last state.
     */
    private void refreshSeen(long now) {
        // Tunnel info is recomputed before the whitelist, which merges it in.
        tunnelInfo = seenStore.tunnelInfo(now);
        refreshWhitelist();
        boolean detected = !banCache.getWhitelist().isEmpty();
        if (detected && !tunnelDetected) {
            getLogger().warning("이 서버는 터널 · 프록시 주소로 접속을 받는 것 같아요 — IP 막기는 하지 않고 계정 · 닉네임으로만 막아요");
        }
        tunnelDetected = detected;
    }

    /** 터널 목록과 접속 기록에서 본 주소를 합쳐 화이트리스트로 둔다. */
    private void refreshWhitelist() {
        // A new set is built each time, so duplicates between the two sources merge and the cache
        // gets a set no other code here edits.
        Set<String> whitelist = new HashSet<>(tunnelKeys);
        PunishModel.TunnelInfo seen = tunnelInfo;
        if (seen != null && seen.pks != null) {
            whitelist.addAll(seen.pks);
        }
        banCache.setWhitelist(whitelist);
    }

    private void saveSeen() {
        try {
            seenStore.save(getDataFolder());
        } catch (IOException ex) {
            getLogger().warning("seen.json 을 저장하지 못했어요 (" + ex.getClass().getSimpleName() + ")");
        }
    }

    private void flushEvents() {
        // Events wait while the state is not READY; the minute task ages them out through
        // purgeExpired if that lasts.
        if (eventQueue.size() == 0 || botState.getState() != LinkStatus.State.READY) {
            return;
        }
        // The drain and the send both happen on the flushing thread; a retryable error puts the
        // batch back, and any other error drops it.
        List<PunishModel.Event> events = eventQueue.drain();
        if (events.isEmpty()) {
            return;
        }
        PunishModel.EventsRequest request = new PunishModel.EventsRequest();
        request.events = events;
        try {
            apiClient.sendEvents(request);
        } catch (ApiException ex) {
            if (ex.isRetryable()) {
                eventQueue.requeue(events);
            }
        }
    }

    /**
     * Synchronized because syncs, commands and the minute task can all call it from different
     * threads.
     */
    public synchronized void scheduleCacheSave() {
        // A save not yet done absorbs the call: three bans added within two seconds lead to one
        // file write.
        if (saveTask != null && !saveTask.isDone()) {
            return;
        }
        try {
            saveTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    saveCache();
                }
            }, CACHE_SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            return;
        }
    }

    private void saveCache() {
        PickGuardLinkManager manager = linkClient;
        // Nothing is written without a token, since the file is saved against the current token.
        if (manager == null || cacheStore == null || !manager.isPaired()) {
            return;
        }
        try {
            // The ban values are copied into a new list, so the file is written from a snapshot
            // taken at this point.
            cacheStore.save(manager.getToken(), ipKeyVersion, banCache.getRevision(),
                    new ArrayList<>(banCache.values()), timeZone, tunnelKeys, System.currentTimeMillis());
        } catch (IOException ex) {
            getLogger().warning("cache.json 을 저장하지 못했어요 (" + ex.getClass().getSimpleName() + ")");
        }
    }

    private void refreshOnlineCount() {
        // The player list is read on the global or primary thread, and the count is kept in a
        // volatile field for the heartbeat.
        runGlobal(new Runnable() {
            @Override
            public void run() {
                onlinePlayers = PunishBroadcaster.onlinePlayers().size();
            }
        });
    }

    private static String getMcVersion() {
        try {
            // The version text is sanitized before it is sent; a failure reports "unknown".
            return ChatText.sanitize(Bukkit.getBukkitVersion());
        } catch (RuntimeException ex) {
            return "unknown";
        }
    }

    private static boolean isOnlineMode() {
        try {
            return Bukkit.getOnlineMode();
        } catch (RuntimeException ex) {
            // A failure counts as online mode, so detectUuidMode then picks "online".
            return true;
        }
    }

    String getUuidMode() {
        return uuidMode;
    }

    private String detectUuidMode() {
        // Order of detection: online mode, then the live bungeecord setting found by reflection,
        // then the spigot and paper config files; anything else is "offline".
        if (isOnlineMode()) {
            return "online";
        }
        try {
            Object spigotContainer = Reflection.invokeMethod(
                    Reflection.findMethod(Bukkit.getServer().getClass(), "spigot"), Bukkit.getServer());
            // Each reflective step checks for null, so a server without the spigot accessor falls
            // through to the file checks.
            Method getConfigMethod = spigotContainer == null ? null
                    : Reflection.findMethod(spigotContainer.getClass(), "getConfig");
            Object spigotConfig = getConfigMethod == null ? null : Reflection.invokeMethod(getConfigMethod, spigotContainer);
            Method getBooleanMethod = spigotConfig == null ? null
                    : Reflection.findMethod(spigotConfig.getClass(), "getBoolean", String.class);
            if (getBooleanMethod != null && Boolean.TRUE.equals(Reflection.invokeMethod(getBooleanMethod,
                    spigotConfig, "settings.bungeecord"))) {
                return "proxy";
            }
        } catch (RuntimeException ignored) {
            // 파일 확인으로 내려간다.
        }
        // The files are read relative to the world container, which is taken to be the server
        // root.
        File root = Bukkit.getWorldContainer();
        String spigotText = readFileText(new File(root, "spigot.yml"));
        if (ProxyDetector.isSpigotProxy(spigotText)) {
            return "proxy";
        }
        String paperGlobal = readFileText(new File(root, "config" + File.separator + "paper-global.yml"));
        String legacyPaper = readFileText(new File(root, "paper.yml"));
        if (ProxyDetector.isPaperProxy(paperGlobal, legacyPaper)) {
            return "proxy";
        }
        return "offline";
    }

    private static String readFileText(File file) {
        try {
            // Missing files and files of 1,000,000 bytes or more give null, as does any read
            // error; the proxy detectors receive that null.
            return file.isFile() && file.length() < 1_000_000
                    ? ConfigReader.readFile(file).text
                    : null;
        } catch (IOException ignored) {
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public BanCache.ConnectMode getUuidModeEnum() {
        // Any mode other than "online" or "proxy" maps to OFFLINE.
        String mode = getUuidMode();
        if ("online".equals(mode)) {
            return BanCache.ConnectMode.ONLINE;
        }
        if ("proxy".equals(mode)) {
            return BanCache.ConnectMode.PROXY;
        }
        return BanCache.ConnectMode.OFFLINE;
    }

    public static boolean isOperator(UUID playerUuid) {
        // A null UUID or a lookup failure counts as not an operator.
        if (playerUuid == null) {
            return false;
        }
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
            return player != null && player.isOp();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static List<String> listOperators() {
        List<String> result = new ArrayList<>();
        try {
            for (OfflinePlayer player : Bukkit.getOperators()) {
                // At most 200 UUIDs are returned; on an error the ones already gathered are kept.
                if (result.size() >= 200) {
                    break;
                }
                if (player != null && player.getUniqueId() != null) {
                    result.add(player.getUniqueId().toString());
                }
            }
        } catch (RuntimeException ignored) {
            // 모은 만큼만 돌려줘요.
        }
        return result;
    }

    public void runAsync(Runnable task) {
        ScheduledThreadPoolExecutor scheduler = executor;
        // Calls before onEnable creates the executor, or with a null task, do nothing; work
        // rejected after shutdown is dropped.
        if (scheduler == null || task == null) {
            return;
        }
        try {
            scheduler.execute(wrapTask(task, "작업"));
        } catch (RejectedExecutionException ignored) {
            return;
        }
    }

    private void scheduleRepeating(Runnable task, long initialDelay, long period) {
        // The wrapper matters here: an exception escaping a fixed-delay task would stop all its
        // later runs, so errors are only logged.
        taskFutures.add(executor.scheduleWithFixedDelay(wrapTask(task, "반복 작업"),
                initialDelay, period, TimeUnit.MILLISECONDS));
    }

    public void runForPlayer(Player player, Runnable task) {
        // Nothing runs once the plugin is disabled. On Folia the task goes to the player's entity
        // scheduler, while elsewhere it runs inline on the primary thread or is scheduled there.
        if (player == null || task == null || !isEnabled()) {
            return;
        }
        Runnable safeTask = wrapTask(task, "플레이어 작업");
        if (Reflection.isFoliaServer()) {
            Reflection.scheduleEntityTask(player, this, safeTask, null);
            return;
        }
        try {
            if (Bukkit.isPrimaryThread()) {
                safeTask.run();
            } else {
                getServer().getScheduler().runTask(this, safeTask);
            }
        } catch (RuntimeException ignored) {
            return;
        }
    }

    public void runGlobal(Runnable task) {
        // Same routing as runForPlayer without an entity: the Folia global scheduler, or the
        // primary thread.
        if (task == null || !isEnabled()) {
            return;
        }
        Runnable safeTask = wrapTask(task, "전역 작업");
        if (Reflection.isFoliaServer()) {
            if (!Reflection.scheduleGlobalTask(getServer(), this, safeTask)) {
                getLogger().warning("Folia 전역 스케줄러에 작업을 넣지 못했어요");
            }
            return;
        }
        try {
            if (Bukkit.isPrimaryThread()) {
                safeTask.run();
            } else {
                getServer().getScheduler().runTask(this, safeTask);
            }
        } catch (RuntimeException ignored) {
            return;
        }
    }

    public void sendMessages(final CommandSender sender, final List<String> messages) {
        if (sender == null || messages == null || messages.isEmpty()) {
            return;
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                for (String message : messages) {
                    sender.sendMessage(message);
                }
            }
        };
        // Players get the messages on their own scheduler; consoles and other senders get them on
        // the global one.
        if (sender instanceof Player) {
            runForPlayer((Player) sender, send);
        } else {
            runGlobal(send);
        }
    }

    private Runnable wrapTask(final Runnable task, final String label) {
        // Catches Throwable, so errors as well as exceptions are logged with the label instead of
        // reaching the scheduler.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    getLogger().log(Level.WARNING, label + " 중 오류가 났어요", ex);
                }
            }
        };
    }

    public LinkStatus getBotState() {
        return botState;
    }

    public BanCache getBanCache() {
        return banCache;
    }

    public PunishClient getApiClient() {
        return apiClient;
    }

    public PickGuardLinkManager getLinkClient() {
        return linkClient;
    }

    public TimeFormatter getTimeFormatter() {
        return timeFormatter;
    }

    public IpHistory getSeenStore() {
        return seenStore;
    }

    public byte[] getIpKey() {
        return ipKey;
    }

    public void enforceBan(PunishModel.BanRecord ban) {
        // Online players matching the ban are kicked, and each kick of a server ban is queued as
        // an event.
        announcer.kickMatching(ban, new KickRecorder());
    }

    public List<String> getPlayerIpKeys(Player player) {
        return announcer.ipKeysOf(player);
    }

    public void addBan(PunishModel.BanRecord ban) {
        List<PunishModel.BanRecord> items = new ArrayList<>(1);
        items.add(ban);
        // The current revision is passed, so a local addition does not advance the revision the
        // server compares against.
        banCache.update(items, null, banCache.getRevision());
        scheduleCacheSave();
    }

    public void removeBans(List<Integer> banNos) {
        if (banNos == null || banNos.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (PunishModel.BanRecord ban : banCache.values()) {
            // Only server bans (local is null) are matched, by their number; ids are gathered
            // first, then removed in one update at the current revision.
            if (ban.local == null && banNos.contains(ban.no)) {
                ids.add(ban.id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        banCache.update(null, ids, banCache.getRevision());
        scheduleCacheSave();
    }

    public void restartSync() {
        // Wakes both loops for an immediate heartbeat and sync.
        heartbeat.wakeUp();
        syncTask.wakeUp();
    }

    public void wakeHeartbeat() {
        HeartbeatLoop scheduler = heartbeat;
        if (scheduler != null) {
            scheduler.wakeUp();
        }
    }

    private static String botStateMessage(LinkStatus.State state) {
        if (state == LinkStatus.State.BOT_ABSENT) {
            return "디스코드 서버에 픽가드 봇이 없었어요";
        }
        if (state == LinkStatus.State.DISABLED) {
            return "픽가드 대시보드에서 경고 및 차단 시스템이 꺼져 있었어요";
        }
        // Any state other than BOT_ABSENT or DISABLED gets the not-connected text.
        return "픽가드 대시보드에서 마크 서버 연결 확인이 안 끝나 있었어요";
    }

    private void onBotStateChanged() {
        // Logs one line for the new state; states without a case are logged with their status
        // label.
        switch (botState.getState()) {
            case READY:
                getLogger().info("픽가드 경고 · 차단이 준비됐어요 — 명령과 차단 확인(접속 막기)을 해요.");
                break;
            case DISABLED:
                getLogger().warning("픽가드 대시보드에서 마인크래프트 경고 및 차단 시스템이 꺼져 있어요 — 명령과 차단 확인(접속 막기)을 쉬어요.");
                break;
            case NOT_CONNECTED:
                getLogger().warning("픽가드 대시보드에서 마크 서버 연결 확인이 아직 안 끝났어요 — 명령과 차단 확인(접속 막기)을 쉬어요.");
                break;
            case OUTDATED:
                getLogger().warning("이 PickGuardPunish 는 너무 옛날 버전이라 명령을 받지 않아요 (저장된 차단 목록으로 접속 막기는 계속해요). 대시보드에서 새 버전을 받아 바꿔 주세요.");
                break;
            default:
                getLogger().info("픽가드 경고 · 차단 상태: " + botState.getStatusLabel());
                break;
        }
    }

    void checkBotAbsence(long now) {
        if (botState.getState() != LinkStatus.State.BOT_ABSENT) {
            return;
        }
        // With the last warning at t, checks at t + 540,000 stay quiet and the one at t + 600,000
        // or later warns again.
        if (now - lastBotWarning < BOT_ABSENT_WARN_MS) {
            return;
        }
        lastBotWarning = now;
        getLogger().warning("디스코드 서버에 픽가드 봇이 아직 없어서 PickGuardPunish 가 멈춰 있어요 — 봇을 다시 초대해 주세요.");
        String inviteUrl = botState.getInviteUrl();
        if (inviteUrl != null) {
            getLogger().warning("봇 다시 초대하기: " + inviteUrl);
        }
    }

    public long getLastSyncTime() {
        return syncTask == null ? 0L : syncTask.getLastSuccessTime();
    }

    public String getLinkVersion() {
        return linkClient.getVersion();
    }

    final class LoginGate implements LoginListener.PreLoginHandler {
        private LoginGate() {}

        @Override
        public PunishEvaluator.Decision decide(UUID uuid, String name, String address) {
            // The request combines live bot state with cached data: enforcing and ready flags, the
            // forced-check flag, the last sync time, and a cutoff in server time for expiry.
            PunishEvaluator.DecisionRequest request = new PunishEvaluator.DecisionRequest();
            long now = System.currentTimeMillis();
            request.enforcing = botState.isEnforcing();
            request.checkLive = botState.isReady();
            request.forceCheck = needsOnlineCheck;
            request.lastSyncAt = syncTask == null ? 0L : syncTask.getLastSuccessTime();
            request.now = now;
            request.cutoff = botState.toServerMillis(now);
            request.uuid = uuid.toString();
            request.name = name;
            // No address gives no IP keys; otherwise the address is hashed with the current ipKey.
            request.ipKeys = address == null ? new ArrayList<String>() : IpAddresses.hmacKeys(ipKey, address);
            // The operator flag skips the IP match and is also sent as op in the check request.
            request.operator = isOperator(uuid);
            request.scope = getUuidModeEnum();
            // The check request is built in full up front but is only sent if the evaluator calls
            // the checker, with the configured timeout.
            final PunishModel.CheckRequest checkRequest = new PunishModel.CheckRequest();
            checkRequest.player = new PunishModel.PlayerConn();
            checkRequest.player.uuid = request.uuid;
            checkRequest.player.name = name;
            checkRequest.player.ip = address;
            checkRequest.op = request.operator;
            checkRequest.cacheRev = banCache.getRevision();
            return PunishEvaluator.evaluate(request, banCache, new PunishEvaluator.OnlineChecker() {
                @Override
                public PunishModel.CheckResponse check() {
                    return apiClient.checkBan(checkRequest, checkTimeoutMs);
                }
            });
        }

        @Override
        public String denyMessage(PunishEvaluator.Decision decision) {
            // A banId of 0 skips the cache lookup, so no DM appeal line is shown for it.
            PunishModel.BanRecord ban = decision.banId != 0L ? banCache.getPunishment(decision.banId) : null;
            boolean dmAppeal = ban != null && Boolean.TRUE.equals(ban.dmAppeal);
            return formatBlockMessage(decision.matchType, decision.permanent, decision.banNo, decision.reason,
                    decision.actor, decision.at, decision.until, dmAppeal);
        }

        @Override
        public void recordDenied(PunishEvaluator.Decision decision, UUID uuid, String name, String address) {
            // Every denial is logged, but only decisions with a positive banId become events.
            getLogger().info(PunishMessages.blockedAccessMessage(name, decision.banNo, decision.matchType));
            if (decision.banId <= 0) {
                return;
            }
            PunishModel.Event event = new PunishModel.Event();
            event.type = "blocked";
            event.banId = decision.banId;
            event.uuid = uuid.toString();
            event.name = name;
            // IP maps to "ip", NAME to "name", and every other type to "uuid".
            event.match = decision.matchType == PunishMessages.TargetType.IP ? "ip"
                    : decision.matchType == PunishMessages.TargetType.NAME ? "name" : "uuid";
            event.at = System.currentTimeMillis();
            eventQueue.offer(event, event.at);
        }

        @Override
        public void recordNameReused(PunishEvaluator.Decision decision, UUID uuid, String name) {
            PunishModel.Event event = new PunishModel.Event();
            event.type = "name_reused";
            // Reads the ban id from the decision's banRecord, which must be set for this callback.
            event.banId = decision.banRecord.id;
            event.uuid = uuid.toString();
            event.name = name;
            event.at = System.currentTimeMillis();
            eventQueue.offer(event, event.at);
        }
    }

    final class PluginWatcher implements Listener {
        private PluginWatcher() {}

        /**
         * Enable and disable both re-read the version and refresh the token, so the link service
         * reference follows the link plugin's lifecycle.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginEnable(PluginEnableEvent event) {
            if ("PickGuardLink".equals(event.getPlugin().getName())) {
                onLinkPluginChanged();
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginDisable(PluginDisableEvent event) {
            if ("PickGuardLink".equals(event.getPlugin().getName())) {
                onLinkPluginChanged();
            }
        }
    }

    final class JoinListener implements Listener {
        private JoinListener() {}

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerJoin(PlayerJoinEvent event) {
            // Nothing is recorded unless the state is enforcing and the list is non-empty. The
            // recording runs on the executor.
            if (!botState.isEnforcing()) {
                return;
            }
            Player player = event.getPlayer();
            final List<String> ips = getPlayerIpKeys(player);
            if (ips.isEmpty()) {
                return;
            }
            final String uuidText = player.getUniqueId().toString();
            final String playerName = player.getName();
            // Seen recording runs on the executor. Events are queued only when settings ask for
            // them, one event per IP key, all stamped with the same time.
            runAsync(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    seenStore.record(uuidText, playerName, ips, now);
                    PunishModel.Settings current = settings;
                    if (current != null && Boolean.TRUE.equals(current.wantSeen)) {
                        for (String ip : ips) {
                            PunishModel.Event event = new PunishModel.Event();
                            event.type = "seen";
                            event.uuid = uuidText;
                            event.name = playerName;
                            event.pk = ip;
                            event.at = now;
                            eventQueue.offer(event, now);
                        }
                    }
                }
            });
        }
    }

    final class HeartbeatCallbacks implements HeartbeatLoop.SchedulerListener {
        private HeartbeatCallbacks() {}

        @Override
        public PunishModel.SessionInfo getSession() {
            // Built fresh for each heartbeat; cacheRev lets the server tell whether this cache is
            // behind.
            PunishModel.SessionInfo session = new PunishModel.SessionInfo();
            session.pluginVersion = getDescription().getVersion();
            session.serverName = getServerName();
            session.software = Bukkit.getName();
            session.mcVersion = PickGuardPunishPlugin.getMcVersion();
            session.onlineMode = PickGuardPunishPlugin.isOnlineMode();
            session.uuidMode = getUuidMode();
            session.folia = Reflection.isFoliaServer();
            session.onlinePlayers = onlinePlayers;
            session.cacheRev = banCache.getRevision();
            session.linkVersion = linkClient.getVersion();
            session.tunnel = tunnelInfo;
            return session;
        }

        @Override
        public boolean isLinked() {
            return linkClient.isPaired();
        }

        @Override
        public void onSuccess(PunishModel.HeartbeatResponse response, LinkStatus.TransitionResult transition) {
            if (response == null) {
                return;
            }
            if (response.ipKey != null && response.ipKey.k != null) {
                try {
                    // The key arrives as Base64; anything shorter than 16 bytes is ignored, and
                    // bad Base64 is logged while the previous key stays.
                    byte[] decoded = Base64.getDecoder().decode(response.ipKey.k);
                    if (decoded.length >= 16) {
                        // A version change after a known version clears the IP history. The first
                        // key received while ipKeyVersion is still 0 does not clear it.
                        if (ipKeyVersion != 0 && response.ipKey.v != ipKeyVersion) {
                            seenStore.clear();
                        }
                        ipKey = decoded;
                        ipKeyVersion = response.ipKey.v;
                    }
                } catch (IllegalArgumentException ex) {
                    getLogger().warning("픽가드가 준 IP 키 모양이 이상해요 — IP 로 막기는 잠시 쉬어요");
                }
            }
            if (response.settings != null) {
                // Settings are replaced whole; the online-check flag and time zone change only
                // when the new settings carry them.
                settings = response.settings;
                if (response.settings.needsOnlineCheck != null) {
                    needsOnlineCheck = response.settings.needsOnlineCheck;
                }
                if (!ChatText.isBlank(response.settings.tz)) {
                    setTimeZone(response.settings.tz);
                }
            }
            // Gate state is saved after every successful heartbeat under the current token's
            // fingerprint, so a restart can restore it.
            gateStore.save(botState, GateFileStore.tokenFingerprint(linkClient.getToken()));
            if (transition == LinkStatus.TransitionResult.BOT_LEFT) {
                getLogger().warning("디스코드 서버에 픽가드 봇이 없어서 PickGuardPunish 를 모두 멈췄어요 — 경고 · 차단 명령, 차단 확인(접속 막기), 공지 · 동기화를 쉬어요 (이때는 PickGuardLink 가 모든 접속을 막아요). 봇을 다시 초대하면 저절로 다시 켜져요.");
                lastBotWarning = System.currentTimeMillis();
                String inviteUrl = botState.getInviteUrl();
                if (inviteUrl != null) {
                    getLogger().warning("봇 다시 초대하기: " + inviteUrl);
                }
            } else if (transition == LinkStatus.TransitionResult.BOT_BACK) {
                getLogger().info("디스코드 서버에 픽가드 봇이 다시 들어왔어요 — PickGuardPunish 를 다시 켰어요 (명령 · 차단 확인).");
            } else if (transition == LinkStatus.TransitionResult.CHANGED) {
                onBotStateChanged();
            }
            // On BOT_BACK or CHANGED, sync is woken if online, and if enforcing, every online
            // player is checked against the whole cache.
            if (transition == LinkStatus.TransitionResult.BOT_BACK
                    || transition == LinkStatus.TransitionResult.CHANGED) {
                if (botState.isOnline()) {
                    syncTask.wakeUp();
                }
                if (botState.isEnforcing()) {
                    announcer.kickAllMatching(banCache, new KickRecorder());
                }
            }
            // A server revision above the local one, say 42 against 40, wakes the sync loop early.
            if (response.rev != null && response.rev > banCache.getRevision()) {
                syncTask.wakeUp();
            }
        }

        @Override
        public void onFailure(ApiException ex, LinkStatus.TransitionResult transition) {
            // On REVOKED the cache, its file and the gate file are wiped, and the token is
            // re-applied from config.
            if (transition == LinkStatus.TransitionResult.REVOKED) {
                getLogger().warning("픽가드가 이 서버의 연결 토큰을 받지 않아요 — 연결이 끊긴 서버는 저장된 차단 목록을 지워요. PickGuardLink 로 다시 연결해 주세요.");
                banCache.clear();
                cacheStore.delete();
                gateStore.clear();
                linkClient.applyConfigToken();
            } else if (transition == LinkStatus.TransitionResult.CHANGED
                    && botState.getState() == LinkStatus.State.API_DOWN) {
                getLogger().warning(PunishMessages.apiDownMessage(banCache.size()) + " (" + ex.code + ")");
            }
        }
    }

    final class SyncHooks implements SyncLoop.SyncClient {
        private SyncHooks() {}

        @Override
        public boolean canSync() {
            // Sync runs only with a token and while the bot state is online.
            return linkClient.isPaired() && botState.isOnline();
        }

        @Override
        public long getLocalVersion() {
            return banCache.getRevision();
        }

        @Override
        public long getAnnouncementCursor() {
            return lastAnnouncementId;
        }

        @Override
        public void handleResponse(PunishModel.SyncResponse response) {
            applySync(response);
        }

        @Override
        public void handleFailure(ApiException ex) {
            // Sync failures are logged only in debug mode.
            if (debug) {
                getLogger().info("[debug] sync 실패: " + ex.code);
            }
        }
    }

    final class KickRecorder implements PunishBroadcaster.PunishCallback {
        private KickRecorder() {}

        @Override
        public void accept(PunishModel.BanRecord ban, UUID uuid, String name) {
            // Kicks from local bans are not reported; each kick from a server ban queues one
            // event.
            if (ban.local != null) {
                return;
            }
            PunishModel.Event event = new PunishModel.Event();
            event.type = "kicked";
            event.banId = ban.id;
            event.uuid = uuid.toString();
            event.name = name;
            event.at = System.currentTimeMillis();
            eventQueue.offer(event, event.at);
        }
    }
}
