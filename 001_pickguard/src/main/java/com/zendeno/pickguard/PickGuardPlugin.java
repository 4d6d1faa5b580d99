/*
 * Starts and stops a Bukkit plugin that links the server to a remote service and to Discord.
 * onEnable builds a two-thread daemon scheduler, loads config, creates the API client and the
 * components that share it, registers three commands and several listeners, then loads link state,
 * starts the bridge and freeze manager on the scheduler and publishes a Bukkit service. onDisable
 * undoes this: it withdraws the service, stops components one by one, shuts the pool down and
 * nulls the volatile fields. reload re-reads config and pushes it into the live components, and
 * runAsync hands work to the same pool.
 */
package com.zendeno.pickguard;

import com.zendeno.pickguard.api.PickGuardLinkApi;
import com.zendeno.pickguard.link.ApiClient;
import com.zendeno.pickguard.link.CacheStore;
import com.zendeno.pickguard.link.DefaultLinkApi;
import com.zendeno.pickguard.link.DiscordBridge;
import com.zendeno.pickguard.link.DiscordCommand;
import com.zendeno.pickguard.link.FreezeManager;
import com.zendeno.pickguard.link.GameVersion;
import com.zendeno.pickguard.link.LinkCommand;
import com.zendeno.pickguard.link.LinkManager;
import com.zendeno.pickguard.link.Messages;
import com.zendeno.pickguard.link.PickGuardBanner;
import com.zendeno.pickguard.link.PickGuardCommand;
import com.zendeno.pickguard.link.PickGuardConfig;
import com.zendeno.pickguard.link.PlayerEventListener;
import com.zendeno.pickguard.link.PlayerLoginListener;
import com.zendeno.pickguard.link.ServerListPingListener;
import com.zendeno.pickguard.link.SoundNotifier;
import com.zendeno.pickguard.link.VerifyClient;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PickGuard 디스코드 연동 플러그인의 진입점입니다.
 *
 * <p>백그라운드 작업은 전용 데몬 스레드 풀에서 실행됩니다.
 */
public final class PickGuardPlugin extends JavaPlugin {

    /**
     * Volatile because reload swaps in a new object while the service callbacks and getters read
     * it without locking; they see whichever config was last stored.
     */
    private volatile PickGuardConfig settings;
    /**
     * Owned by the plugin and shut down in onDisable; runAsync and the components handed it all
     * share its two core threads.
     */
    private ScheduledThreadPoolExecutor executor;
    private ApiClient apiClient;
    /**
     * Volatile like the other nulled fields: onDisable sets it to null, so readers copy it to a
     * local before the null check.
     */
    private volatile LinkManager linkManager;
    private volatile FreezeManager authWaitMode;
    private SoundNotifier sounds;
    private volatile DiscordBridge discordBridge;
    /**
     * Set only after the service registers; unregisterApi clears it before closing.
     */
    private volatile DefaultLinkApi linkApi;       // 등록된 PickGuardLink API 구현
    private VerifyClient claimClient;

    @Override
    public void onEnable() {
        PickGuardBanner.scheduleBanner(this);
        final AtomicInteger counter = new AtomicInteger();
        // The counter gives each thread its own name, such as PickGuardLink-1 then
        // PickGuardLink-2, and daemon threads do not keep the JVM alive on shutdown.
        executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PickGuardLink-" + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Cancelled scheduled tasks leave the queue at once instead of waiting for their delay to
        // pass.
        executor.setRemoveOnCancelPolicy(true);
        // Delayed tasks still queued when the pool shuts down are dropped, not run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        settings = PickGuardConfig.load(this);
        // A load error is only logged; startup goes on with whatever config load returned.
        if (settings.startupError != null) {
            getLogger().warning(settings.startupError);
        }

        // With name "Paper" and version "x" this gives "Paper x"; trim removes the surrounding
        // space if either part is empty.
        String server = (Bukkit.getName() + " " + Bukkit.getVersion()).trim();
        apiClient = new ApiClient(getDescription().getVersion(), server, getLogger());
        apiClient.configure(settings.apiBase, settings.token, settings.debug);

        linkManager = new LinkManager(this, apiClient, executor,
                new CacheStore(new File(getDataFolder(), "cache.json"), getLogger()));

        // Stays null when parsing throws, and SoundNotifier is built with that null.
        GameVersion gameVersion = null;
        try {
            gameVersion = GameVersion.parse(Bukkit.getBukkitVersion());
        } catch (RuntimeException ignored) {
            // 버전 문자열을 해석하지 못하면 게임 버전 없이 진행합니다.
        }
        sounds = new SoundNotifier(gameVersion);
        sounds.setConfig(settings.sounds);

        authWaitMode = new FreezeManager(this, sounds);

        discordBridge = new DiscordBridge(this, apiClient);

        // Each command object is both executor and tab completer; a command missing from
        // plugin.yml is only logged.
        LinkCommand linkCommand = new LinkCommand(this);
        registerCommand("인증", linkCommand, linkCommand);
        DiscordCommand discordCommand = new DiscordCommand(this);
        registerCommand("디스코드", discordCommand, discordCommand);
        PickGuardCommand pickGuardCommand = new PickGuardCommand(this);
        registerCommand("pickguard", pickGuardCommand, pickGuardCommand);

        getServer().getPluginManager().registerEvents(new PlayerLoginListener(this), this);
        try {
            // Each ping listener is registered in its own try, so one failing does not block the
            // other or the rest of startup; LinkageError covers classes or methods absent on the
            // running server version.
            getServer().getPluginManager().registerEvents(new ServerListPingListener(linkManager.getMaxPlayersWindow()), this);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "주소 확인(서버 목록 핑) 기능을 켜지 못했어요", e);
        } catch (LinkageError e) {
            getLogger().log(Level.WARNING, "주소 확인(서버 목록 핑) 기능을 켜지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", e);
        }
        // Built before its ping listener is registered, because that listener takes this client's
        // window.
        claimClient = new VerifyClient(getDataFolder(), getDescription().getVersion(),
                settings.markPickClaimUrl);
        try {
            getServer().getPluginManager().registerEvents(new ServerListPingListener(claimClient.getMaxPlayersWindow()), this);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "마크픽 인증(서버 목록 핑) 기능을 켜지 못했어요", e);
        } catch (LinkageError e) {
            getLogger().log(Level.WARNING, "마크픽 인증(서버 목록 핑) 기능을 켜지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", e);
        }
        try {
            PlayerEventListener playerEvents = new PlayerEventListener(discordBridge);
            getServer().getPluginManager().registerEvents(playerEvents, this);
            // register returns false when the server has no advancement event; that is logged only
            // in debug mode.
            if (!playerEvents.register(this) && settings.debug) {
                getLogger().info("[debug] 이 서버 버전에는 발전 과제 이벤트가 없어요 (1.12 미만)");
            }
        } catch (RuntimeException e) {
            // 이벤트 등록에 실패해도 나머지 기능은 계속 동작하도록 경고만 남깁니다.
            getLogger().log(Level.WARNING, "디스코드 채팅 연결 이벤트를 등록하지 못했어요", e);
        } catch (LinkageError e) {
            getLogger().log(Level.WARNING, "디스코드 채팅 연결 이벤트를 등록하지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", e);
        }

        // Runs only after every command and listener is in place.
        linkManager.load();

        discordBridge.start(executor);
        try {
            authWaitMode.start(executor);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "인증 대기 모드를 시작하지 못했어요", e);
        } catch (LinkageError e) {
            getLogger().log(Level.WARNING, "인증 대기 모드를 시작하지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", e);
        }

        // PickGuardLinkApi 서비스를 등록합니다.
        registerApi();

        if (isFolia()) {
            getLogger().info("Folia 서버를 감지했어요 — 전용 스레드로 동작해요.");
        }
        try {
            // Parses the version again instead of reusing gameVersion; the warning appears only
            // when parsing yields a non-null, unsupported version.
            GameVersion current = GameVersion.parse(Bukkit.getBukkitVersion());
            if (current != null && !current.isSupported()) {
                getLogger().warning("이 서버 버전(" + current + ")은 아직 확인하지 않은 버전이에요 (확인된 버전: " + GameVersion.supportedRange() + "). 문제가 있으면 픽가드 지원 서버에 알려 주세요.");
            }
        } catch (RuntimeException ignored) {
            // 버전 안내 한 줄을 위한 계산이므로 실패해도 시작은 계속합니다.
        }
        // Which hint is logged depends on whether the link manager is already active after load.
        if (linkManager.isActive()) {
            getLogger().info("픽가드에 연결하는 중이에요...");
        } else {
            getLogger().info("아직 디스코드 서버와 연결되지 않았어요. 픽가드 대시보드 → '마인크래프트 인증 API' 에서 연결 코드를 만든 뒤, 콘솔에 pickguard link <코드> 를 입력해 주세요.");
        }
    }

    @Override
    public void onDisable() {
        // Withdrawing the service first detaches the status listener and closes the API while the
        // link manager still exists.
        unregisterApi();
        // Each component is copied to a local, null-checked and stopped in its own try, so one
        // failure does not skip the later stops.
        DiscordBridge bridge = discordBridge;
        if (bridge != null) {
            try {
                bridge.stop();
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "종료 중 오류 (디스코드 연동)", e);
            }
        }
        FreezeManager freeze = authWaitMode;
        if (freeze != null) {
            try {
                freeze.stop();
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "종료 중 오류 (인증 대기 모드)", e);
            }
        }
        LinkManager manager = linkManager;
        if (manager != null) {
            try {
                manager.reset();
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "종료 중 오류", e);
            }
        }
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; the wait is capped at
            // two seconds, and an interrupt during it is restored on the current thread.
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // After this, isPaired reports false and getGuildName returns null, because both read this
        // field at call time.
        linkManager = null;
        authWaitMode = null;
        discordBridge = null;
    }

    /**
     * PickGuardLink API를 Bukkit ServicesManager에 등록하고, 연결 상태가 바뀌면 API에 알리도록 연결합니다.
     */
    private void registerApi() {
        // Captured into a final local so the anonymous LinkSource can use it.
        final ApiClient apiClient = this.apiClient;
        // Every LinkSource method reads the plugin's current state when called, so values changed
        // by reload appear without rebuilding the API.
        final DefaultLinkApi api = new DefaultLinkApi(new DefaultLinkApi.LinkSource() {
            @Override
            public String getApiBase() {
                return apiClient.getApiBase();
            }

            @Override
            public String getToken() {
                return apiClient.getToken();
            }

            // False both before a manager exists and after onDisable clears it.
            @Override
            public boolean isPaired() {
                LinkManager manager = linkManager;
                return manager != null && manager.isActive();
            }

            @Override
            public String getGuildName() {
                LinkManager manager = linkManager;
                return manager == null ? null : manager.getGuildName();
            }

            @Override
            public boolean isDebug() {
                // Reads the volatile settings once, so the null check and the flag read use the
                // same object.
                PickGuardConfig config = settings;
                return config != null && config.debug;
            }
        }, getDescription().getVersion(), getLogger());
        try {
            // On failure the method returns before linkApi is set and before the status listener
            // is wired, so no change notifications are sent.
            getServer().getServicesManager().register(PickGuardLinkApi.class, api, this, ServicePriority.Normal);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "PickGuardLinkApi 서비스를 등록하지 못했어요 (PickGuardAC 는 config.yml 로 토큰을 읽어요)", e);
            return;
        } catch (LinkageError e) {
            getLogger().log(Level.WARNING, "PickGuardLinkApi 서비스를 등록하지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", e);
            return;
        }
        linkApi = api;
        LinkManager manager = linkManager;
        if (manager != null) {
            // Each status change reported by the link manager fans out to the API's listeners.
            manager.setStatusListener(new Runnable() {
                @Override
                public void run() {
                    api.notifyListeners();
                }
            });
        }
    }

    private void unregisterApi() {
        DefaultLinkApi api = linkApi;
        // Cleared before closing, so a second call finds null and skips close.
        linkApi = null;
        LinkManager manager = linkManager;
        if (manager != null) {
            manager.setStatusListener(null);
        }
        try {
            // Removes every service this plugin registered, not only the API.
            getServer().getServicesManager().unregisterAll(this);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "종료 중 오류 (PickGuardLinkApi 해제)", e);
        }
        if (api != null) {
            api.close();
        }
    }

    /** plugin.yml에 선언된 명령에 실행기와 탭 완성기를 연결합니다. */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        // getCommand gives null when the name is not declared in plugin.yml.
        if (command == null) {
            getLogger().warning("명령 '" + name + "' 을 등록하지 못했어요 (plugin.yml 확인)");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    /** Folia 서버인지 확인합니다. */
    static boolean isFolia() {
        try {
            // Only the class's presence is tested; loading it succeeds on Folia and throws
            // elsewhere.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * config.yml을 다시 읽어 각 구성 요소에 반영합니다.
     *
     * @return 정상이면 null, 그 외엔 config.yml을 읽을 때의 오류 메시지.
     */
    public String reload() {
        // The new config is stored first, then the API client is reconfigured before the link
        // manager restarts and the bridge reconnects, since both were built with that same client.
        PickGuardConfig config = PickGuardConfig.load(this);
        settings = config;
        apiClient.configure(config.apiBase, config.token, config.debug);
        if (sounds != null) {
            sounds.setConfig(config.sounds);
        }
        LinkManager manager = linkManager;
        if (manager != null) {
            manager.start();
        }
        FreezeManager freeze = authWaitMode;
        if (freeze != null) {
            freeze.reload();
        }
        DiscordBridge bridge = discordBridge;
        if (bridge != null) {
            bridge.reconnect();
        }
        if (config.startupError != null) {
            getLogger().warning(config.startupError);
        }
        // Null means the reload succeeded; otherwise the same message that was just logged goes
        // back to the caller.
        return config.startupError;
    }

    /**
     * 작업을 전용 스레드 풀에서 실행하고, 작업 중 오류는 로그로 남깁니다.
     * 풀이 종료됐거나 작업을 받지 않으면 버립니다.
     */
    public void runAsync(final Runnable task) {
        // A local copy avoids reading the field twice; the shutdown check skips obvious cases, and
        // the catch below covers a pool shut down between the check and execute.
        ScheduledThreadPoolExecutor exec = executor;
        if (exec == null || exec.isShutdown()) {
            return;
        }
        try {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable logs each task failure through the plugin logger instead
                    // of passing it to the worker thread's uncaught-exception handler.
                    try {
                        task.run();
                    } catch (Throwable error) {
                        getLogger().log(java.util.logging.Level.WARNING, "작업 중 오류", error);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    public VerifyClient getClaimClient() {
        return claimClient;
    }

    public PickGuardConfig getSettings() {
        return settings;
    }

    /** {@link #getSettings()}의 {@link Messages}에 편하게 접근할 수 있는 접근자. */
    public Messages getMessages() {
        // Reads whichever config reload stored last, so callers get current message texts.
        return settings.messages;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public DiscordBridge getDiscordBridge() {
        return discordBridge;
    }

    public FreezeManager getAuthWaitMode() {
        return authWaitMode;
    }
}
