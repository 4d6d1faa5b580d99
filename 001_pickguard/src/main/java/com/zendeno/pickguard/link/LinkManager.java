/*
 * Keeps this server paired with the remote service and acts on what the service sends back. A
 * self-rescheduling heartbeat on the scheduler posts server info, applies the returned settings,
 * address-check window and player notices, and then picks its next delay. Each scheduled beat
 * carries the value of a generation counter, and scheduleHeartbeat and cancelHeartbeat bump it, so
 * any beat from an older chain stops on its next check. pair() swaps in a new token and drops the
 * old cached state before restarting the loop, and unpair() clears the token and the cache. A 401
 * on the heartbeat, or on a checked request while a token is set, calls markUnpaired, which halts
 * the loop until start() or pair() runs.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.Backoff;
import com.zendeno.pickguard.PickGuardPlugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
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

/**
 * 픽가드 서버와의 연결(페어링) 상태를 관리한다.
 *
 * <p>토큰을 보관하고, 주기적인 heartbeat 로 서버 설정·주소 확인·알림을 받아 적용하며,
 * 플레이어 접속·인증·조회 요청을 보낸다. 토큰이 거부(401)되면 연결을 해제 상태로 바꾼다.</p>
 */
public final class LinkManager {

    /**
     * {@link LinkManager#pair(String)} 호출 결과.
     */
    public static final class PairResult {
        /** 페어링 응답의 디스코드 서버 이름(없으면 <code>null</code>). */
        public final String guildName;
        /** config.yml 에 토큰을 저장하지 못했을 때의 오류 설명. 저장 성공 시 <code>null</code>. */
        public final String error;

        /**
         * Only pair() builds this, after the service has accepted the code, so a non-null error
         * means pairing took effect in memory but the token was not written to config.yml.
         */
        PairResult(String guildName, String error) {
            this.guildName = guildName;
            this.error = error;
        }
    }

    /**
     * Lets buildServerInfo hand each Bukkit getter to valueOrDefault, so an exception or linkage
     * error thrown by the call itself is caught, not just a null result.
     */
    interface ValueSupplier {
        Object get();
    }

    private final PickGuardPlugin plugin;
    private final ApiClient apiClient;
    private final ScheduledExecutorService scheduler;
    private final CacheStore linkStorage;
    private final Logger logger;

    private final JoinTracker joinTracker = new JoinTracker();
    /**
     * Supplies the random fraction that Backoff.failureDelayMs receives after each failed
     * heartbeat.
     */
    private final Random random = new Random();
    /**
     * Every scheduleHeartbeat and cancelHeartbeat increments this. A beat compares it with the
     * value captured when its chain was scheduled and stops once they differ.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final MaxPlayersWindow maxPlayersWindow = new MaxPlayersWindow();

    // Live state — written by the async scheduler thread, read elsewhere.
    private volatile LinkModels.Settings settings;
    private volatile String guildName;
    private volatile boolean unpaired;
    private volatile long lastHeartbeatMs;
    private volatile String lastError;
    /**
     * Epoch milliseconds until which Backoff.nextHeartbeatMs is told to use its fast mode. It
     * starts at 0, which is never in the future, so fast mode begins only once pair() sets it.
     */
    private volatile long fastHeartbeatUntil;
    /**
     * Future of the most recently scheduled beat. It is cancelled without interrupting, so a beat
     * that is already running is stopped by the generation check instead.
     */
    private volatile ScheduledFuture<?> pendingHeartbeat;
    // Announce the connection once; repeated successful heartbeats stay quiet.
    private volatile boolean connectedNotified;
    /**
     * Counts consecutive failed heartbeats and drives both the backoff delay and the warning
     * throttle. It is reset by a successful beat or by the first beat of a scheduleHeartbeat
     * chain.
     */
    private int failureCount;
    private volatile Runnable statusListener;
    private final BotAbsentManager botAbsent;

    public LinkManager(PickGuardPlugin plugin, ApiClient apiClient,
            ScheduledExecutorService scheduler, CacheStore linkStorage) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.scheduler = scheduler;
        this.linkStorage = linkStorage;
        this.logger = plugin.getLogger();
        this.botAbsent = new BotAbsentManager(plugin);
    }

    // ---- State -------------------------------------------------------------

    /** 유효한 모양의 토큰이 있고 아직 해제(unpaired)되지 않았으면 true. */
    public boolean isActive() {
        // Needs a well-formed token, not just a non-blank one, so a malformed token in config.yml
        // keeps the loop stopped while hasToken still returns true.
        return !unpaired && TextUtils.isValidToken(apiClient.getToken());
    }

    /** 토큰이 비어 있지 않으면 true(모양이 잘못됐을 수도 있음). */
    public boolean hasToken() {
        return !TextUtils.isBlank(apiClient.getToken());
    }

    public boolean isUnpaired() {
        return unpaired;
    }

    public LinkModels.Settings getSettings() {
        return settings;
    }

    public String getGuildName() {
        return guildName;
    }

    public long getLastHeartbeatMs() {
        return lastHeartbeatMs;
    }

    public String getLastError() {
        return lastError;
    }

    public JoinTracker getJoinTracker() {
        return joinTracker;
    }

    public MaxPlayersWindow getMaxPlayersWindow() {
        return maxPlayersWindow;
    }

    BotAbsentManager getBotAbsent() {
        return botAbsent;
    }

    /** 연결이 활성이고 봇 부재 관리자도 활성 상태(봇 부재 — 인증 대기 · 디스코드 연동을 쉼)이면 true. */
    boolean isBotAbsent() {
        return isActive() && botAbsent.getState().isActive();
    }

    // ---- Lifecycle ----------------------------------------------------------

    /** 영속 캐시에서 상태를 불러오고, 연결돼 있으면 heartbeat 를 예약한다. */
    public void load() {
        CacheStore.CacheData data = linkStorage.load();
        settings = data.settings;
        // A cached top-level guild name wins, then the name inside the cached settings, else null.
        guildName = data.guildName != null ? data.guildName
                : (data.settings != null ? data.settings.guildName : null);
        joinTracker.restore(data.linked);

        // A token that is present but malformed makes isActive false, so no heartbeat is scheduled
        // below. The warning tells the admin how to re-pair.
        if (hasToken() && !TextUtils.isValidToken(apiClient.getToken())) {
            logger.warning("config.yml 의 token 모양이 잘못됐어요 — 콘솔에서 pickguard link <코드> 로 다시 연결해 주세요.");
        }
        botAbsent.restore(apiClient.getToken(), isActive());
        if (isActive()) {
            // The first beat after loading comes 3000 ms later. start() and pair() use 1000 ms.
            scheduleHeartbeat(3000L);
        }
    }

    /** 해제 상태를 풀고 현재 토큰으로 heartbeat 를 다시 시작한다(토큰이 없으면 멈춘다). */
    public void start() {
        // Clearing unpaired first makes the isActive check below depend only on the current
        // token's shape.
        unpaired = false;
        lastError = null;
        botAbsent.onTokenChanged(apiClient.getToken());
        if (isActive()) {
            scheduleHeartbeat(1000L);
        } else {
            // Cancelling here ends any chain still running under an old token and also ends an
            // active address-check window.
            cancelHeartbeat();
        }
        notifyStatusListener();
    }

    /**
     * 연결 상태가 바뀔 때 호출할 리스너를 설정한다.
     *
     * @param listener 상태 변경 리스너(null 이면 해제)
     */
    public void setStatusListener(Runnable listener) {
        this.statusListener = listener;
    }

    /** 상태 변경을 알린다. 리스너의 오류는 기록만 한다. */
    private void notifyStatusListener() {
        // The volatile field is read once, so a concurrent setStatusListener(null) cannot null it
        // between the check and the run.
        Runnable listener = statusListener;
        if (listener == null) {
            return;
        }
        try {
            listener.run();
        } catch (RuntimeException e) {
            // A failing listener is only logged, so the heartbeat thread, pair() and unpair()
            // carry on after notifying.
            logger.log(Level.WARNING, "연결 상태 알림 중 오류", e);
        }
    }

    /** 예약된 heartbeat 를 취소하고 상태를 저장한다. */
    public void reset() {
        cancelHeartbeat();
        save();
    }

    // ---- Persistence ----------------------------------------------------

    /** 30일 지난 접속 기록을 정리하고 설정, 서버 이름, 접속 기록을 저장한다. */
    void save() {
        // 2,592,000,000 ms is 30 × 86,400,000 ms, so join records older than 30 days before now
        // are pruned before the snapshot is written.
        joinTracker.prune(System.currentTimeMillis(), 2592000000L, 20000);
        linkStorage.save(settings, guildName, joinTracker.snapshot());
    }

    // ---- Control loop -----------------------------------------------------

    /** 서버가 토큰을 거부했을 때 연결을 해제 상태로 바꾼다. */
    void markUnpaired() {
        // Repeated 401s are idempotent: the state change, the warning and the listener call happen
        // once until start() or pair() clears the flag.
        if (unpaired) {
            return;
        }
        unpaired = true;
        lastError = "unpaired";
        // Bumps the generation, so a beat in progress discards its result. With unpaired set,
        // isActive stays false even for beats scheduled later.
        cancelHeartbeat();
        botAbsent.clearBlock();
        logger.warning("픽가드에서 이 서버의 연결이 해제됐어요 (토큰 취소). 다시 연결하려면 대시보드에서 새 연결 코드를 만들고 콘솔에서 pickguard link <코드> 를 입력해 주세요.");
        notifyStatusListener();
    }

    /** 이전 예약을 취소하고 지정한 지연 뒤 heartbeat 를 보낸다(실패 횟수는 초기화). */
    void scheduleHeartbeat(long delayMs) {
        // The increment comes before scheduling, so a beat from the previous chain that is
        // mid-request sees a mismatch after its request and stops without rescheduling.
        int current = generation.incrementAndGet();
        ScheduledFuture<?> pending = pendingHeartbeat;
        if (pending != null) {
            pending.cancel(false);
        }
        // Passing true makes the first beat of the new chain start from zero failures, so an
        // explicit reschedule does not inherit a long backoff.
        scheduleBeat(current, delayMs, true);
    }

    /** heartbeat 루프를 멈추고 진행 중인 주소 확인 창도 끝낸다. */
    void cancelHeartbeat() {
        // Incrementing invalidates even a beat whose future has already started running, which
        // cancel(false) cannot stop.
        generation.incrementAndGet();
        ScheduledFuture<?> pending = pendingHeartbeat;
        if (pending != null) {
            pending.cancel(false);
        }
        pendingHeartbeat = null;
        // stop returns STOPPED only when a window was still unexpired, so the message appears only
        // when the shown cap is actually being removed.
        if (maxPlayersWindow.stop(System.currentTimeMillis()) == MaxPlayersWindow.WindowState.STOPPED) {
            logger.info("주소 확인을 멈추고 서버 목록의 최대 인원을 원래대로 돌렸어요.");
        }
    }

    private void scheduleBeat(final int generationAtSchedule, long delayMs,
            final boolean resetFailures) {
        // A beat that finishes after a newer schedule or a cancel drops out here instead of
        // scheduling a follow-up, which ends the old chain.
        if (generationAtSchedule != generation.get()) {
            return;
        }
        try {
            // Rewritten at each step, so pendingHeartbeat always points at the next beat of the
            // current chain.
            pendingHeartbeat = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (resetFailures) {
                        failureCount = 0;
                    }
                    sendHeartbeat(generationAtSchedule);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Scheduler has shut down.
        }
    }

    private void sendHeartbeat(int generationAtSchedule) {
        // Skipped without rescheduling when superseded or no longer active (unpaired or token
        // cleared), which ends this chain.
        if (generationAtSchedule != generation.get() || !isActive()) {
            return;
        }
        long next;
        try {
            LinkModels.HeartbeatResponse result = apiClient.post("/heartbeat",
                    new LinkModels.HeartbeatRequest(buildServerInfo()),
                    LinkModels.HeartbeatResponse.class);
            // A missing body is turned into an ApiException so it takes the same
            // failure-and-backoff path as other errors.
            if (result == null) {
                throw new ApiException(200, "bad_response", null);
            }
            // Checked again after the network call: if a reschedule or cancel happened during the
            // request, the response is dropped and the newer chain sends its own.
            if (generationAtSchedule != generation.get()) {
                return;
            }
            // Captured before the reset so the "talking again" message is logged once after a run
            // of failures.
            boolean recovered = failureCount > 0;
            failureCount = 0;
            lastHeartbeatMs = System.currentTimeMillis();
            lastError = null;
            botAbsent.applyHeartbeat(result, apiClient.getToken());
            applySettings(result.settings);
            applyCapWindow(result.challenge);
            sendNotices(result);

            // False at startup and after pair(), so the connected message appears once per pairing
            // and later successes stay quiet.
            if (!connectedNotified) {
                connectedNotified = true;
                logger.info("픽가드와 연결됐어요"
                        + (TextUtils.isBlank(guildName) ? ""
                                : " — 디스코드 서버: " + TextUtils.sanitizeText(guildName)));
            } else if (recovered) {
                logger.info("픽가드 서버와 다시 통신해요.");
            }

            long now = System.currentTimeMillis();
            // Backoff picks a delay from the service's nextInMs, in fast mode within 10 minutes of
            // pairing. limitDelay then caps it while a window is active. For example, 60000 ms
            // with an active window becomes min(60000, 3000) = 3000 ms.
            next = MaxPlayersWindow.limitDelay(
                    Backoff.nextHeartbeatMs(result.nextInMs, now < fastHeartbeatUntil),
                    maxPlayersWindow.isActive(now));
        } catch (ApiException e) {
            // A stale beat ends here on failure too, so it neither counts the failure nor
            // reschedules.
            if (generationAtSchedule != generation.get()) {
                return;
            }
            if (e.isUnauthorized()) {
                // No reschedule follows: the loop stays stopped until start() or pair().
                markUnpaired();
                return;
            }
            failureCount++;
            lastError = e.detail != null ? e.detail : e.errorCode;
            // Warns on the 1st, 10th, 20th and later multiples of 10. lastError is updated on
            // every failure.
            if (failureCount == 1 || failureCount % 10 == 0) {
                logger.warning("픽가드 서버와 통신하지 못했어요 ("
                        + e.errorCode + (e.status > 0 ? ", HTTP " + e.status : "")
                        + ") — 잠시 뒤 다시 시도할게요.");
            }
            next = Backoff.failureDelayMs(failureCount, random.nextDouble());
        } catch (RuntimeException e) {
            failureCount++;
            lastError = e.getClass().getSimpleName();
            logger.log(Level.WARNING, "하트비트 중 오류", e);
            next = Backoff.failureDelayMs(failureCount, random.nextDouble());
        } catch (LinkageError e) {
            failureCount++;
            lastError = e.getClass().getSimpleName();
            logger.log(Level.WARNING, "하트비트 중 오류 (이 서버 버전에서 지원하지 않는 기능)", e);
            next = Backoff.failureDelayMs(failureCount, random.nextDouble());
        }
        // Passing false lets failureCount keep growing across a run of failures, so the backoff
        // lengthens.
        scheduleBeat(generationAtSchedule, next, false);
    }

    /** 새 설정을 적용하고 바뀌었으면 저장한 뒤 관련 기능에 알린다. */
    private void applySettings(LinkModels.Settings incoming) {
        // A response without settings keeps the current ones unchanged.
        if (incoming == null) {
            return;
        }
        LinkModels.Settings previous = settings;
        settings = incoming;
        // A blank name in the new settings keeps the previously known guild name.
        if (!TextUtils.isBlank(incoming.guildName)) {
            guildName = incoming.guildName;
        }
        // Only a real change is persisted. The two listeners below are still told on every
        // successful heartbeat, with the previous value, which may be null.
        if (!incoming.sameAs(previous)) {
            save();
        }

        FreezeManager freeze = plugin.getAuthWaitMode();
        if (freeze != null) {
            // Each listener is wrapped separately, so a failure in one neither skips the other nor
            // breaks the heartbeat.
            try {
                freeze.onSettingsChanged(previous, incoming);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "인증 대기 모드 설정 반영 중 오류", e);
            }
        }

        DiscordBridge relay = plugin.getDiscordBridge();
        if (relay != null) {
            try {
                relay.onSettingsChanged(incoming);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "디스코드 연동 설정 반영 중 오류", e);
            }
        }
    }

    /** 주소 확인 창을 적용한다. */
    private void applyCapWindow(LinkModels.Challenge challenge) {
        long now = System.currentTimeMillis();
        // A missing challenge ends the window. start() validates its input and stops the window
        // itself when the values are unusable.
        MaxPlayersWindow.WindowState windowState = challenge == null
                ? maxPlayersWindow.stop(now)
                : maxPlayersWindow.start(challenge.getMaxPlayers(), challenge.getUntilMs(), now);
        if (windowState == MaxPlayersWindow.WindowState.STARTED) {
            logger.info("픽가드 대시보드에서 주소 확인을 시작했어요 — 잠깐 동안 서버 목록의 최대 인원이 "
                    + maxPlayersWindow.getActiveCap(now) + " 으로 보여요.");
        } else if (windowState == MaxPlayersWindow.WindowState.STOPPED) {
            logger.info("주소 확인이 끝나서 서버 목록의 최대 인원을 원래대로 돌렸어요.");
        } else if (challenge != null && !maxPlayersWindow.isActive(now)) {
            if (plugin.getSettings().debug) {
                logger.info("[debug] 주소 확인 요청을 읽지 못했어요 (maxPlayers=" + challenge.maxPlayers
                        + ", untilMs=" + challenge.untilMs + ")");
            }
        }
    }

    /** heartbeat 응답의 알림을 온라인 플레이어에게 전달한다(최대 50개). */
    private void sendNotices(LinkModels.HeartbeatResponse result) {
        if (result.notices == null || result.notices.isEmpty()) {
            return;
        }
        Messages labels = plugin.getMessages();
        int delivered = 0;
        FreezeManager freeze = plugin.getAuthWaitMode();
        for (LinkModels.Notice notice : result.notices) {
            // Null entries and entries with an invalid UUID are skipped before counting, so they
            // do not use up the limit.
            if (notice == null || !TextUtils.isUuid(notice.uuid)) {
                continue;
            }
            // The count rises for each valid notice, including ones the freeze manager consumes or
            // that have blank messages. With 60 valid notices, the first 50 are handled and the
            // loop breaks on the 51st.
            if (delivered++ >= 50) {
                break;
            }
            // The freeze manager sees each notice first. A true result means it handled the notice
            // and no chat message is sent.
            if (freeze != null && freeze.onLinkResult(notice.uuid, notice.kind)) {
                continue;
            }
            if (TextUtils.isBlank(notice.message)) {
                continue;
            }
            try {
                UUID target = UUID.fromString(TextUtils.formatUuid(notice.uuid));
                org.bukkit.entity.Player player = Bukkit.getPlayer(target);
                if (player != null && player.isOnline()) {
                    player.sendMessage(
                            labels.formatKey("notice", "message", notice.message));
                }
            } catch (RuntimeException e) {
                // A failure for one notice is swallowed, so the remaining notices are still
                // delivered.
                if (plugin.getSettings().debug) {
                    logger.info("[debug] 알림 전달 실패: " + e);
                }
            }
        }
    }

    // ---- Server info and pairing --------------------------------------------

    /** heartbeat 와 페어링 요청에 보낼 서버 정보를 만든다. */
    LinkModels.ServerInfo buildServerInfo() {
        LinkModels.ServerInfo info = new LinkModels.ServerInfo();
        info.pluginVersion = plugin.getDescription().getVersion();
        // Every Bukkit getter goes through valueOrDefault, so a getter that throws or is missing
        // on this server yields the default.
        String name = valueOrDefault(new ValueSupplier() {
            @Override
            public Object get() {
                return Bukkit.getName();
            }
        }, "Bukkit");
        String serverVersion = valueOrDefault(new ValueSupplier() {
            @Override
            public Object get() {
                return Bukkit.getVersion();
            }
        }, "");
        String bukkitVersion = valueOrDefault(new ValueSupplier() {
            @Override
            public Object get() {
                return Bukkit.getBukkitVersion();
            }
        }, "");
        // A blank version leaves just the name after trim, for example "Bukkit".
        info.software = (name + " " + serverVersion).trim();
        info.mcVersion = GameVersion.displayVersion(bukkitVersion, serverVersion);
        info.motd = TextUtils.stripColorCodes(
                valueOrDefault(new ValueSupplier() {
                    @Override
                    public Object get() {
                        return Bukkit.getMotd();
                    }
                }, "")).trim();
        // Counts, port and online mode fall back to 0 or false if the server call throws.
        try {
            info.onlinePlayers = Bukkit.getOnlinePlayers().size();
        } catch (RuntimeException e) {
            info.onlinePlayers = 0;
        }
        try {
            info.maxPlayers = Bukkit.getMaxPlayers();
        } catch (RuntimeException e) {
            info.maxPlayers = 0;
        }
        try {
            info.port = Bukkit.getPort();
        } catch (RuntimeException e) {
            info.port = 0;
        }
        try {
            info.onlineMode = Bukkit.getOnlineMode();
        } catch (RuntimeException e) {
            info.onlineMode = false;
        }
        String configured = plugin.getSettings().serverName;
        // A configured serverName wins. Otherwise the reflective lookup is used, which can yield
        // null.
        info.serverName = !TextUtils.isBlank(configured) ? configured : fetchServerName();
        // 주소 확인 중이면 현재 표시 중인 최대 인원 값을 함께 보낸다.
        info.challenge = maxPlayersWindow.getActiveCapOrNull(System.currentTimeMillis());
        info.remoteCommands = plugin.getSettings().allowRemoteCommands;
        return info;
    }

    /** 값을 읽다 실패하거나 값이 null 이면 기본값을 돌려준다. */
    private static String valueOrDefault(ValueSupplier value, String defaultValue) {
        try {
            Object result = value.get();
            return result == null ? defaultValue : result.toString();
        } catch (RuntimeException e) {
            return defaultValue;
        } catch (LinkageError e) {
            return defaultValue;
        }
    }

    /** 서버 구현이 getServerName 을 제공하면 그 이름을, 없거나 "Unknown Server" 이면 null 을 돌려준다. */
    private static String fetchServerName() {
        try {
            Object server = Bukkit.getServer();
            // Looked up by reflection at run time, so a server class without the method just lands
            // in the Throwable catch and yields null.
            Object result = server.getClass().getMethod("getServerName").invoke(server);
            String name = result == null ? null : result.toString().trim();
            if (name == null || name.isEmpty() || "Unknown Server".equalsIgnoreCase(name)) {
                return null;
            }
            return name;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 연결 코드로 페어링하고, 받은 토큰을 적용·저장한 뒤 heartbeat 를 시작한다. */
    PairResult pair(String code) throws ApiException {
        // Passes false where requestChecked passes true. Because requestChecked is bypassed, a 401
        // here goes to the caller without marking the link unpaired.
        LinkModels.GuildToken result = apiClient.request("POST", "/pair",
                new LinkModels.PairRequest(code, buildServerInfo()),
                LinkModels.GuildToken.class, false,
                5000, 7000);
        // Validated before touching any state, so a bad reply leaves the current pairing and token
        // as they were.
        if (result == null || !TextUtils.isValidToken(result.token)) {
            throw new ApiException(200, "bad_response", null);
        }
        // The old chain is stopped before the token changes, so no beat from it runs with the new
        // token.
        cancelHeartbeat();
        apiClient.setToken(result.token);
        unpaired = false;
        lastError = null;
        connectedNotified = false;
        guildName = result.guildName;
        // Settings and join records from the previous pairing are dropped. The next heartbeat
        // refills the settings.
        settings = null;
        joinTracker.clearAll();
        botAbsent.clearBlock();
        // 600000 ms = 10 minutes after pairing, during which Backoff.nextHeartbeatMs gets true.
        fastHeartbeatUntil = System.currentTimeMillis() + 600000L;
        String tokenSaveError = null;
        try {
            // A save failure does not undo the pairing. The token stays set in memory and the
            // error is returned in PairResult.
            PickGuardConfig.saveToken(plugin, result.token);
        } catch (IOException e) {
            tokenSaveError = e.getClass().getSimpleName() + ": " + e.getMessage();
            logger.warning("config.yml 에 token 을 저장하지 못했어요 (" + tokenSaveError
                    + ")");
        }
        // Persists the cleared settings and join records along with the new guild name.
        save();
        DiscordBridge relay = plugin.getDiscordBridge();
        if (relay != null) {
            relay.reconnect();
        }
        logger.info("픽가드 디스코드 서버"
                + (TextUtils.isBlank(result.guildName) ? ""
                        : " '" + TextUtils.sanitizeText(result.guildName) + "'")
                + " 와 연결했어요.");
        scheduleHeartbeat(1000L);
        notifyStatusListener();
        return new PairResult(result.guildName, tokenSaveError);
    }

    /** 서버에 연결 해제를 알리고 로컬 토큰과 캐시를 지운다. 401 이외의 해제 요청 오류를 돌려준다. */
    ApiException unpair() {
        // The local unpairing goes ahead even if the request fails. A 401 is not reported because
        // the service already rejects the token.
        ApiException failure = null;
        try {
            apiClient.post("/unpair", new LinkModels.EmptyBody(),
                    LinkModels.OkResponse.class);
        } catch (ApiException e) {
            if (!e.isUnauthorized()) {
                failure = e;
            }
        }
        cancelHeartbeat();
        apiClient.setToken("");
        // With the token now empty, isActive is false whatever this flag holds, so no heartbeat
        // can start until a new pair().
        unpaired = false;
        settings = null;
        guildName = null;
        lastError = null;
        joinTracker.clearAll();
        botAbsent.clearBlock();
        try {
            PickGuardConfig.saveToken(plugin, "");
        } catch (IOException e) {
            logger.warning("config.yml 에서 token 을 지우지 못했어요 ("
                    + e.getMessage() + ") — 직접 token: \"\" 로 바꿔 주세요.");
        }
        // Deletes the cache file instead of saving empty state, so load() restores nothing from
        // this pairing.
        linkStorage.delete();
        DiscordBridge relay = plugin.getDiscordBridge();
        if (relay != null) {
            relay.reconnect();
        }
        logger.info("픽가드 연결을 끊었어요.");
        notifyStatusListener();
        return failure;
    }

    /** 토큰으로 요청을 보내고, 401 이면 연결을 해제 상태로 바꾼다. */
    private <T> T requestChecked(String method, String path, Object body, Class<T> type,
            int connectTimeoutMs, int readTimeoutMs) throws ApiException {
        try {
            return apiClient.request(method, path, body, type, true,
                    connectTimeoutMs, readTimeoutMs);
        } catch (ApiException e) {
            // The hasToken guard keeps a 401 received with no token configured from flipping the
            // state to unpaired.
            if (e.isUnauthorized() && hasToken()) {
                markUnpaired();
            }
            // Always rethrown. The caller still sees the error after the state change.
            throw e;
        }
    }

    /** 플레이어가 입력한 값을 서버에 보내 확인하고, 성공하면 접속 기록에 반영한다. */
    LinkModels.RedeemResult redeem(LinkModels.PlayerRecord info, String identifier)
            throws ApiException {
        LinkModels.RedeemResult result = requestChecked("POST", "/redeem",
                new LinkModels.PlayerCodeRequest(info.uuid, info.name,
                        identifier, info.ip),
                LinkModels.RedeemResult.class,
                5000, 7000);
        if (result == null) {
            throw new ApiException(200, "bad_response", null);
        }
        // Only an ok result marks the player as linked. Other results leave the join record
        // untouched.
        if (result.ok) {
            joinTracker.setLinked(info.uuid, true, System.currentTimeMillis());
        }
        return result;
    }

    String getDiscordInvite() {
        LinkModels.Settings current = settings;
        return current == null ? null : IssuedCode.normalizeInvite(current.discordInvite);
    }

    // ---- Join handling ------------------------------------------------------

    /** 접속을 기록한다. 실패는 디버그 모드에서만 남긴다. */
    void recordJoin(LinkModels.PlayerRecord info) {
        try {
            join(info);
        } catch (ApiException e) {
            if (plugin.getSettings().debug) {
                logger.info("[debug] 접속 기록 실패: " + e.getMessage());
            }
        }
    }

    /** 접속을 서버에 알린다. 추방 응답이면 플레이어를 내보내고, 아니면 연결 여부를 기록한다. */
    LinkModels.JoinResult join(LinkModels.PlayerRecord info) throws ApiException {
        LinkModels.JoinResult result = requestChecked("POST", "/join",
                new LinkModels.PlayerStatus(info), LinkModels.JoinResult.class,
                5000, 7000);
        // After a kick, a heartbeat is pulled forward to 500 ms if the bot-absent state is no longer
        // active.
        if (result != null && result.isKick()) {
            // A kick result returns before the join tracker is updated, so kicked players get no
            // linked flag from this call.
            botAbsent.kickByUuid(info.uuid, result.message);
            if (!botAbsent.getState().isActive()) {
                scheduleHeartbeat(500L);
            }
            return result;
        }
        // A null result is recorded as not linked, as is a result whose linked field is null.
        joinTracker.setLinked(info.uuid,
                result != null && result.linked != null, System.currentTimeMillis());
        return result;
    }

    /** 여러 플레이어의 연결 정보를 한 번에 조회한다. */
    Map<String, LinkModels.DiscordLink> lookupLinked(List<String> uuids)
            throws ApiException {
        FreezeModels.LinkedAccounts body = requestChecked("POST", "/linked",
                new FreezeModels.UuidList(uuids),
                FreezeModels.LinkedAccounts.class,
                5000, 7000);
        // A reply without a map is treated as a bad response, not as an empty result.
        if (body != null && body.linked != null) {
            return body.linked;
        }
        throw new ApiException(200, "bad_response", null);
    }

    /** 스폰 위치를 서버에 올린다. */
    void postSpawn(FreezeModels.SavedLocation spawn) throws ApiException {
        requestChecked("POST", "/spawn", new FreezeModels.SpawnHolder(spawn),
                LinkModels.OkResponse.class,
                5000, 7000);
    }

    LinkModels.AccessDecision checkPreLogin(LinkModels.PlayerRecord info) throws ApiException {
        // Passes null for both counts, so the prelogin request carries neither value.
        return checkPreLogin(info, null, null);
    }

    /** 로그인 전 판단을 서버에 요청한다(현재·최대 인원은 선택). */
    LinkModels.AccessDecision checkPreLogin(LinkModels.PlayerRecord info, Integer online, Integer max)
            throws ApiException {
        LinkModels.PlayerStatus request = new LinkModels.PlayerStatus(info);
        request.online = online;
        request.max = max;
        // This request uses shorter timeouts (3000 ms connect, 4000 ms read) than the 5000/7000 ms
        // of the other player requests.
        return requestChecked("POST", "/prelogin", request, LinkModels.AccessDecision.class,
                3000, 4000);
    }

    /** UUID 또는 이름으로 플레이어를 조회한다. 찾지 못하면 null. */
    LinkModels.PlayerProfile lookupPlayer(String id) throws ApiException {
        String uuid = TextUtils.formatUuid(id);
        // Input that formatUuid accepts is queried as uuid=. Anything else, such as "Steve",
        // becomes name=Steve, URL-encoded.
        String query = uuid != null ? "uuid=" + ApiClient.encode(uuid)
                : "name=" + ApiClient.encode(id);
        try {
            LinkModels.PlayerProfile record = requestChecked("GET", "/lookup?" + query, null,
                    LinkModels.PlayerProfile.class,
                    5000, 7000);
            // A profile with a blank uuid is treated the same as not found.
            return record == null || TextUtils.isBlank(record.uuid) ? null : record;
        } catch (ApiException e) {
            // A 404 becomes null. Other errors reach the caller, and a 401 has already marked the
            // link unpaired in requestChecked.
            if (e.isNotFound()) {
                return null;
            }
            throw e;
        }
    }

    /** Bukkit 플레이어에서 요청용 플레이어 정보를 만든다. */
    static LinkModels.PlayerRecord toPlayerInfo(org.bukkit.entity.Player player) {
        LinkModels.PlayerRecord info = new LinkModels.PlayerRecord();
        info.uuid = player.getUniqueId().toString();
        info.name = player.getName();
        try {
            InetSocketAddress address = player.getAddress();
            // A missing socket address or unresolved host leaves ip null. Otherwise the host
            // string is normalised.
            info.ip = address == null || address.getAddress() == null ? null
                    : TextUtils.normalizeAddress(address.getAddress().getHostAddress());
        } catch (RuntimeException ignored) {
            info.ip = null;
        }
        try {
            long first = player.getFirstPlayed();
            // Zero or negative times are sent as null. If the call throws, the field keeps its
            // default.
            info.firstPlayed = first > 0 ? first : null;
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            long last = player.getLastPlayed();
            info.lastPlayed = last > 0 ? last : null;
        } catch (RuntimeException | LinkageError ignored) {
        }
        return info;
    }

}
