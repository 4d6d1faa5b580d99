package com.zendeno.pickguard;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The pairing + heartbeat engine. Talks to the PickGuard backend through {@link ApiClient}, keeps the
 * latest synced server {@link Models.Settings}, gates the heartbeat on a paired/revoked flag, and
 * persists what is needed to survive a restart.
 *
 * <p>Network work runs on the background pool; the small getters here are safe to call from the
 * main thread / event listeners.
 */
public final class PickGuardService {

    /** How long the heartbeat stays fast after (re)pairing. */
    static final long FAST_WINDOW_MS = 10 * 60 * 1000L;
    /** Cap on notices delivered in a single heartbeat. */
    static final int MAX_NOTICES = 50;

    private final PickGuardPlugin plugin;
    private final ApiClient api;
    // Each schedule() returns a cancellable ScheduledFuture so restarting the heartbeat can cancel a
    // pending beat.
    private final ScheduledExecutorService exec;
    private final StateStore store;
    private final Logger log;

    private final LinkCache links = new LinkCache();
    private final Random random = new Random();
    /**
     * Bumped by every restart and stop. A pending or in-flight beat that carries an older value
     * does nothing and never reschedules, so at most one loop stays live.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private volatile Models.Settings settings;
    private volatile String guildName;

    private volatile boolean revoked;
    private volatile long lastOkAt;
    private volatile String lastError;
    private volatile long fastUntil;

    private volatile ScheduledFuture<?> hbFuture;
    private volatile boolean firstOkLogged;
    /**
     * Consecutive failed beats. It drives the backoff delay and the warning cadence, and resets to
     * 0 on success or when a fresh loop starts.
     */
    private int failures;

    PickGuardService(PickGuardPlugin plugin, ApiClient api, ScheduledExecutorService exec, StateStore store) {
        this.plugin = plugin;
        this.api = api;
        this.exec = exec;
        this.store = store;
        this.log = plugin.getLogger();
    }

    // ---------------------------------------------------------------- state ---

    /** Hot path — event listeners call this. */
    public boolean isPaired() { return !revoked && Texts.isValidToken(api.token()); }

    /** Whether any credential is saved at all (valid or merely malformed). */
    public boolean hasToken() { return !Texts.isBlank(api.token()); }

    public boolean isRevoked() { return revoked; }

    public Models.Settings settings() { return settings; }

    public String guildName() { return guildName; }

    public long lastOkAt() { return lastOkAt; }

    public String lastError() { return lastError; }

    public LinkCache links() { return links; }

    // ------------------------------------------------------------- lifecycle ---

    /** Load persisted state and, if we have a token, start the heartbeat. Call once at enable. */
    void start() {
        StateStore.Data d = store.load();
        this.settings = d.settings;
        this.guildName = d.guildName != null ? d.guildName
                : (d.settings != null ? d.settings.guildName : null);
        links.loadLinked(d.linked);

        // A token is saved but malformed — point the admin at `link`.
        if (hasToken() && !Texts.isValidToken(api.token())) {
            log.warning("config.yml 의 token 모양이 잘못됐어요 — 콘솔에서 pickguard link <코드> 로 다시 연결해 주세요.");
        }
        // A short 3 s delay gives the first beat some distance from plugin enable.
        if (isPaired()) restartHeartbeat(3000);
    }

    /** After {@code /pickguard reload}. */
    void onReload() {
        // Clearing the revoked flag lets a token edited into config.yml be tried again, because
        // isPaired() checks this flag.
        revoked = false;
        lastError = null;
        if (isPaired()) restartHeartbeat(1000);
        else stopHeartbeat();
    }

    void shutdown() {
        stopHeartbeat();
        saveState();
    }

    void saveState() {
        // Drop entries older than 30 days and cap the cache before persisting.
        long now = System.currentTimeMillis();
        // 2592000000 ms is 30 × 86,400,000 ms. At most 20000 entries are kept.
        links.prune(now, 2592000000L, 20000);
        store.save(settings, guildName, links.snapshotLinked());
    }

    void markRevoked() {
        // Idempotent, so several concurrent 401s log once and stop the loop once.
        if (revoked) return;
        revoked = true;
        lastError = "unpaired";
        stopHeartbeat();
        log.warning("픽가드에서 이 서버의 연결이 해제됐어요 (토큰 취소). 다시 연결하려면 대시보드에서 새 연결 코드를 만들고 콘솔에서 pickguard link <코드> 를 입력해 주세요.");
    }

    // ---------------------------------------------------------- heartbeat ---

    void restartHeartbeat(long delayMs) {
        // Supersede any prior loop. Bumping the generation first makes any in-flight beat drop its own
        // result; cancelling the pending future keeps a single loop scheduled.
        int gen = generation.incrementAndGet();
        ScheduledFuture<?> f = hbFuture;
        if (f != null) f.cancel(false);
        schedule(gen, delayMs, true);
    }

    void stopHeartbeat() {
        // Superseding the generation without scheduling anything means a beat that is already
        // running exits at its next generation check instead of rescheduling.
        generation.incrementAndGet();
        ScheduledFuture<?> f = hbFuture;
        if (f != null) f.cancel(false);
        hbFuture = null;
    }

    private void schedule(final int gen, long delayMs, final boolean resetFailures) {
        // A beat that finishes after stop/restart lands here with a stale generation and does not
        // re-arm the loop.
        if (gen != generation.get()) return;
        try {
            hbFuture = exec.schedule(new Runnable() {
                @Override public void run() {
                    // Only the first beat of a new loop passes true. Rescheduled beats pass false
                    // so failures keep accumulating for backoff.
                    if (resetFailures) failures = 0;
                    heartbeat(gen);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // executor shutting down — stop gracefully
        }
    }

    private void heartbeat(int gen) {
        // Also ends the loop once revoked or the token becomes malformed.
        if (gen != generation.get() || !isPaired()) return;
        long next;
        try {
            Models.HeartbeatReply r = api.post("/heartbeat", new Models.InfoRequest(collectInfo()),
                    Models.HeartbeatReply.class);
            // A null body is treated as a failed beat, so it backs off like any other failure.
            if (r == null) throw new ApiException(200, "bad_response", null);
            // Re-checked after the network call, because stop/restart may have happened while it
            // blocked.
            if (gen != generation.get()) return; // unpaired/superseded while in flight

            // Read before the reset so the "communicating again" message fires only after at least
            // one failure.
            boolean recovered = failures > 0;
            failures = 0;
            lastOkAt = System.currentTimeMillis();
            lastError = null;
            applySettings(r.settings);
            deliverNotices(r);

            // Connection-success message, with the Discord server name when known.
            if (!firstOkLogged) {
                firstOkLogged = true;
                log.info("픽가드와 연결됐어요" + (Texts.isBlank(guildName) ? "" : " — 디스코드 서버: " + Texts.clean(guildName)));
            } else if (recovered) {
                log.info("픽가드 서버와 다시 통신해요.");
            }
            // The server's nextInMs is passed along, and the fast flag stays on until
            // FAST_WINDOW_MS after pairing.
            next = Backoff.nextHeartbeatMs(r.nextInMs, System.currentTimeMillis() < fastUntil);
        } catch (ApiException e) {
            // A superseded in-flight beat must not disturb the live loop's failure count.
            if (gen != generation.get()) return;
            // Returns without rescheduling: a revoked credential ends the loop until a reload or
            // re-pair.
            if (e.isUnauthorized()) { markRevoked(); return; }
            failures++;
            lastError = e.serverMessage != null ? e.serverMessage : e.code;
            // Code + status only, on the first failure and then every 10th.
            if (failures == 1 || failures % 10 == 0) {
                // With 25 straight failures this logs at failures 1, 10 and 20 only.
                log.warning("픽가드 서버와 통신하지 못했어요 (" + e.code + (e.status > 0 ? ", HTTP " + e.status : "")
                        + ") — 잠시 뒤 다시 시도할게요.");
            }
            // The random fraction adds jitter to the failure delay.
            next = Backoff.failureDelayMs(failures, random.nextDouble());
        } catch (RuntimeException e) {
            // Unexpected faults also back off and reschedule so the loop keeps running.
            failures++;
            lastError = e.getClass().getSimpleName();
            log.log(Level.WARNING, "하트비트 중 오류", e);
            next = Backoff.failureDelayMs(failures, random.nextDouble());
        }
        // The reschedule is skipped on the unauthorized and superseded paths above.
        schedule(gen, next, false);
    }

    private void applySettings(Models.Settings s) {
        if (s == null) return;
        Models.Settings old = settings;
        settings = s;
        // A blank guild name from the server keeps the last known one.
        if (!Texts.isBlank(s.guildName)) guildName = s.guildName;
        // Disk is written only when the settings actually changed.
        if (!s.sameAs(old)) saveState();
    }

    private void deliverNotices(Models.HeartbeatReply r) {
        if (r.notices == null || r.notices.isEmpty()) return;
        Messages m = plugin.messages();
        int n = 0;
        for (Models.Notice notice : r.notices) {
            // Invalid entries are skipped before counting, so they don't use up the cap.
            if (notice == null || Texts.isBlank(notice.message) || !Texts.isUuid(notice.uuid)) continue;
            // Post-increment: entries 1 to 50 are delivered and the 51st valid one breaks.
            if (n++ >= MAX_NOTICES) break;
            // A failure on one notice is caught so the rest are still delivered and the beat still
            // counts as successful.
            try {
                Player p = Bukkit.getPlayer(UUID.fromString(Texts.normalizeUuid(notice.uuid)));
                if (p != null && p.isOnline()) {
                    p.sendMessage(m.format("notice", "message", notice.message));
                }
            } catch (RuntimeException e) {
                if (plugin.cfg().debug) log.info("[debug] 알림 전달 실패: " + e);
            }
        }
    }

    // ------------------------------------------------------- server info ---

    Models.HeartbeatInfo collectInfo() {
        Models.HeartbeatInfo i = new Models.HeartbeatInfo();
        i.pluginVersion = plugin.getDescription().getVersion();

        String name = safe(new Getter() {
            public Object get() { return org.bukkit.Bukkit.getName(); }
        }, "Bukkit");
        String ver = safe(new Getter() {
            public Object get() { return org.bukkit.Bukkit.getVersion(); }
        }, "");
        String bver = safe(new Getter() {
            public Object get() { return org.bukkit.Bukkit.getBukkitVersion(); }
        }, "");
        // Trimmed so an empty version leaves just the name.
        i.software = (name + " " + ver).trim();
        i.mcVersion = McVersion.fromServer(bver, ver);
        i.motd = Texts.stripColor(safe(new Getter() {
            public Object get() { return org.bukkit.Bukkit.getMotd(); }
        }, "")).trim();
        // Each field is guarded on its own, so one failing getter leaves only that field at its
        // default.
        try { i.onlinePlayers = org.bukkit.Bukkit.getOnlinePlayers().size(); } catch (RuntimeException e) { i.onlinePlayers = 0; }
        try { i.maxPlayers = org.bukkit.Bukkit.getMaxPlayers(); } catch (RuntimeException e) { i.maxPlayers = 0; }
        try { i.port = org.bukkit.Bukkit.getPort(); } catch (RuntimeException e) { i.port = 0; }
        try { i.onlineMode = org.bukkit.Bukkit.getOnlineMode(); } catch (RuntimeException e) { i.onlineMode = false; }

        // Optional server name: config override first, else `getServerName()` via reflection where
        // the server provides it.
        String sn = plugin.cfg().serverName;
        i.serverName = !Texts.isBlank(sn) ? sn : reflectServerName();
        return i;
    }

    private interface Getter { Object get(); }

    private static String safe(Getter g, String def) {
        try { Object o = g.get(); return o == null ? def : o.toString(); } catch (RuntimeException e) { return def; }
    }

    private static String reflectServerName() {
        try {
            // Catching Throwable covers a missing method and reflective access errors alike.
            Method mt = org.bukkit.Bukkit.getServer().getClass().getMethod("getServerName");
            Object o = mt.invoke(org.bukkit.Bukkit.getServer());
            String s = o == null ? null : o.toString().trim();
            // The literal "Unknown Server" means no name is set — send null instead.
            if (s == null || s.isEmpty() || "Unknown Server".equalsIgnoreCase(s)) return null;
            return s;
        } catch (Throwable ignored) {
            return null; // no getServerName() on this server
        }
    }

    // ----------------------------------------------------- pairing / api calls ---

    /**
     * Result of a successful pair. {@code saveError} is non-null when the issued token could NOT be
     * written to {@code config.yml} — the holder is paired only in memory, so after a restart the
     * token is lost and the user must re-link.
     */
    public static final class PairOutcome {
        public final String guildName;
        public final String saveError;
        PairOutcome(String guildName, String saveError) { this.guildName = guildName; this.saveError = saveError; }
    }

    /** Pair using a connect code. Runs off the pool (may block). Throws {@link ApiException} on failure. */
    PairOutcome pair(String code) throws ApiException {
        // Sent without auth (false); the connect code is the credential. Connect timeout is 5 s,
        // read timeout 7 s.
        Models.PairReply r = api.request("POST", "/pair",
                new Models.PairRequest(code, collectInfo()), Models.PairReply.class, false, ApiClient.CONNECT_MS, ApiClient.READ_MS);
        // Validated before touching any state, so a bad reply leaves the current pairing intact.
        if (r == null || !Texts.isValidToken(r.token)) throw new ApiException(200, "bad_response", null);

        // Invalidate the live heartbeat FIRST (supersede the generation) so an in-flight beat that
        // authenticated with an old token can't mark this new session revoked. Then install the new
        // credential.
        stopHeartbeat();
        api.setToken(r.token);
        revoked = false;
        lastError = null;
        firstOkLogged = false;
        guildName = r.guildName;
        settings = null;
        // Settings and the link cache belong to the previous guild and are dropped.
        links.clearAll(); // fresh per-account state for the new guild
        // Heartbeat faster for a while after pairing.
        fastUntil = System.currentTimeMillis() + FAST_WINDOW_MS;

        // A failed config write does not undo the pairing; the token lives in memory and saveError
        // reports it.
        String saveError = null;
        try {
            PluginConfig.saveToken(plugin, r.token);
        } catch (IOException e) {
            saveError = e.getClass().getSimpleName() + ": " + e.getMessage();
            log.warning("config.yml 에 token 을 저장하지 못했어요 (" + saveError + ")");
        }
        // This persists the fresh state: new guild name, null settings and an empty link cache.
        saveState();
        log.info("픽가드 디스코드 서버" + (Texts.isBlank(r.guildName) ? "" : " '" + Texts.clean(r.guildName) + "'")
                + " 와 연결했어요.");
        restartHeartbeat(1000);
        return new PairOutcome(r.guildName, saveError);
    }

    /** Disconnect locally and tell the backend (best-effort). Returns the /unpair failure, if any. */
    ApiException unpair() {
        ApiException failed = null;
        try {
            // Must run before the token is cleared, since it authenticates with it. A 401 means
            // the backend already forgot us and is not reported.
            api.post("/unpair", new Models.EmptyRequest(), Models.OkReply.class);
        } catch (ApiException e) {
            if (!e.isUnauthorized()) failed = e;
        }
        // Local teardown runs whatever the backend answered.
        stopHeartbeat();
        api.setToken("");
        revoked = false;
        settings = null;
        guildName = null;
        lastError = null;
        links.clearAll();
        try {
            PluginConfig.saveToken(plugin, "");
        } catch (IOException e) {
            log.warning("config.yml 에서 token 을 지우지 못했어요 (" + e.getMessage() + ") — 직접 token: \"\" 로 바꿔 주세요.");
        }
        // Deleted so the next start loads no leftover settings or links.
        store.delete();
        log.info("픽가드 연결을 끊었어요.");
        return failed;
    }

    // ----------------------------------------------------------- api helpers ---

    private <T> T authed(String method, String path, Object body, Class<T> type, int connectMs, int readMs)
            throws ApiException {
        try {
            return api.request(method, path, body, type, true, connectMs, readMs);
        } catch (ApiException e) {
            // A 401 with no token at all is not treated as revocation.
            if (e.isUnauthorized() && hasToken()) markRevoked();
            throw e;
        }
    }

    Models.CodeReply requestCode(Models.PlayerInfo p) throws ApiException {
        Models.CodeReply r = authed("POST", "/code", new Models.PlayerRequest(p),
                Models.CodeReply.class, ApiClient.CONNECT_MS, ApiClient.READ_MS);
        if (r == null) throw new ApiException(200, "bad_response", null);
        // Track the backend-decided link state.
        links.setLinked(p.uuid, r.linked != null, System.currentTimeMillis());
        if (!Texts.isBlank(r.guildName)) guildName = r.guildName;
        return r;
    }

    // Fire-and-forget: records the join (incl. IP + timestamps) with the backend.
    void reportJoin(Models.PlayerInfo p) {
        try {
            Models.JoinReply r = authed("POST", "/join", new Models.PlayerRequest(p),
                    Models.JoinReply.class, ApiClient.CONNECT_MS, ApiClient.READ_MS);
            // A null reply records the player as not linked.
            links.setLinked(p.uuid, r != null && r.linked != null, System.currentTimeMillis());
        } catch (ApiException e) {
            if (plugin.cfg().debug) log.info("[debug] 접속 기록 실패: " + e.getMessage());
        }
    }

    Models.PreloginReply prelogin(Models.PlayerInfo p) throws ApiException {
        return authed("POST", "/prelogin", new Models.PlayerRequest(p),
                Models.PreloginReply.class, 3000, 4000);
    }

    /**
     * Lookup by player name or UUID. Returns {@code null} when the backend has no record (HTTP 404
     * or a reply without a UUID).
     */
    Models.LookupView lookup(String query) throws ApiException {
        String uuid = Texts.normalizeUuid(query);
        // A UUID-shaped query is sent as uuid=, anything else as name=; both are URL-encoded.
        String q = uuid != null ? "uuid=" + ApiClient.enc(uuid) : "name=" + ApiClient.enc(query);
        try {
            Models.LookupView v = authed("GET", "/lookup?" + q, null, Models.LookupView.class, ApiClient.CONNECT_MS, ApiClient.READ_MS);
            return (v == null || Texts.isBlank(v.uuid)) ? null : v;
        } catch (ApiException e) {
            if (e.isNotFound()) return null;
            throw e;
        }
    }

    // ------------------------------------------------------------- snapshots ---

    /** Snapshot a player's identity fields on the main thread for safe async use. */
    static Models.PlayerInfo playerInfo(Player p) {
        Models.PlayerInfo i = new Models.PlayerInfo();
        i.uuid = p.getUniqueId().toString();
        i.name = p.getName();
        try {
            InetSocketAddress addr = p.getAddress();
            i.ip = (addr == null || addr.getAddress() == null) ? null : Texts.cleanIp(addr.getAddress().getHostAddress());
        } catch (RuntimeException e) { i.ip = null; }
        try {
            long fp = p.getFirstPlayed();
            // Non-positive values mean unknown and are sent as null.
            i.firstPlayed = fp > 0 ? fp : null;
            long lp = p.getLastPlayed();
            i.lastPlayed = lp > 0 ? lp : null;
        } catch (RuntimeException ignored) { }
        return i;
    }

    void async(Runnable r) { plugin.async(r); }
}
