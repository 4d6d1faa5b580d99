/*
 * Keeps a restart or maintenance plan in step with a remote service, counts down to it and shuts
 * out players while maintenance blocks joins. onEnable builds a two-thread daemon executor, the
 * link client, the API and poll clients and the file-backed stores. Heartbeat callbacks from the
 * poll scheduler bring in plan, maintenance, allow-list and timezone changes. A one-second
 * repeating job hops to the main thread to run tick, which starts a due plan and pushes footer,
 * boss bar, action bar and title updates to each player. Volatile fields carry state between
 * executor threads, the main thread and per-player tasks, and player work goes through
 * runForPlayer or runOnMainThread so it also runs correctly on regionized servers.
 */
package com.zendeno.pickguard.reboot;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class PickGuardRebootPlugin extends JavaPlugin {

    /**
     * Created in onEnable and shared by the link client, poll scheduler, repeating jobs and
     * delayed tasks. It is shut down in onDisable, after which new submissions throw
     * RejectedExecutionException, and every caller catches and ignores that.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Futures from scheduleRepeating, kept so onDisable can cancel them. The list is touched only
     * from onEnable, onDisable and scheduleRepeating.
     */
    private final List<ScheduledFuture<?>> scheduledTasks = new ArrayList<>();

    /**
     * Volatile because the poll scheduler, listeners and executor threads read it. It is assigned
     * once in onEnable.
     */
    private volatile LinkClient linkClient;
    private final LinkStatusTracker tracker = new LinkStatusTracker();
    private GateStore gateStore;
    private RebootStateStore planStore;
    private ApiClient apiClient;
    private RebootClient rebootClient;
    private PollScheduler pollScheduler;
    private final PlayerMessenger notifier = new PlayerMessenger();
    /**
     * Fixed when the plugin object is constructed. It gates boss bar use in updatePlayerDisplay
     * and is passed to RebootAlerts.alertKind.
     */
    private final boolean bossBarAvailable = PlayerMessenger.isBossBarAvailable();

    /**
     * Set by loadConfig from the "method" key. startShutdownRestart uses it to choose between the
     * restart command and Bukkit.shutdown.
     */
    private volatile boolean restartOnStop;
    private volatile boolean tabFooterEnabled = true;
    private volatile boolean debugEnabled;
    /**
     * Used to format plan times. A heartbeat with a non-blank tz replaces it, and an id ZoneId
     * rejects leaves the current zone in place.
     */
    private volatile ZoneId zone = ZoneId.of("Asia/Seoul");
    /**
     * The LinkClient supplier reads this field on every call. refreshLinkVersion updates it when
     * the link plugin is enabled or disabled.
     */
    private volatile String linkVersion;

    // 재부팅 카운트다운 상태
    private volatile long nextRestartAt;
    /**
     * -1 means no countdown is running. tick keeps the previous tick's remaining time here so
     * RebootAlerts.minutesToWarn can compare the previous and current values.
     */
    private volatile long remainingMillis = -1L;
    /**
     * The latest warning in minutes. It is shown in the action bar until warningUntil, which tick
     * sets 5 seconds after the warning.
     */
    private volatile int lastWarningMinutes;
    private volatile long warningUntil;
    /**
     * Set once startShutdownRestart begins. From then on tick returns straight after its
     * maintenance check, so the shutdown path runs at most once per enable.
     */
    private volatile boolean restartPending;
    /**
     * Footer text last applied to each player, so a footer is resent only when its text changes.
     * onPlayerQuit removes the entry. The map is concurrent because per-player tasks may run on
     * different region threads.
     */
    private final Map<UUID, String> footerByPlayer = new ConcurrentHashMap<>();

    // 서버 점검
    private final MaintenanceState maintenanceWindow = new MaintenanceState();
    /**
     * Maintenance state as last logged, so updateMaintenanceState logs only transitions.
     */
    private File maintenanceFile;
    private boolean maintenanceActive;
    /**
     * Join attempts refused during maintenance. getStatus drains them into each heartbeat's status
     * report.
     */
    private final EventQueue blockedJoins = new EventQueue();
    /**
     * Events drained for the heartbeat now in flight. They are kept here so onError can requeue
     * them if the heartbeat fails.
     */
    private volatile List<EventQueue.QueuedEvent> blockedJoinList = Collections.emptyList();

    /**
     * Rev of the last plan announced in this run. It stops a repeat broadcast even when the
     * store's rev no longer matches.
     */
    private volatile long lastRevision = -1L;
    /**
     * Token of the last planned maintenance that was started. A repeat call with the same token
     * only clears the plan and countdown.
     */
    private volatile long plannedAt;

    // ---------- 서버 점검 (토글) ----------

    private void loadMaintenanceFile() {
        // The path is set before the read, so saveMaintenanceFile still has a target when the file
        // is missing or unreadable.
        maintenanceFile = new File(getDataFolder(), "maintenance.yml");
        try {
            if (maintenanceFile.isFile()) {
                maintenanceWindow.parseFileText(FileUtil.read(maintenanceFile).content);
            }
        } catch (Exception ex) {
            getLogger().warning("maintenance.yml 을 읽지 못했어요 (" + ex.getClass().getSimpleName() + ")");
        }
        // Computed even after a failed read, so a saved blocking state takes effect from startup
        // and the first transition logged later is a real change.
        maintenanceActive = maintenanceWindow.isBlockingAt(System.currentTimeMillis());
        if (maintenanceActive) getLogger().warning("서버 점검 모드가 켜져 있어요 (저장된 상태) — 모든 접속을 막아요");
    }

    private void saveMaintenanceFile() {
        try {
            // mkdirs covers a save that happens before anything else has created the data folder.
            // Errors are logged and not rethrown, so heartbeat and command callers carry on.
            getDataFolder().mkdirs();
            FileUtil.write(maintenanceFile, maintenanceWindow.toFileText(), FileUtil.UTF8);
        } catch (Exception ex) {
            getLogger().warning("maintenance.yml 을 저장하지 못했어요 (" + ex.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Synchronized because the main-thread tick and heartbeat threads both call it. Example:
     * blocking turns true while maintenanceActive is false, so "on" is logged once and later calls
     * return at the equality check until blocking turns false again.
     */
    private synchronized void updateMaintenanceState(long now) {
        boolean blocking = maintenanceWindow.isBlockingAt(now);
        if (blocking == maintenanceActive) return;
        maintenanceActive = blocking;
        getLogger().info(blocking ? "서버 점검 모드가 켜졌어요 — 모든 접속을 막아요" : "서버 점검 모드가 꺼졌어요 — 접속을 다시 받아요");
    }

    private void kickBlockedPlayers() {
        // The kick text is built once and shared by every kicked player.
        final String message = maintenanceWindow.formatDisplay();
        for (final Player player : onlinePlayers()) {
            // Players on the allow list stay online and get a notice instead of a kick.
            if (maintenanceWindow.isAllowed(player.getName(), player.getUniqueId().toString())) {
                sendToPlayer(player, "§e점검 중이에요 — 허용 명단이라 들어왔어요");
                continue;
            }
            // On a regionized server the kick runs as an entity task on the player's region.
            // isOnline is checked again inside the task because the player may leave before it
            // runs.
            if (ReflectionUtil.isRegionizedServer()) {
                ReflectionUtil.runEntityTask(player, this, wrapSafely(new Runnable() {
                    public void run() {
                        if (player.isOnline()) player.kickPlayer(message);
                    }
                }), null);
                continue;
            }
            // Otherwise the kick is queued on the main scheduler. A RuntimeException from
            // scheduling is swallowed so the loop goes on to the other players.
            try {
                getServer().getScheduler().runTask(this, wrapSafely(new Runnable() {
                    public void run() {
                        if (player.isOnline()) player.kickPlayer(message);
                    }
                }));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Called from onHeartbeat. A null argument means the response had no maintenance section, and
     * nothing changes.
     */
    private void applyMaintenance(RebootModels.Maintenance maintenance) {
        if (maintenance == null) return;
        // 허용 명단은 원격 점검 상태가 그대로여도 반영하고, 바뀌었으면 저장한다
        boolean allowChanged = maintenanceWindow.setAllowList(maintenance.allow);
        // If applyRemote reports no change, only an allow-list change is saved. Otherwise the file
        // is saved, the logged state is updated and, if joins are now blocked, players not on the
        // allow list are kicked.
        if (!maintenanceWindow.applyRemote(maintenance.on, maintenance.message, maintenance.until, maintenance.rev)) {
            if (allowChanged) saveMaintenanceFile();
            return;
        }
        saveMaintenanceFile();
        long now = System.currentTimeMillis();
        updateMaintenanceState(now);
        if (maintenanceWindow.isBlockingAt(now)) kickBlockedPlayers();
    }

    /** 점검 중 허용 명단에 없는 접속이면 기록해 두고 true 를 돌려준다. */
    private boolean isJoinBlocked(String name, UUID uuid) {
        long now = System.currentTimeMillis();
        if (!maintenanceWindow.isBlockingAt(now)) return false;
        String id = uuid == null ? null : uuid.toString();
        if (maintenanceWindow.isAllowed(name, id)) return false;
        blockedJoins.enqueue(name, id, now);
        return true;
    }

    // ---------- 예약된 점검 시각 도달 ----------

    private void startPlannedMaintenance(long token) {
        // The plan is cleared, the boss bar removed and the countdown fields reset before the
        // token check, so a repeat call still stops the countdown. Everything after the check runs
        // once per token.
        long now = System.currentTimeMillis();
        long endAt = planStore.getEndAt();
        planStore.clear();
        notifier.clearBossBar();
        nextRestartAt = 0L;
        remainingMillis = -1L;
        if (plannedAt == token) return;
        plannedAt = token;
        // 끝나는 시각을 받았으면 그 시각까지 서버를 켠 채 점검 모드를 켠다
        if (maintenanceWindow.applyUntil(endAt > 0 ? endAt : null, now)) saveMaintenanceFile();
        getLogger().info("예약한 점검 시각이에요 — 서버는 켜 둔 채 점검 모드를 켜요"
                + (endAt > 0 ? " (" + TimeFormat.formatDateTime(endAt, zone) + " 까지)" : ""));
        updateMaintenanceState(now);
        for (Player player : onlinePlayers()) {
            sendToPlayer(player, "§8[§b재부팅§8] §r§c예약한 서버 점검이 시작됐어요. §7(허용 명단이 아니면 접속이 막혀요)");
        }
        kickBlockedPlayers(); // 이미 접속해 있는 사람도 막는다
        // Restarting the poll lets wantsFastPoll, which now sees the blocking window, take effect
        // at once.
        if (pollScheduler != null) pollScheduler.restart();
    }

    // ---------- 재부팅 예약 ----------

    private List<String> collectPlanMessages() {
        List<String> list = new ArrayList<>();
        for (String line : planStore.getInfo()) list.add(MaintenanceState.translateColors(line));
        return list;
    }

    private static void sendLines(CommandSender sender, List<String> lines) {
        for (String line : lines) sender.sendMessage(line.isEmpty() ? " " : line);
    }

    /**
     * Collects the messages once, so every player gets the same list and the console gets a
     * colour-stripped copy. Each send runs on that player's own thread.
     */
    private void broadcastPlanMessages() {
        final List<String> messages = collectPlanMessages();
        if (messages.isEmpty()) return;
        for (String line : messages) getLogger().info(TextUtil.stripColors(line));
        for (final Player player : onlinePlayers()) {
            runForPlayer(player, new Runnable() {
                public void run() {
                    if (player.isOnline()) sendLines(player, messages);
                }
            });
        }
    }

    /**
     * at == null becomes 0, meaning no time is set. The plan is stored with a hash of the current
     * link token, and oldRev is read before schedule overwrites it.
     */
    private void applyPlan(RebootModels.Plan plan) {
        if (plan == null) return;
        long at = plan.at == null ? 0L : plan.at;
        long oldRev = planStore.getRev();
        planStore.schedule(at, plan.by, plan.rev, GateStore.hashToken(linkClient.getToken()),
                plan.kind, plan.endAt == null ? 0L : plan.endAt, plan.info);
        // 예약 안내는 예약 시각이 아직 오지 않았고 처음 보는 rev 일 때만 보낸다
        if (at > System.currentTimeMillis() && plan.rev != oldRev && plan.rev != lastRevision) {
            lastRevision = plan.rev;
            // applyPlan runs on executor threads, so the broadcast is moved to the main thread.
            runOnMainThread(new Runnable() {
                public void run() {
                    broadcastPlanMessages();
                }
            });
        }
    }

    // ---------- /재부팅 관리 ----------

    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        // args[0] is the maintenance subcommand and args[1] the action. The action defaults to the
        // status view.
        String sub = args.length > 1 ? args[1] : "상태";
        long now = System.currentTimeMillis();

        if (sub.equals("끄기") || sub.equalsIgnoreCase("off")) {
            // Only the local console may turn maintenance off here. Remote console and op players
            // pass isAdmin but are refused.
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage("§8[§b재부팅§8] §r§c점검 모드는 서버 콘솔에서만 끌 수 있어요. 대시보드에서 꺼 주세요.");
                return;
            }
            // suppressAt turns maintenance off on this server only, while the remote side may
            // still report it on. Its result picks the reply, and the change is saved and logged
            // either way.
            boolean wasOff = maintenanceWindow.suppressAt(now);
            saveMaintenanceFile();
            updateMaintenanceState(now);
            sender.sendMessage(wasOff
                    ? "점검 모드를 이 서버에서만 껐어요 (로컬로 끔). 대시보드에서도 점검 모드를 꺼 주세요."
                    : "점검 모드가 이미 꺼져 있어요. (대시보드에서도 꺼져 있는지 확인해 주세요)");
            return;
        }

        // 상태
        if (maintenanceWindow.isBlockingAt(now)) {
            Long until = maintenanceWindow.getUntil();
            sender.sendMessage("§8[§b재부팅§8] §r§c점검 모드 켜짐 §7(rev " + maintenanceWindow.getRevision()
                    + (until != null ? ", 예상 종료 " + DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(MaintenanceState.SEOUL).format(Instant.ofEpochMilli(until)) : "") + ")");
        } else {
            // When joins are not blocked but the window is still active and was turned off
            // locally, the reply adds that the dashboard still has it on.
            sender.sendMessage("§8[§b재부팅§8] §r§a점검 모드 꺼짐"
                    + (maintenanceWindow.isActive() && maintenanceWindow.isLocalOff() ? " §7(콘솔에서 로컬로 끔 — 대시보드는 아직 켜짐)" : ""));
        }
        if (sender instanceof ConsoleCommandSender) sender.sendMessage("끄기: 재부팅 점검 끄기");
    }

    // ---------- 생명주기 ----------

    @Override
    public void onEnable() {
        PickGuardBanner.scheduleBanner(this);

        // Two daemon threads named with a running counter, so they never keep the JVM alive after
        // the server stops.
        scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger();
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PickGuardReboot-" + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled futures are removed from the work queue at once instead of waiting for their
        // delay to pass.
        scheduler.setRemoveOnCancelPolicy(true);

        // The config must load first because setCredentials below takes debugEnabled.
        loadConfig();
        linkVersion = fetchLinkVersion();

        // PickGuardLink 의 config.yml 은 데이터 폴더의 부모(plugins/) 아래에 있다
        linkClient = new LinkClient(new LinkClient.LinkProvider() {
                    @Override
                    public Object get() {
                        return findLinkApi();
                    }
                }, new File(getDataFolder().getParentFile(), "PickGuardLink" + File.separator + "config.yml"),
                new Supplier<String>() {
                    @Override
                    public String get() {
                        return linkVersion;
                    }
                }, getLogger());
        // The executor is set before the first sync, and the tracker is set from isLinked right
        // after the sync.
        linkClient.setExecutor(scheduler);
        linkClient.sync(true);
        tracker.setActive(linkClient.isLinked());
        if (!linkClient.isLinked()) {
            getLogger().warning("PickGuardLink 연결 토큰이 없어요 — 재부팅 예약이 멈춰 있어요. PickGuardLink 를 먼저 연결해 주세요.");
        }

        apiClient = new ApiClient(getDescription().getVersion(), Bukkit.getName(), getLogger());
        apiClient.setCredentials(linkClient, debugEnabled);
        rebootClient = new RebootClient(apiClient);

        gateStore = new GateStore(getDataFolder(), getLogger());
        // The token hash is computed once for the gate and the plan load. The saved gate is
        // applied only while a token exists.
        String tokenHash = GateStore.hashToken(linkClient.getToken());
        if (linkClient.isLinked()) gateStore.applyGate(tracker, tokenHash);

        planStore = new RebootStateStore(getDataFolder(), getLogger());
        // nextRestartAt is seeded from the loaded plan, so the first tick does not announce an
        // existing plan as a change.
        planStore.load(tokenHash, System.currentTimeMillis());
        nextRestartAt = planStore.pendingAfter(System.currentTimeMillis());

        RebootCommandExecutor executor = new RebootCommandExecutor();
        // Both commands share one executor. A command missing from the plugin descriptor is
        // skipped.
        for (String name : new String[]{"재부팅", "재부팅알림"}) {
            PluginCommand command = getCommand(name);
            if (command != null) command.setExecutor(executor);
        }

        // Maintenance state loads before the login listeners are registered, so the first login
        // check already sees the saved state.
        loadMaintenanceFile();
        getServer().getPluginManager().registerEvents(new SessionListener(), this);
        getServer().getPluginManager().registerEvents(new LoginBlockListener(), this);

        pollScheduler = new PollScheduler(rebootClient, tracker, new LinkCallbacks(), scheduler);
        // Whenever the link state changes, the tracker is updated and polling restarts.
        linkClient.addListener(new Runnable() {
            public void run() {
                tracker.setActive(linkClient.isLinked());
                pollScheduler.restart();
            }
        });
        pollScheduler.start();

        // Link refresh runs every minute and the tick every second, both with fixed delay. The
        // tick itself is moved to the main thread.
        scheduleRepeating(new Runnable() { public void run() { linkClient.refreshNow(); } }, 60_000L, 60_000L);
        scheduleRepeating(new Runnable() {
            public void run() {
                runOnMainThread(new Runnable() { public void run() { tick(System.currentTimeMillis()); } });
            }
        }, 1000L, 1000L);

        getLogger().info("PickGuardReboot " + getDescription().getVersion()
                + " 켜졌어요 (Folia " + ReflectionUtil.isRegionizedServer() + ", 보스 바 " + bossBarAvailable + ")");
    }

    @Override
    public void onDisable() {
        // Order: stop polling, cancel repeating jobs, clear the boss bar (errors ignored), detach
        // the link and stop the executor, which interrupts running tasks.
        if (pollScheduler != null) pollScheduler.stop();
        for (ScheduledFuture<?> future : scheduledTasks) future.cancel(false);
        scheduledTasks.clear();
        try { notifier.clearBossBar(); } catch (RuntimeException ignored) {}
        if (linkClient != null) linkClient.detach();
        if (scheduler != null) scheduler.shutdownNow();
    }

    /**
     * Copies the bundled config when none exists. With no file or an unreadable one, yaml stays
     * empty, giving restartOnStop false, tabFooterEnabled true and debugEnabled false.
     */
    private void loadConfig() {
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.isFile()) {
            try { saveResource("config.yml", false); } catch (RuntimeException ex) {
                getLogger().warning("config.yml 을 만들지 못했어요: " + ex.getMessage());
            }
        }
        String yaml = "";
        try { if (configFile.isFile()) yaml = FileUtil.read(configFile).content; }
        catch (IOException ignored) { getLogger().warning("config.yml 을 읽지 못했어요 — 기본값으로 동작해요"); }
        // Example: method: 'restart' is unquoted to restart and sets true. A missing key becomes
        // the string "null" through String.valueOf, which matches no value, so the default
        // applies.
        restartOnStop = "restart".equalsIgnoreCase(TextUtil.unquote(String.valueOf(FileUtil.yamlValue(yaml, "method"))).trim());
        tabFooterEnabled = !"false".equalsIgnoreCase(String.valueOf(FileUtil.yamlValue(yaml, "tab-footer")).trim());
        debugEnabled = "true".equalsIgnoreCase(String.valueOf(FileUtil.yamlValue(yaml, "debug")).trim());
    }

    /**
     * Returns null when the link plugin is absent or the lookup throws.
     */
    private String fetchLinkVersion() {
        try { Plugin linkPlugin = Bukkit.getPluginManager().getPlugin("PickGuardLink");
            return linkPlugin == null ? null : linkPlugin.getDescription().getVersion(); }
        catch (RuntimeException ex) { return null; }
    }

    /**
     * The API class is loaded by reflection through this plugin's class loader, and any failure
     * returns null, so this plugin still runs without the API on the classpath.
     */
    private Object findLinkApi() {
        try {
            Class<?> apiClass = Class.forName("com.zendeno.pickguard.api.PickGuardLinkApi", true, getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            return registration == null ? null : registration.getProvider();
        } catch (ClassNotFoundException ex) { return null; }
        catch (LinkageError ex) { return null; }
        catch (RuntimeException ex) { return null; }
    }

    /**
     * True only when a token is present and the tracker reports an active state. Every plan check
     * goes through this.
     */
    private boolean isLinkActive() { return linkClient.isLinked() && tracker.isActiveState(); }

    // ---------- 카운트다운 틱 ----------

    void tick(long now) {
        updateMaintenanceState(now);
        if (restartPending) return;

        // 처리할 예약 시각에 닿은 예약이 있으면 지금 시작한다
        long planToken = isLinkActive() ? planStore.pendingWithin(now, 30_000L) : 0L;
        if (planToken > 0) {
            if (planStore.isMaintenance()) startPlannedMaintenance(planToken); else startShutdownRestart();
            return;
        }

        // Example: nextRestartAt 0 and a new plan at now + 600000 gives an announcement,
        // nextRestartAt set to the new time and remainingMillis 600000.
        long currentRestartAt = isLinkActive() ? planStore.pendingAfter(now) : 0L;
        if (currentRestartAt != nextRestartAt) {
            announceRestartChange(nextRestartAt, currentRestartAt, now);
            nextRestartAt = currentRestartAt;
            remainingMillis = currentRestartAt > 0 ? currentRestartAt - now : -1L;
        }
        long remain = currentRestartAt > 0 ? currentRestartAt - now : -1L;
        // A second trigger for a plan whose time passed without being caught by pendingWithin.
        if (currentRestartAt > 0 && remain <= 0) {
            if (planStore.isMaintenance()) startPlannedMaintenance(currentRestartAt);
            else startShutdownRestart();
            return;
        }

        final boolean maintenance = planStore.isMaintenance();
        // Passes the previous tick's remaining time and the current one to minutesToWarn.
        // remainingMillis then moves on to remain for the next tick.
        int warnMinutes = currentRestartAt > 0 && remainingMillis > 0 ? RebootAlerts.minutesToWarn(remainingMillis, remain) : 0;
        remainingMillis = remain;
        if (warnMinutes > 0) {
            lastWarningMinutes = warnMinutes;
            warningUntil = now + 5000L;
            getLogger().info(TextUtil.stripColors(RebootMessages.formatCheckStartMinutes(maintenance, warnMinutes)));
        }
        // Values are copied to finals so every per-player task sees the same snapshot of this
        // tick.
        final int minutes = warnMinutes;
        final long countdown = remain;
        final String when = currentRestartAt > 0 ? TimeFormat.formatDateTime(currentRestartAt, zone) : null;
        final String duration = currentRestartAt > 0 ? TimeFormat.formatDuration(remain) : null;
        final boolean suppressActionBar = now < warningUntil;

        for (final Player player : onlinePlayers()) {
            runForPlayer(player, new Runnable() {
                public void run() {
                    updatePlayerDisplay(player, maintenance, countdown, when, duration, minutes, suppressActionBar);
                }
            });
        }
    }

    /**
     * Runs on the player's thread. The player is checked again because they may have left since
     * the tick queued this task.
     */
    private void updatePlayerDisplay(Player player, boolean maintenance, long remain,
                                     String when, String duration, int warnMinutes, boolean suppressActionBar) {
        if (!player.isOnline()) return;
        boolean alertsOff = planStore.isAlertsOff(player.getUniqueId().toString());

        // A footer is wanted only when shouldNotify allows it. It is sent only when its text
        // differs from the cached one, and cached only if setFooter succeeds. When no footer is
        // wanted, a cached one is cleared with an empty string.
        String wantedFooter = RebootAlerts.shouldNotify(remain, alertsOff, tabFooterEnabled)
                ? RebootMessages.formatNextCheckPending(maintenance, when, duration) : null;
        String currentFooter = footerByPlayer.get(player.getUniqueId());
        if (wantedFooter != null && !wantedFooter.equals(currentFooter)) {
            if (PlayerMessenger.setFooter(player, wantedFooter)) footerByPlayer.put(player.getUniqueId(), wantedFooter);
        } else if (wantedFooter == null && currentFooter != null) {
            PlayerMessenger.setFooter(player, "");
            footerByPlayer.remove(player.getUniqueId());
        }

        // With no countdown, only the boss bar entry is removed and no alert is shown.
        if (remain <= 0) { notifier.removeFromBossBar(player); return; }

        // The warning action bar is tied to the 5-second window after a warning and uses the
        // latest warning value, not this tick's.
        boolean showWarningActionBar = suppressActionBar && RebootAlerts.shouldAlert(lastWarningMinutes, alertsOff);
        if (warnMinutes > 0 && RebootAlerts.shouldAlert(warnMinutes, alertsOff))
            player.sendMessage(RebootMessages.formatCheckStartMinutes(maintenance, warnMinutes));

        // The boss-fight check runs only when boss bars exist, and its result helps alertKind
        // choose between BOSS and ACTION.
        RebootAlerts.AlertKind kind = RebootAlerts.alertKind(remain, alertsOff, bossBarAvailable,
                bossBarAvailable && PlayerMessenger.isBossFightActive(player));
        if (kind == RebootAlerts.AlertKind.BOSS)
            notifier.updateBossBar(player, RebootMessages.formatCheckCountdown(maintenance, remain), RebootAlerts.progressFraction(remain));
        else notifier.removeFromBossBar(player);

        // The warning takes the action bar first. The countdown is shown there only outside that
        // window and only when the alert kind is ACTION.
        if (showWarningActionBar) notifier.sendActionBar(player, RebootMessages.formatCheckWarning(maintenance, lastWarningMinutes));
        else if (kind == RebootAlerts.AlertKind.ACTION)
            notifier.sendActionBar(player, RebootMessages.formatCheckCountdown(maintenance, remain));

        // A title with the seconds count appears whenever roundUpSeconds returns a positive value.
        int secondsLeft = RebootAlerts.roundUpSeconds(remain);
        if (secondsLeft > 0) PlayerMessenger.sendTitle(player, "§c" + secondsLeft,
                maintenance ? "§f곧 서버 점검이 시작돼요" : "§f서버가 곧 재부팅돼요");
    }

    /**
     * A new time is announced with its date and the time left. A plan cleared while its time was
     * still ahead is reported as cancelled, and one whose time passed is dropped silently. Players
     * who turned alerts off are skipped.
     */
    private void announceRestartChange(long previous, long current, long now) {
        if (current > 0) {
            String line = RebootMessages.formatCheckScheduled(planStore.isMaintenance(),
                    TimeFormat.formatDateTime(current, zone), TimeFormat.formatDuration(current - now));
            getLogger().info(TextUtil.stripColors(line));
            for (Player player : onlinePlayers())
                if (!planStore.isAlertsOff(player.getUniqueId().toString())) sendToPlayer(player, line);
        } else if (previous > now) {
            getLogger().info(TextUtil.stripColors("§8[§b재부팅§8] §r§e재부팅 예약이 취소됐어요."));
            for (Player player : onlinePlayers())
                if (!planStore.isAlertsOff(player.getUniqueId().toString()))
                    sendToPlayer(player, "§8[§b재부팅§8] §r§e재부팅 예약이 취소됐어요.");
        }
        if (current <= 0) { notifier.clearBossBar(); }
    }

    private void startShutdownRestart() {
        // Set first, so tick stops at once. The plan is cleared so it does not fire again after
        // the server comes back.
        restartPending = true;
        getLogger().info("예약한 재부팅 시각이에요 — 저장하고 모두 내보낸 뒤 "
                + (restartOnStop ? "다시 켜요 (restart)" : "서버를 꺼요 (shutdown)"));
        planStore.clear();
        notifier.clearBossBar();
        // Players and worlds are saved only on non-regionized servers. A failure is logged, and
        // the kicks and shutdown still go ahead.
        if (!ReflectionUtil.isRegionizedServer()) {
            try { Bukkit.savePlayers(); for (World world : Bukkit.getWorlds()) world.save(); }
            catch (RuntimeException ex) { getLogger().log(Level.WARNING, "월드 저장 중 오류 — 끌 때 다시 저장해요", ex); }
        }
        for (final Player player : onlinePlayers()) {
            runForPlayer(player, new Runnable() {
                public void run() { player.kickPlayer("§e서버가 재부팅돼요.\n§f1~2분 뒤 다시 들어와 주세요."); }
            });
        }
        // After a 3-second delay the restart command or shutdown runs on the main thread. If the
        // executor is already shut down, nothing is scheduled.
        try {
            scheduler.schedule(new Runnable() {
                public void run() {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            if (restartOnStop) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart"); else Bukkit.shutdown();
                        }
                    });
                }
            }, 3, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {}
    }

    // ---------- 명령 ----------

    /** 예약/취소는 하트비트를 기다리지 않고 즉시 서버로 보내고 응답으로 확인한다. */
    private void runPlanCommand(final CommandSender sender, final RebootModels.PlanRequest request) {
        String message;
        try {
            RebootModels.PlanResponse response = rebootClient.requestPlan(request);
            if (response == null || !response.isOk()) {
                message = "§8[§b재부팅§8] §r§c" + (response != null && response.message != null
                        ? TextUtil.truncate(response.message, 200) : "픽가드가 받지 않았어요.");
            } else {
                // When the reply has no plan, at stays 0 and the store is scheduled with no time
                // at the current rev, so the reply reads as a cancellation.
                long at = response.plan != null && response.plan.at != null ? response.plan.at : 0L;
                if (response.plan != null) applyPlan(response.plan);
                else {
                    planStore.schedule(at, null, planStore.getRev(), GateStore.hashToken(linkClient.getToken()));
                }
                long now = System.currentTimeMillis();
                message = at > 0
                        ? RebootMessages.formatServerRebootScheduled(TimeFormat.formatDateTime(at, zone), TimeFormat.formatDuration(at - now))
                        : "§8[§b재부팅§8] §r§a재부팅 예약을 취소했어요.";
            }
        } catch (ApiException ex) {
            // Server error details are cut to 200 characters. Without a detail, a generic
            // cannot-connect message is used.
            message = ex.detail != null
                    ? "§8[§b재부팅§8] §r§c" + TextUtil.truncate(ex.detail, 200)
                    : "§8[§b재부팅§8] §r§c픽가드 서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요.";
        }
        // The reply is sent from the player's or the main thread, not from this executor thread.
        sendMessageTo(sender, message);
    }

    /**
     * Players are reported with their uuid and name. Every other sender is reported as the
     * console.
     */
    private static RebootModels.Actor actorOf(CommandSender sender) {
        RebootModels.Actor actor = new RebootModels.Actor();
        if (sender instanceof Player) {
            actor.kind = "mc"; actor.uuid = ((Player) sender).getUniqueId().toString(); actor.name = sender.getName();
        } else { actor.kind = "console"; actor.name = "콘솔"; }
        return actor;
    }

    /**
     * Console and remote console always count as admin. For a player, an isOp failure counts as
     * not admin.
     */
    static boolean isAdmin(CommandSender sender) {
        if (sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) return true;
        if (sender instanceof Player) {
            try { return ((Player) sender).isOp(); } catch (RuntimeException ex) { return false; }
        }
        return false;
    }

    /**
     * Called when the link plugin is enabled or disabled. The sync runs on the executor.
     */
    private void refreshLinkVersion() {
        linkVersion = fetchLinkVersion();
        submitTask(new Runnable() { public void run() { linkClient.sync(true); } });
    }

    /**
     * A copy, so callers can loop while players join or leave. An empty list is returned if the
     * lookup throws.
     */
    private static List<Player> onlinePlayers() {
        try { return new ArrayList<>(Bukkit.getOnlinePlayers()); } catch (RuntimeException ex) { return Collections.emptyList(); }
    }

    private void submitTask(Runnable runnable) {
        try { scheduler.execute(wrapSafely(runnable)); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Fixed delay, so a slow run pushes back the next one instead of overlapping it.
     */
    private void scheduleRepeating(Runnable runnable, long initialDelay, long period) {
        scheduledTasks.add(scheduler.scheduleWithFixedDelay(
                wrapSafely(runnable), initialDelay, period, TimeUnit.MILLISECONDS));
    }

    /**
     * Does nothing once the plugin is disabled. It uses an entity task on regionized servers, runs
     * inline on the primary thread and otherwise queues on the main scheduler.
     */
    private void runForPlayer(final Player player, Runnable runnable) {
        if (player == null || !isEnabled()) return;
        Runnable safe = wrapSafely(runnable);
        if (ReflectionUtil.isRegionizedServer()) { ReflectionUtil.runEntityTask(player, this, safe, null); return; }
        if (Bukkit.isPrimaryThread()) safe.run();
        else { try { getServer().getScheduler().runTask(this, safe); } catch (RuntimeException ignored) {} }
    }

    /**
     * Same routing as runForPlayer, except regionized servers use the global region.
     */
    private void runOnMainThread(Runnable runnable) {
        if (!isEnabled()) return;
        Runnable safe = wrapSafely(runnable);
        if (ReflectionUtil.isRegionizedServer()) { ReflectionUtil.runOnGlobalRegion(getServer(), this, safe); return; }
        if (Bukkit.isPrimaryThread()) safe.run();
        else { try { getServer().getScheduler().runTask(this, safe); } catch (RuntimeException ignored) {} }
    }

    private void sendToPlayer(final Player player, final String message) {
        runForPlayer(player, new Runnable() { public void run() { player.sendMessage(message); } });
    }

    private void sendMessageTo(final CommandSender sender, final String message) {
        if (sender instanceof Player) sendToPlayer((Player) sender, message);
        else runOnMainThread(new Runnable() { public void run() { sender.sendMessage(message); } });
    }

    /**
     * Catching Throwable keeps a failing repeating job from ending its schedule, because the
     * executor drops later runs after a task throws.
     */
    private Runnable wrapSafely(final Runnable runnable) {
        return new Runnable() {
            public void run() {
                try { runnable.run(); } catch (Throwable ex) {
                    getLogger().log(Level.WARNING, "작업 중 오류가 났어요", ex);
                }
            }
        };
    }

    // ---------- 명령어 처리 ----------

    final class RebootCommandExecutor implements CommandExecutor {
        public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
            // Per-player alert opt-out. The change is written to the plan store on the executor,
            // and the reply is sent at once.
            if (command.getName().equals("재부팅알림")) {
                if (!(sender instanceof Player)) { sender.sendMessage("§8[§b재부팅§8] §r§c플레이어만 쓸 수 있어요."); return true; }
                String arg = args.length > 0 ? args[0] : "";
                final boolean off = arg.equals("끄기") || arg.equalsIgnoreCase("off");
                boolean on = arg.equals("켜기") || arg.equalsIgnoreCase("on");
                if (!off && !on) { sender.sendMessage("§8[§b재부팅§8] §r§7/재부팅알림 <끄기|켜기>"); return true; }
                final String uuid = ((Player) sender).getUniqueId().toString();
                submitTask(new Runnable() { public void run() { planStore.setAlertsOff(uuid, off); } });
                sender.sendMessage(off
                        ? "§8[§b재부팅§8] §r§7재부팅 알림을 껐어요. 마지막 1분 알림은 그래도 보여요."
                        : "§8[§b재부팅§8] §r§a재부팅 알림을 켰어요.");
                return true;
            }

            // /재부팅
            String sub = args.length > 0 ? args[0] : "";
            // With no argument, shows the next plan and, for admins, the tracker's status line.
            if (sub.isEmpty()) {
                long now = System.currentTimeMillis();
                long at = isLinkActive() ? planStore.pendingAfter(now) : 0L;
                if (at > 0) sender.sendMessage(RebootMessages.formatNextCheck(planStore.isMaintenance(),
                        TimeFormat.formatDateTime(at, zone), TimeFormat.formatDuration(at - now)));
                else sender.sendMessage("§8[§b재부팅§8] §r§7예약된 재부팅이 없어요.");
                if (isAdmin(sender)) {
                    sender.sendMessage("§7상태: §f" + tracker.getStatusLabel()
                            + (tracker.getStatusMessage() != null ? ""
                            : " §7· " + "§8[§b재부팅§8] §r§7/재부팅 §f· §7/재부팅 정보 §f· §7/재부팅 예약 <05:00 | 10월 14일 05:00 | 30분> [사유] §f· §7/재부팅 취소"
                            .substring("§8[§b재부팅§8] §r".length())));
                }
                return true;
            }

            // Shows the plan's info lines, or the next-plan line when there are none.
            if (sub.equals("정보") || sub.equalsIgnoreCase("info")) {
                long now = System.currentTimeMillis();
                long at = isLinkActive() ? planStore.pendingAfter(now) : 0L;
                if (at <= 0) { sender.sendMessage("§8[§b재부팅§8] §r§7예정된 재부팅 · 점검이 없어요."); return true; }
                List<String> lines = collectPlanMessages();
                if (lines.isEmpty()) sender.sendMessage(RebootMessages.formatNextCheck(planStore.isMaintenance(),
                        TimeFormat.formatDateTime(at, zone), TimeFormat.formatDuration(at - now)));
                else sendLines(sender, lines);
                return true;
            }

            if (sub.equals("점검") || sub.equalsIgnoreCase("maintenance")) {
                handleMaintenanceCommand(sender, args);
                return true;
            }

            boolean set = sub.equals("예약") || sub.equalsIgnoreCase("set");
            boolean cancel = sub.equals("취소") || sub.equalsIgnoreCase("cancel");
            if (!set && !cancel) {
                sender.sendMessage("§8[§b재부팅§8] §r§7/재부팅 §f· §7/재부팅 정보 §f· §7/재부팅 예약 <05:00 | 10월 14일 05:00 | 30분> [사유] §f· §7/재부팅 취소");
                return true;
            }
            // Set and cancel require admin rights and a null tracker status message. A non-null
            // message is shown instead.
            if (!isAdmin(sender)) { sender.sendMessage("§8[§b재부팅§8] §r§c예약 · 취소는 OP 와 콘솔만 할 수 있어요."); return true; }
            String warning = tracker.getStatusMessage();
            if (warning != null) { sender.sendMessage(warning); return true; }

            final RebootModels.PlanRequest request = new RebootModels.PlanRequest();
            request.actor = actorOf(sender);
            if (set) {
                // Time arguments follow the subcommand, and whatever the parser leaves over
                // becomes the reason.
                RebootTimeParser.ParsedInput parsed = RebootTimeParser.parseTimeArgs(
                        Arrays.copyOfRange(args, 1, args.length), System.currentTimeMillis(), zone);
                RebootTimeParser.ParseResult result = parsed.time;
                if (!result.isValid()) { sender.sendMessage("§8[§b재부팅§8] §r§c" + result.error); return true; }
                request.action = "set"; request.at = result.epochMillis; request.reason = parsed.remainder;
            } else request.action = "cancel";

            // The sender is told the request has been sent, and the call to the service runs on
            // the executor.
            sender.sendMessage("§8[§b재부팅§8] §r§7픽가드에 보내는 중이에요…");
            submitTask(new Runnable() { public void run() { runPlanCommand(sender, request); } });
            return true;
        }
    }

    // ---------- 리스너 ----------

    final class SessionListener implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerJoin(PlayerJoinEvent event) {
            final Player player = event.getPlayer();
            try {
                // Waits 2 seconds after the join, then works on the player's thread. It notifies
                // an allowed player during maintenance and sends the plan info when a plan is
                // pending.
                scheduler.schedule(wrapSafely(new Runnable() {
                    public void run() {
                        runForPlayer(player, new Runnable() {
                            public void run() {
                                if (!player.isOnline()) return;
                                long now = System.currentTimeMillis();
                                // 점검 중인데 허용돼서 들어온 사람에게 알린다
                                if (maintenanceWindow.isBlockingAt(now)
                                        && maintenanceWindow.isAllowed(player.getName(), player.getUniqueId().toString())) {
                                    player.sendMessage("§e점검 중이에요 — 허용 명단이라 들어왔어요");
                                }
                                if (!isLinkActive()) return;
                                if (planStore.pendingAfter(now) > 0) {
                                    List<String> lines = collectPlanMessages();
                                    if (!lines.isEmpty()) sendLines(player, lines);
                                }
                            }
                        });
                    }
                }), 2, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {}
        }

        /**
         * Drops the cached footer so a rejoin gets its footer set again.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerQuit(PlayerQuitEvent event) { footerByPlayer.remove(event.getPlayer().getUniqueId()); }

        /**
         * Both link-plugin events refresh the stored version and resync the link.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginEnable(PluginEnableEvent event) { if ("PickGuardLink".equals(event.getPlugin().getName())) refreshLinkVersion(); }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginDisable(PluginDisableEvent event) { if ("PickGuardLink".equals(event.getPlugin().getName())) refreshLinkVersion(); }
    }

    final class LoginBlockListener implements Listener {
        /**
         * HIGHEST priority, so the refusal is set after lower-priority handlers have run.
         */
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
            if (isJoinBlocked(event.getName(), event.getUniqueId()))
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, maintenanceWindow.formatDisplay());
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onLogin(PlayerLoginEvent event) {
            Player player = event.getPlayer();
            if (isJoinBlocked(player.getName(), player.getUniqueId()))
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, maintenanceWindow.formatDisplay());
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onServerListPing(ServerListPingEvent event) {
            // During maintenance the server list MOTD shows a maintenance notice. Errors from
            // setting it are ignored.
            if (!maintenanceWindow.isBlockingAt(System.currentTimeMillis())) return;
            try { event.setMotd(MaintenanceState.translateColors("&c&l🛠 서버 점검 중 &7— 잠시 후 다시 와 주세요")); }
            catch (RuntimeException | LinkageError ignored) {}
        }
    }

    // ---------- PollScheduler 콜백 ----------

    final class LinkCallbacks implements PollScheduler.PollListener {
        @Override
        public RebootModels.ServerInfo getStatus() {
            // Builds the heartbeat status. Draining blocked joins moves them into blockedJoinList
            // until the heartbeat ends.
            RebootModels.ServerInfo info = new RebootModels.ServerInfo();
            info.pluginVersion = getDescription().getVersion(); info.serverName = null;
            info.software = Bukkit.getName(); info.mcVersion = TextUtil.normalizeVersion(Bukkit.getBukkitVersion());
            info.folia = ReflectionUtil.isRegionizedServer(); info.onlinePlayers = onlinePlayers().size();
            info.linkVersion = linkClient.getVersion();
            info.planRev = planStore.getRev();
            List<EventQueue.QueuedEvent> eventList = blockedJoins.drain();
            blockedJoinList = eventList;
            if (!eventList.isEmpty()) {
                info.blockedJoins = new ArrayList<>();
                for (EventQueue.QueuedEvent e : eventList) {
                    RebootModels.BlockedJoin bj = new RebootModels.BlockedJoin();
                    bj.name = e.kind; bj.uuid = e.detail; bj.at = e.time; info.blockedJoins.add(bj);
                }
            }
            return info;
        }

        @Override
        public boolean isLinked() { return linkClient.isLinked(); }

        @Override
        public void onHeartbeat(RebootModels.HeartbeatResponse response, LinkStatusTracker.LinkChange change) {
            // The gate is written on every heartbeat, even when the response is null.
            gateStore.writeGate(tracker, GateStore.hashToken(linkClient.getToken()));
            blockedJoinList = Collections.emptyList();
            if (response == null) return;
            // An invalid tz leaves the current zone in place.
            if (response.settings != null && !TextUtil.isBlank(response.settings.tz))
                try { zone = ZoneId.of(response.settings.tz); } catch (RuntimeException ignored) {}
            applyMaintenance(response.maintenance);
            // Without an active link any stored plan is cleared, and the pause is logged only if
            // something was cleared.
            if (!isLinkActive()) {
                if (planStore.clear())
                    getLogger().info("재부팅 예약을 멈췄어요 (" + tracker.getStatusLabel() + ")");
                return;
            }
            if (response.plan != null) {
                long planAt = response.plan.at == null ? 0L : response.plan.at;
                // A cancel with no time is ignored while a plan is due within the 30-second
                // window, so a start about to happen is not wiped out.
                if (planAt == 0 && planStore.pendingWithin(System.currentTimeMillis(), 30_000L) > 0L) return;
                applyPlan(response.plan);
            }
            if (change == LinkStatusTracker.LinkChange.BOT_LEFT)
                getLogger().warning("디스코드 서버에 픽가드 봇이 없어서 재부팅 예약이 멈췄어요.");
        }

        @Override
        public void onError(ApiException error, LinkStatusTracker.LinkChange change) {
            // Join attempts drained in getStatus wait in blockedJoinList until the heartbeat ends.
            // On success onHeartbeat drops them as reported. On failure they go back into the queue
            // for the next heartbeat, except on REVOKED, where they are discarded with the rest of
            // the link state.
            List<EventQueue.QueuedEvent> drained = blockedJoinList;
            blockedJoinList = Collections.emptyList();
            if (change != LinkStatusTracker.LinkChange.REVOKED) blockedJoins.requeue(drained);
            // A revoke removes the config token, the plan and the gate, and turns maintenance off,
            // saving and logging only if it was on.
            if (change == LinkStatusTracker.LinkChange.REVOKED) {
                linkClient.revokeConfigToken(); planStore.clear(); gateStore.reset();
                if (maintenanceWindow.deactivate()) { saveMaintenanceFile(); updateMaintenanceState(System.currentTimeMillis()); }
            }
            if (debugEnabled) getLogger().info("[debug] heartbeat 실패: " + error.code);
        }

        /**
         * Asks for faster polling while maintenance is blocking joins.
         */
        @Override
        public boolean wantsFastPoll() { return maintenanceWindow.isBlockingAt(System.currentTimeMillis()); }
    }
}
