/*
 * Runs an admin shop plugin whose shops only open while a background heartbeat to a remote
 * dashboard reports the server as ready. onEnable builds the shop registry, GUI listener,
 * user-shop handler, editor and NPC manager, restores the last ready flag from gate.yml, then
 * starts the heartbeat on a single daemon scheduler thread. Each heartbeat sends server info and
 * acknowledged action ids, takes remote user-shop settings and dashboard actions, and schedules
 * the next beat. Actions are de-duplicated, then run on the main server thread, and user-shop
 * snapshots are debounced onto the scheduler thread. Admin subcommands change shops while holding
 * the registry's monitor and save after each change.
 */
package com.zendeno.pickguard.shop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PickGuard 상점 — PickGuardLink 를 통해 대시보드와 연결되는 상점 플러그인.
 */
public final class PickGuardShopPlugin extends JavaPlugin {

    /**
     * Created when the plugin object is built, so getEconomy never returns null. hook() attaches
     * it at enable, on reload, and again when a shop is opened while no economy is available.
     */
    private final VaultEconomy economy = new VaultEconomy();
    private ShopRegistry shopRegistry;
    private ShopGuiListener shopMenu;

    // ── 가드 ───────────────────────────────────────────────────────────────
    private volatile boolean ready; // 기본 안전정지
    /**
     * Shown to players in place of {why} while shops are stopped. setReady keeps it empty whenever
     * the plugin is ready, so its text only matters while stopped.
     */
    private volatile String stopReason = "아직 확인 전";
    /**
     * Read once in initLink and handed to LinkSource through a Supplier. A link plugin loaded
     * after that point is not picked up.
     */
    private volatile String linkPluginVersion;
    /**
     * Null until initLink runs. It holds one daemon thread that runs every heartbeat and debounced
     * snapshot, so those tasks never overlap each other.
     */
    private ScheduledExecutorService scheduler;
    private LinkSource linkSource;
    private ShopApi shopApi;
    private File gateFile;
    /**
     * Counts consecutive failed heartbeats and sets the backoff delay. Only the scheduler thread
     * touches it, and it resets to 0 after any heartbeat call that returns.
     */
    private int failCount;
    // ── 유저상점 ─────────────────────────────────────────────────────────
    private ShopCommandHandler userShops;
    // ── 상점 NPC ──
    private ShopNpcManager npcManager;
    // ── 상점 편집 ──────────────────────────────────────────────────────────
    private ShopEditor shopEditor;
    /** 대시보드가 내려준 유저상점 설정 (null 이면 config 기본값). */
    private volatile ShopApiModels.UserShopSettings remoteSettings;

    /** 다음 하트비트에서 ack 할 조치 id. */
    private final Set<String> handledActionIds = new LinkedHashSet<>();
    /** 이미 받은 조치 id — 반복 실행 방지. */
    private final Set<String> seenActionIds = new LinkedHashSet<>();

    ShopRegistry getShopRegistry() { return shopRegistry; }

    /**
     * The user-shop store belongs to the command handler, so this only works after onEnable has
     * built that handler.
     */
    ShopStore getUserShopStore() { return userShops.shops; }

    ShopEditor getShopEditor() { return shopEditor; }

    ShopNpcManager getNpcManager() { return npcManager; }

    /** 그 상점의 NPC 를 세계에서 치운다. */
    void removeNpc(String kind, String id) {
        // Does nothing until onEnable has created the NPC manager.
        if (npcManager != null) npcManager.removeShopNpc(kind, id);
    }

    // ── 라이프사이클 ───────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Order matters here. The default config is written before anything reads it, and gateFile
        // is set before loadReadyState. The saved ready state is restored before initLink, so the
        // first heartbeat result replaces it.
        ShopBanner.scheduleBanner(this);
        saveDefaultConfig();
        shopRegistry = new ShopRegistry(new File(getDataFolder(), "shops.yml"), getLogger());
        shopMenu = new ShopGuiListener(this);
        getServer().getPluginManager().registerEvents(shopMenu, this);

        // User shops are kept in their own file, separate from the admin shops in shops.yml. The
        // handler receives the store and exposes it as userShops.shops.
        userShops = new ShopCommandHandler(this, new ShopStore(new File(getDataFolder(), "usershops.yml"), getLogger()));
        getServer().getPluginManager().registerEvents(userShops, this);

        shopEditor = new ShopEditor(this);
        getServer().getPluginManager().registerEvents(shopEditor, this);

        // The NPC manager only reports clicks. The callback routes kind "user" to the user-shop
        // handler and every other kind to this class's openShop, which repeats the ready and
        // permission checks.
        npcManager = new ShopNpcManager(this, new File(getDataFolder(), "npcs.yml"), new ShopNpcManager.ShopClickHandler() {
            @Override public void use(Player player, String kind, String id) {
                // 유저상점은 유저상점 쪽에서, 일반 상점은 여기서 연다.
                if ("user".equals(kind)) userShops.openShop(player, id);
                else openShop(player, id);
            }
        }, new ShopNpcManager.ShopPermissions() {
            // Reads the live volatile flag, so NPCs stop and resume together with the heartbeat.
            @Override public boolean isOpen() { return ready; }
            // Admins can manage any NPC. Other players can only manage NPCs of user shops that the
            // handler says they own or manage. Admin-shop NPCs therefore stay admin-only.
            @Override public boolean canManage(Player player, String kind, String id) {
                if (player.hasPermission("pgshop.admin")) return true;
                // 일반 상점 배치는 관리자 전용.
                return "user".equals(kind) && userShops.canManageByName(player, id);
            }
        });
        getServer().getPluginManager().registerEvents(npcManager, this);

        economy.hook();
        gateFile = new File(getDataFolder(), "gate.yml");
        // Only ever turns ready on, from a recent saved state. The heartbeat started on the next
        // line decides the real state.
        loadReadyState();
        initLink(); // 연결 + 하트비트 시작

        warnLossTrades(); // 판매가>구매가 항목을 콘솔에 알린다
        getLogger().info("PickGuardShop " + getDescription().getVersion()
                + " — 상점 " + shopRegistry.size() + "개, 경제 "
                + (economy.isAvailable() ? "연결됨(Vault)" : "아직 없음"));
    }

    @Override
    public void onDisable() {
        // shutdownNow drops pending heartbeats and snapshots. Later schedule calls then throw a
        // rejection, which scheduleHeartbeat and scheduleSnapshot swallow, so the heartbeat chain
        // ends here.
        if (scheduler != null) scheduler.shutdownNow();
    }

    /** 상점이 열려 있는지. */
    boolean isReady() { return ready; }

    String getStopReason() { return stopReason; }

    VaultEconomy getEconomy() { return economy; }

    // ── 유저상점 설정 (대시보드 원격 값이 config 보다 우선) ───────────────

    boolean isUserShopsEnabled() {
        // The volatile field is read once into a local, so the null check and the value use the
        // same settings object even if a heartbeat replaces it in between. A remote value wins
        // only when that specific field is non-null.
        ShopApiModels.UserShopSettings s = remoteSettings;
        return s != null && s.enabled != null ? s.enabled : getConfig().getBoolean("usershops.enabled", true);
    }

    int getMaxPerPlayer() {
        ShopApiModels.UserShopSettings s = remoteSettings;
        // Negative limits clamp to 0. A remote value of -2 gives 0, and with no remote value the
        // config default is 3.
        return s != null && s.maxPerPlayer != null ? Math.max(0, s.maxPerPlayer)
                : Math.max(0, getConfig().getInt("usershops.max-per-player", 3));
    }

    double getFeePercent() {
        ShopApiModels.UserShopSettings s = remoteSettings;
        // A remote fee of null falls back to the config value, which defaults to 0.
        double fee = s != null && s.feePercent != null
                ? s.feePercent : getConfig().getDouble("usershops.fee-percent", 0);
        // NaN is handled first because Math.max and Math.min would pass NaN through. In-range
        // values then clamp to 0..100, so 150 becomes 100 and -5 becomes 0.
        if (Double.isNaN(fee)) return 0;
        return Math.max(0, Math.min(100, fee));
    }

    // ── 유저상점 스냅샷 (디바운스 보고) ──

    private final AtomicBoolean snapshotScheduled = new AtomicBoolean();

    /** 상태가 바뀐 뒤 잠깐 모아서 스냅샷 1회. */
    void scheduleSnapshotSoon() {
        // Waits 5 seconds, so a burst of user-shop changes produces one upload instead of one per
        // change.
        scheduleSnapshot(5000L);
    }

    private void scheduleSnapshot(long delayMs) {
        if (scheduler == null) return;
        // Only one snapshot can be pending at a time. Later calls in the window need nothing more,
        // because the pending task reads the store when it runs, not when it was queued.
        if (!snapshotScheduled.compareAndSet(false, true)) return;
        try {
            scheduler.schedule(new Runnable() {
                @Override public void run() {
                    // The flag clears before sending, so a change made during the upload can queue
                    // another snapshot.
                    snapshotScheduled.set(false);
                    sendSnapshot();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // A scheduler that rejects the task, for example after onDisable, would otherwise
            // leave the flag stuck and block every later snapshot.
            snapshotScheduled.set(false);
        }
    }

    /**
     * Runs on the scheduler thread, either from the debounced task or inline from a heartbeat
     * whose state asks for a snapshot. Failures are only logged, and nothing retries until the
     * next change or request.
     */
    private void sendSnapshot() {
        try {
            // Without pairing there is no dashboard to send to, so the store is not even read.
            if (linkSource == null || !linkSource.isPaired()) return;
            ShopApiModels.SnapshotRequest snapshotRequest = new ShopApiModels.SnapshotRequest();
            snapshotRequest.at = System.currentTimeMillis();
            snapshotRequest.shops = new ArrayList<ShopApiModels.ShopInfo>();
            ShopStore store = userShops.shops;
            // The store's monitor is held only while copying into plain model objects. The network
            // call on the following lines happens after the lock is released.
            synchronized (store) {
                for (OwnedShop ownShop : store.getShops()) {
                    // The upload stops at 2000 shops. Shops beyond that, in store order, are left
                    // out of this snapshot.
                    if (snapshotRequest.shops.size() >= 2000) break; // 최대 2000개까지
                    ShopApiModels.ShopInfo shopInfo = new ShopApiModels.ShopInfo();
                    shopInfo.id = ownShop.name;
                    shopInfo.name = ownShop.title;
                    shopInfo.ownerUuid = ownShop.ownerUuid.toString();
                    shopInfo.ownerName = ownShop.ownerName;
                    shopInfo.createdAt = ownShop.createdAt;
                    shopInfo.closed = ownShop.closed;
                    shopInfo.items = new ArrayList<ShopApiModels.ShopItem>();
                    for (OwnedShop.MarketItem marketItem : ownShop.items) {
                        ShopApiModels.ShopItem shopItem = new ShopApiModels.ShopItem();
                        shopItem.label = ShopCommandHandler.itemName(marketItem.item);
                        shopItem.material = marketItem.item.getType().name();
                        shopItem.buy = marketItem.buyPrice;
                        shopItem.sell = marketItem.sellPrice;
                        shopItem.stock = marketItem.stock;
                        shopInfo.items.add(shopItem);
                    }
                    snapshotRequest.shops.add(shopInfo);
                }
            }
            ShopApiModels.ApiResponse response = shopApi.snapshot(snapshotRequest);
            if (response == null || !response.isOk()) {
                getLogger().warning("유저상점 목록을 보내지 못했어요: " + (response == null ? "응답 없음" : response.code));
            }
        } catch (ApiException ex) {
            getLogger().warning("유저상점 목록을 보내지 못했어요: " + ex.getMessage());
        } catch (RuntimeException ex) {
            getLogger().warning("유저상점 목록을 만들지 못했어요: " + ex);
        }
    }

    // ── 대시보드 조치 (유저상점 삭제/닫기/열기) ──────────────────────────

    /** 메인 스레드에서 돌린다 (Folia 면 전역 스케줄러). */
    private void runOnMainThread(final Runnable body) {
        // On Folia, tasks go to the global region scheduler. If scheduling fails, the task is
        // dropped with a warning rather than run on the calling thread.
        if (FoliaScheduler.isFolia()) {
            if (!FoliaScheduler.scheduleGlobal(Bukkit.getServer(), this, body)) {
                getLogger().warning("Folia 전역 스케줄러에 일을 넣지 못했어요.");
            }
        } else {
            Bukkit.getScheduler().runTask(this, body);
        }
    }

    /**
     * Both action-id sets are guarded by handledActionIds' monitor. seenActionIds stops an action
     * from running twice. An id that arrives again is only re-acknowledged, which covers a
     * dashboard resending because an earlier ack never reached it.
     */
    private void processDashboardActions(final List<ShopApiModels.ShopAction> actions) {
        if (actions == null || actions.isEmpty()) return;
        final List<ShopApiModels.ShopAction> toRun = new ArrayList<ShopApiModels.ShopAction>();
        synchronized (handledActionIds) {
            for (ShopApiModels.ShopAction action : actions) {
                if (action == null || action.id == null) continue;
                if (seenActionIds.contains(action.id)) {
                    handledActionIds.add(action.id); // 이미 실행 — ack 만 다시 보낸다
                    continue;
                }
                seenActionIds.add(action.id);
                toRun.add(action);
            }
            // LinkedHashSet keeps insertion order, so the oldest ids go first. With 503 seen ids,
            // the first three are dropped. An id older than the last 500 could run again if the
            // dashboard resent it.
            while (seenActionIds.size() > 500) {
                seenActionIds.remove(seenActionIds.iterator().next());
            }
        }
        if (toRun.isEmpty()) return;
        // Actions run as one batch on the main thread, the same thread commands and inventory
        // events use for user shops.
        runOnMainThread(new Runnable() {
            @Override public void run() {
                for (ShopApiModels.ShopAction action : toRun) {
                    try {
                        applyDashboardAction(action);
                    } catch (RuntimeException ex) {
                        getLogger().warning("대시보드 처리 " + action.id + " 실패: " + ex);
                    }
                    // 성공/실패 모두 ack 한다.
                    synchronized (handledActionIds) { handledActionIds.add(action.id); }
                }
            }
        });
    }

    /**
     * A shop id the store no longer knows is logged and skipped. The caller still acknowledges it,
     * so the dashboard stops sending it.
     */
    private void applyDashboardAction(ShopApiModels.ShopAction action) {
        OwnedShop ownedShop = userShops.shops.getShopById(action.shopId);
        if (ownedShop == null) {
            // 없는 상점은 건너뛴다.
            getLogger().info("대시보드 처리 " + action.type + " — 유저상점 " + action.shopId + " 이 없어요 (건너뛰어요).");
            return;
        }
        if ("delete".equals(action.type)) {
            // The returned count only feeds the log. Math.max keeps a negative return from
            // printing as a negative number.
            int refundCount = userShops.deleteShop(ownedShop, "대시보드");
            getLogger().info("대시보드에서 유저상점 '" + ownedShop.title + "' (" + ownedShop.ownerName
                    + ") 을 지웠어요. 돌려받을 물건 " + Math.max(0, refundCount) + "묶음.");
        } else if ("close".equals(action.type) || "open".equals(action.type)) {
            // "close" and "open" share one path, differing only in the boolean passed to
            // setClosed. Any other type is logged and ignored.
            boolean close = "close".equals(action.type);
            userShops.setClosed(ownedShop, close, "대시보드");
            getLogger().info("대시보드에서 유저상점 '" + ownedShop.title + "' 을 "
                    + (close ? "닫았어요." : "열었어요."));
        } else {
            getLogger().info("알 수 없는 대시보드 처리: " + action.type);
        }
    }

    // ── 메시지 ─────────────────────────────────────────────────────────────

    /** messages.* 템플릿. */
    String getMessage(String key, String fallback) {
        // Looks up messages.<key> in config.yml and returns the fallback when the key is missing.
        return getConfig().getString("messages." + key, fallback);
    }

    /** prefix + 색코드 변환. */
    String formatMessage(String text) {
        // The prefix is joined to the text before colour translation, so & codes in both the
        // configured prefix and the message are converted.
        return colorize(getConfig().getString("prefix", "&6&l✦ 상점 &8» &r") + text);
    }

    static String colorize(String s) {
        // Converts &-codes into Minecraft's section-sign colour codes. For example, "&a" becomes
        // green.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // ── 연결 + 하트비트 ────────────────────────────────────────────────────

    private void initLink() {
        // Threads are named PickGuardShop-1, -2 and so on, and are daemon threads so they never
        // keep the JVM alive on shutdown.
        final AtomicInteger counter = new AtomicInteger();
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PickGuardShop-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        linkPluginVersion = getLinkPluginVersion();

        // LinkSource receives three ways to reach the link: a lazy service lookup through
        // findLinkApi, the link plugin's config.yml in the sibling data folder, and the cached
        // link plugin version.
        linkSource = new LinkSource(
                new LinkSource.ServiceProvider() {
                    @Override public Object getService() { return findLinkApi(); }
                },
                new File(getDataFolder().getParentFile(),
                        "PickGuardLink" + File.separator + "config.yml"),
                new Supplier<String>() {
                    @Override public String get() { return linkPluginVersion; }
                },
                getLogger());
        linkSource.setExecutor(scheduler);
        // Refreshes once at startup so isPaired already reflects the current state when the first
        // heartbeat runs.
        linkSource.refresh(true); // 시작 때 한 번

        ApiClient core = new ApiClient(getDescription().getVersion(), Bukkit.getName(), getLogger());
        // The API client takes its connection settings from linkSource. ShopApi wraps that client
        // for the snapshot and heartbeat calls.
        core.setConfig(linkSource, false);
        shopApi = new ShopApi(core);

        // The first heartbeat is due immediately. Every later one is scheduled by the previous
        // run.
        scheduleHeartbeat(0);
    }

    /**
     * A negative delay is clamped to 0. If the scheduler has been shut down, the task is not
     * accepted and no further heartbeats run.
     */
    private void scheduleHeartbeat(long delayMs) {
        try {
            scheduler.schedule(new Runnable() {
                @Override public void run() { sendHeartbeat(); }
            }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // 스케줄러 닫힘 — 비활성 중.
        }
    }

    /**
     * The heartbeat chain relies on each path through this method (unpaired, success, API error
     * and other runtime errors) scheduling exactly one next run.
     */
    private void sendHeartbeat() {
        try {
            // Without a pairing, shops stop and the check repeats every 60 seconds. The gate file
            // is rewritten with ready false on each of these checks.
            if (!linkSource.isPaired()) {
                setReady(false, "PickGuardLink 연결이 없어요");
                scheduleHeartbeat(60000);
                return;
            }
            ShopApiModels.ServerInfo info = new ShopApiModels.ServerInfo();
            info.pluginVersion = getDescription().getVersion();
            info.software = Bukkit.getName();
            info.mcVersion = TextUtils.normalizeMcVersion(Bukkit.getBukkitVersion());
            info.folia = FoliaScheduler.isFolia();
            info.onlinePlayers = Bukkit.getOnlinePlayers().size();
            info.linkVersion = linkSource.getVersion();
            info.shops = shopRegistry.size();
            info.userShops = userShops.shops.getShopCount();

            List<String> ackList;
            // The ids are copied under the lock, and the network call runs without it, so
            // main-thread actions can keep adding acknowledgements meanwhile.
            synchronized (handledActionIds) { ackList = new ArrayList<String>(handledActionIds); }
            // If this call throws, the removeAll below is skipped, so the same ids are sent again
            // on the next heartbeat.
            ShopApiModels.ShopState state = shopApi.heartbeat(info, ackList);
            // 보냈으니 비운다 — 그 사이 새로 들어온 id 만 다음에 간다.
            synchronized (handledActionIds) { handledActionIds.removeAll(ackList); }
            // Reset only after the dashboard has answered, so backoff grows only while calls keep
            // failing.
            failCount = 0;
            if (state != null) {
                // Settings are replaced only when the state carries a settings block. If that
                // block's userShops part is null, the getters fall back to config.yml.
                if (state.settings != null) remoteSettings = state.settings.userShops;
                processDashboardActions(state.actions);
                // The snapshot runs inline on this thread before the ready state is updated.
                if (Boolean.TRUE.equals(state.snapshotWanted)) sendSnapshot();
            }
            // Shops serve only when enabled is exactly TRUE and the state string is "ready". A
            // null enabled value counts as off.
            boolean serving = state != null && Boolean.TRUE.equals(state.enabled)
                    && "ready".equals(state.state);
            // The first matching case sets the reason. For example, a state with enabled true,
            // botAbsent null and state "not_connected" is not serving and gets the not-connected
            // reason.
            String reason = serving ? ""
                    : state == null ? "응답이 없어요"
                    : Boolean.TRUE.equals(state.botAbsent) || "bot_absent".equals(state.state)
                    ? "디스코드 서버에 픽가드 봇이 없어요"
                    : "not_connected".equals(state.state)
                    ? "대시보드에서 마크 서버 연결 확인이 안 끝났어요"
                    : "대시보드에서 꺼져 있어요";
            setReady(serving, reason);
            // The next delay comes from the dashboard's nextInMs, passed through
            // Backoff.resolveInterval. A missing state passes null.
            scheduleHeartbeat(Backoff.resolveInterval(state == null ? null : state.nextInMs, false));
        } catch (ApiException ex) {
            failCount++;
            // A rejected token stops the shops and marks the link config token as rejected. Other
            // API failures leave the current ready state unchanged and only back off.
            if (ex.isUnauthorized()) {
                linkSource.markConfigTokenRejected();
                setReady(false, "연결 토큰이 취소됐어요 — PickGuardLink 를 다시 연결해 주세요");
            }
            // Math.random adds jitter, so servers that fail together do not retry at the same
            // moment.
            scheduleHeartbeat(Backoff.computeBackoff(failCount, Math.random()));
        } catch (RuntimeException ex) {
            failCount++;
            scheduleHeartbeat(Backoff.computeBackoff(failCount, Math.random()));
        }
    }

    /**
     * The log line is written only when the state flips. gate.yml is rewritten on every call, so
     * its "at" time advances with each heartbeat.
     */
    private void setReady(boolean value, String reason) {
        boolean changed = ready != value;
        ready = value;
        // Cleared while ready, so {why} is never filled with an old reason after shops reopen.
        stopReason = value ? "" : reason;
        if (changed) {
            if (value) getLogger().info("상점을 켰어요.");
            else getLogger().warning("상점이 멈췄어요: " + reason);
        }
        try {
            YamlConfiguration file = new YamlConfiguration();
            file.set("ready", value);
            file.set("at", System.currentTimeMillis());
            File dir = gateFile.getParentFile();
            // Creates the data folder if it is missing, so the save does not fail on a fresh
            // install.
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            file.save(gateFile);
        } catch (IOException ignored) {
            // 저장 실패는 조용히 — 다음 하트비트에서 다시 쓴다.
        }
    }

    /**
     * Restores ready only if the file says ready and was written at most 604800000 ms (7 days)
     * ago. A save from 8 days ago, or one with no "at" (read as 0), leaves shops stopped.
     */
    private void loadReadyState() {
        try {
            if (!gateFile.isFile()) return;
            YamlConfiguration file = YamlConfiguration.loadConfiguration(gateFile);
            if (file.getBoolean("ready", false)
                    && System.currentTimeMillis() - file.getLong("at", 0L) <= 604800000L) {
                ready = true;
                stopReason = "";
            }
        } catch (RuntimeException ignored) {
            // 읽기 실패는 무시 — 안전쪽(멈춤)에서 시작한다.
        }
    }

    /**
     * Returns the installed link plugin's version, or null when it is absent or the lookup throws.
     */
    private String getLinkPluginVersion() {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("PickGuardLink");
            return plugin == null ? null : plugin.getDescription().getVersion();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The link API class is loaded reflectively, so this plugin still loads without it. A missing
     * class, a LinkageError from an incompatible copy, and any runtime failure all return null.
     */
    private Object findLinkApi() {
        try {
            Class<?> apiClass = Class.forName("com.zendeno.pickguard.api.PickGuardLinkApi", true, getClassLoader());
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
            return provider == null ? null : provider.getProvider();
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // ── 명령어 ─────────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The user-shop command is handed over whole. Its ready and permission checks are left to
        // the handler.
        if (command.getName().equals("유저상점")) return userShops.dispatch(sender, args);
        if (!command.getName().equals("상점")) return false;

        String sub = args.length == 0 ? "" : args[0];
        boolean admin = sender.hasPermission("pgshop.admin");

        // 리로드는 멈춤 상태에서도 동작한다.
        if (sub.equals("리로드") && admin) {
            reloadConfig();
            shopRegistry.reload();
            userShops.shops.reload();
            economy.hook();
            warnLossTrades();
            return reply(sender, "&a&l✔ &a설정과 상점을 다시 읽었어요. (상점 " + shopRegistry.size() + "개)");
        }

        // The stop check comes before the use-permission check, so a stopped server tells everyone
        // why rather than reporting a missing permission.
        if (!ready) {
            return reply(sender, getConfig().getString("messages.stopped",
                    "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})").replace("{why}", stopReason));
        }
        if (!sender.hasPermission("pgshop.use")) return reply(sender, "&c&l✖ &c상점을 쓸 권한이 없어요.");

        // No argument or 목록 lists the shops.
        if (sub.isEmpty() || sub.equals("목록")) return listShops(sender);
        if (sub.equals("열기")) {
            if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /상점 열기 <이름>");
            return openShop(sender, args[1]);
        }

        // 관리 명령 — 관리자 전용. (누리꾼은 목록/열기만)
        if (admin) {
            if (sub.equals("생성")) return createShop(sender, args);
            if (sub.equals("npc") || sub.equals("npc이동")) return handleNpcCommand(sender, args, sub.equals("npc이동"));
            if (sub.equals("npc삭제")) return sender instanceof Player
                    ? reply(sender, "&e&l» &e" + npcManager.removeLookedAtNpc((Player) sender))
                    : reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
            // The NPC is removed first, while getShop can still resolve the name the player typed
            // into the stored name.
            if (sub.equals("삭제") && args.length >= 2 && shopRegistry.getShop(args[1]) != null) {
                removeNpc("admin", shopRegistry.getShop(args[1]).name); // 가게가 사라지기 전에 NPC 를 치운다
            }
            if (sub.equals("삭제")) {
                if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /상점 삭제 <이름>");
                return reply(sender, shopRegistry.deleteShop(args[1])
                        ? "&a&l✔ &a상점 '" + args[1] + "' 을 지웠어요." : "&c&l✖ &c그런 상점이 없어요.");
            }
            if (sub.equals("제목")) return setShopTitle(sender, args);
            if (sub.equals("설정")) {
                if (!(sender instanceof Player)) return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
                if (args.length < 2 || shopRegistry.getShop(args[1]) == null)
                    return reply(sender, "&c&l✖ &c사용법: /상점 설정 <이름>");
                // Opens the admin editor at page 0, using the registry's stored name instead of
                // the typed argument.
                shopEditor.openAdminEditor((Player) sender, shopRegistry.getShop(args[1]).name, 0);
                return true;
            }
            if (sub.equals("추가")) return addShopItem(sender, args);
            if (sub.equals("가격")) return setItemPrice(sender, args);
            if (sub.equals("제거")) return removeShopItem(sender, args);
            if (sub.equals("정보")) return showShopInfo(sender, args);
        }

        // 그 외엔 상점 이름으로 열기 (/상점 <이름>)
        return openShop(sender, sub);
    }

    /**
     * With move set, the existing NPC for the shop is relocated. Otherwise a new NPC is made whose
     * name tag shows the shop's window title. createShopNpc returns null on success or an error
     * text.
     */
    private boolean handleNpcCommand(CommandSender sender, String[] args, boolean move) {
        if (!(sender instanceof Player)) return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /상점 " + (move ? "npc이동" : "npc") + " <이름>");
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        Player player = (Player) sender;
        if (move) {
            return reply(sender, "&e&l» &e" + npcManager.moveShopNpc(player, "admin", shop.name));
        }
        // NPC 이름표: 상점 창 제목.
        String nameTag = colorize("&6&l[상점] &f&l" + shop.title);
        String error = npcManager.createShopNpc(player, "admin", shop.name, nameTag);
        return reply(sender, error == null
                ? "&a&l✔ &a'" + shop.name + "' NPC 를 만들었어요. 누르면 상점이 열려요. (지우기: NPC 를 보고 /상점 npc삭제)"
                : "&c&l✖ &c" + error);
    }

    /**
     * Sends two messages: shop names joined with grey commas, then a hint on how to open one.
     */
    private boolean listShops(CommandSender sender) {
        List<Shop> shops = shopRegistry.getShops();
        if (shops.isEmpty()) {
            return reply(sender, "&7만들어진 상점이 아직 없어요."
                    + (sender.hasPermission("pgshop.admin") ? " /상점 생성 <이름> 으로 만들어요." : ""));
        }
        StringBuilder sb = new StringBuilder("&6&l상점 목록 &8| &f");
        for (int i = 0; i < shops.size(); i++) {
            sb.append(i > 0 ? "&7, &f" : "").append(shops.get(i).name);
        }
        reply(sender, sb.toString());
        return reply(sender, "&7/상점 <이름> 으로 열어요.");
    }

    /**
     * Repeats the ready and pgshop.use checks because NPC clicks call this method directly,
     * bypassing onCommand.
     */
    private boolean openShop(CommandSender sender, String name) {
        if (!(sender instanceof Player)) return reply(sender, "&c&l✖ &c게임 안에서만 열 수 있어요.");
        if (!ready) {
            return reply(sender, getConfig().getString("messages.stopped",
                    "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})").replace("{why}", stopReason));
        }
        if (!sender.hasPermission("pgshop.use")) return reply(sender, "&c&l✖ &c상점을 쓸 권한이 없어요.");
        Shop shop = shopRegistry.getShop(name);
        if (shop == null) return reply(sender, "&c&l✖ &c'" + name + "' 상점이 없어요. /상점 목록");
        // Tries hooking the economy again, so an economy plugin enabled after this one is still
        // picked up before the menu opens.
        if (!economy.isAvailable()) economy.hook(); // 늦게 켜진 경제 플러그인을 다시 잡아본다
        shopMenu.openShop((Player) sender, shop, 0);
        return true;
    }

    // ── 관리 서브명령 ──────────────────────────────────────────────────────

    private boolean createShop(CommandSender sender, String[] args) {
        // Rows default to 6 when no third argument is given. Non-numeric row text is rejected
        // here. A null from createShop is reported as a name that already exists.
        if (args.length < 2 || !ShopRegistry.isValidName(args[1])) {
            return reply(sender, "&c&l✖ &c사용법: /상점 생성 <이름> [줄 수 2~6]  (이름: 한글·영문·숫자·_·- 1~16자)");
        }
        int rows = 6;
        if (args.length > 2) {
            try { rows = Integer.parseInt(args[2]); }
            catch (NumberFormatException ignored) {
                return reply(sender, "&c&l✖ &c줄 수는 2 ~ 6 숫자예요.");
            }
        }
        Shop shop = shopRegistry.createShop(args[1], rows);
        return reply(sender, shop == null
                ? "&c&l✖ &c이미 있는 이름이에요."
                : "&a&l✔ &a상점 '" + shop.name + "' 을 만들었어요. 손에 물건을 들고 /상점 추가 " + shop.name + " <구매가> <판매가>");
    }

    /**
     * Joins every argument from the third onward with single spaces. For "/상점 제목 광산 &6광물 상점" the
     * title becomes "&6광물 상점". Codes are stored raw and colourised only for display.
     */
    private boolean setShopTitle(CommandSender sender, String[] args) {
        if (args.length < 3) return reply(sender, "&c&l✖ &c사용법: /상점 제목 <이름> <창 제목...>  (&색 코드 사용 가능)");
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        StringBuilder title = new StringBuilder();
        for (int i = 2; i < args.length; i++) title.append(i > 2 ? " " : "").append(args[i]);
        shop.title = title.toString();
        shopRegistry.save();
        return reply(sender, "&a&l✔ &a창 제목을 바꿨어요: " + colorize(shop.title));
    }

    /**
     * A negative price marks that direction (buy or sell) as not allowed, and NaN marks text that
     * failed to parse. An item with both prices negative is refused.
     */
    private boolean addShopItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 4) {
            return reply(sender, "&c&l✖ &c사용법: /상점 추가 <이름> <구매가> <판매가>  (손에 든 물건 · 가격 -1 = 불가)");
        }
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        ItemStack held = ((Player) sender).getItemInHand();
        if (held == null || held.getType() == Material.AIR) {
            return reply(sender, "&c&l✖ &c손에 물건을 들어 주세요.");
        }
        double buy = NumberParser.parseAmount(args[2]);
        double sell = NumberParser.parseAmount(args[3]);
        if (Double.isNaN(buy) || Double.isNaN(sell)) return reply(sender, "&c&l✖ &c가격은 숫자예요. (-1 이면 사거나 팔 수 없어요)");
        if (buy < 0 && sell < 0) {
            return reply(sender, "&c&l✖ &c사는 가격과 파는 가격이 둘 다 불가면 넣을 수 없어요.");
        }
        // A one-item copy is stored, so prices are per single item and the stack in the player's
        // hand is left untouched.
        ItemStack one = held.clone();
        one.setAmount(1);
        // The same shopRegistry lock is used by price edits, removals and the startup scan.
        synchronized (shopRegistry) {
            shop.items.add(new Shop.ShopItem(one, buy, sell, shop.nextFreeSlot()));
            shopRegistry.save();
        }
        // 판매가가 구매가보다 높으면 경고한다.
        if (Money.isSellAboveBuy(buy, sell)) warnIfSellAboveBuy(sender, buy, sell);
        // The item was appended, so the list size after adding is its 1-based number in /상점 정보.
        return reply(sender, "&a&l✔ &a'" + shop.name + "' 에 " + ShopGuiListener.getItemName(one)
                + " 를 넣었어요 (번호 " + shop.items.size() + "). 구매 " + formatPrice(buy) + " · 판매 " + formatPrice(sell));
    }

    /**
     * The number is turned into a 0-based index outside the lock and checked again inside it. With
     * 3 items and number 3, the index is 2; if an item was removed meanwhile, size 2 fails the
     * check instead of editing a different item.
     */
    private boolean setItemPrice(CommandSender sender, String[] args) {
        if (args.length < 5) return reply(sender, "&c&l✖ &c사용법: /상점 가격 <이름> <번호> <구매가> <판매가>");
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        int index = parseItemIndex(args[2], shop);
        if (index < 0) {
            return reply(sender, "&c&l✖ &c번호는 1 ~ " + shop.items.size()
                    + " 이에요. /상점 정보 " + shop.name);
        }
        double buy = NumberParser.parseAmount(args[3]);
        double sell = NumberParser.parseAmount(args[4]);
        if (Double.isNaN(buy) || Double.isNaN(sell)) return reply(sender, "&c&l✖ &c가격은 숫자예요. (-1 이면 불가)");
        if (buy < 0 && sell < 0) {
            return reply(sender, "&c&l✖ &c사는 가격과 파는 가격이 둘 다 불가면 안 돼요. 지우려면 /상점 제거");
        }
        // 같은 자리가 제거/추가로 당겨졌을 수 있다 — 그 사이 해당 칸에 물건이 있어야만 가격을 바꾼다.
        synchronized (shopRegistry) {
            if (index < shop.items.size()) {
                shop.items.get(index).buyPrice = buy;
                shop.items.get(index).sellPrice = sell;
                shopRegistry.save();
            } else return reply(sender, "&c&l✖ &c번호가 바뀌었어요. 다시 확인해 주세요.");
        }
        reply(sender, "&a&l✔ &a바꿨어요: 구매 " + formatPrice(buy) + " · 판매 " + formatPrice(sell));
        if (Money.isSellAboveBuy(buy, sell)) warnIfSellAboveBuy(sender, buy, sell);
        return true;
    }

    /**
     * Removing an item shifts every later item down by one. Numbers seen earlier in /상점 정보 are no
     * longer accurate for the items after it.
     */
    private boolean removeShopItem(CommandSender sender, String[] args) {
        if (args.length < 3) return reply(sender, "&c&l✖ &c사용법: /상점 제거 <이름> <번호>");
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        int index = parseItemIndex(args[2], shop);
        if (index < 0) return reply(sender, "&c&l✖ &c번호는 1 ~ " + shop.items.size() + " 이에요.");
        Shop.ShopItem removed;
        synchronized (shopRegistry) {
            if (index < shop.items.size()) {
                removed = shop.items.remove(index);
                shopRegistry.save();
            } else return reply(sender, "&c&l✖ &c번호가 바뀌었어요. 다시 확인해 주세요.");
        }
        return reply(sender, "&a&l✔ &a" + ShopGuiListener.getItemName(removed.item)
                + " 를 뺐어요. (뒤 번호가 하나씩 당겨져요)");
    }

    private boolean showShopInfo(CommandSender sender, String[] args) {
        if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /상점 정보 <이름>");
        Shop shop = shopRegistry.getShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 상점이 없어요.");
        reply(sender, "&f&l" + shop.name + " &8| 제목 " + colorize(shop.title)
                + " &7· " + shop.rows + "줄 · 물건 " + shop.items.size() + "개 · " + shop.pageCount() + "쪽");
        int cap = Math.min(shop.items.size(), 30);
        for (int i = 0; i < cap; i++) {
            Shop.ShopItem item = shop.items.get(i);
            reply(sender, "&7" + (i + 1) + ". &f" + ShopGuiListener.getItemName(item.item)
                    + " &7구매 " + formatPrice(item.buyPrice) + " 판매 " + formatPrice(item.sellPrice)
                    + (Money.isSellAboveBuy(item.buyPrice, item.sellPrice) ? " &c⚠ 판매>구매" : ""));
        }
        if (shop.items.size() > cap) reply(sender, "&7… 외 " + (shop.items.size() - cap) + "개");
        return true;
    }

    /**
     * Accepts a 1-based number after trimming spaces and returns its 0-based index. Non-numeric
     * text or anything outside 1..size returns -1, so an empty shop rejects every number.
     */
    private static int parseItemIndex(String raw, Shop shop) {
        try {
            int n = Integer.parseInt(raw.trim());
            return n >= 1 && n <= shop.items.size() ? n - 1 : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** 판매가가 구매가보다 높다고 알려준다. */
    void warnIfSellAboveBuy(CommandSender sender, double buy, double sell) {
        // Prices are formatted through the economy, so the warning uses the same currency format
        // as purchases.
        reply(sender, "&e&l⚠ 판매가 &f&l" + economy.format(sell) + " &e> 구매가 &f&l" + economy.format(buy)
                + " &e— 손님이 사고팔기만 반복해도 돈이 생겨요. 의도한 게 아니면 가격을 고쳐 주세요.");
    }

    /** 시작할 때 판매가>구매가 항목을 콘솔에 알린다. */
    private void warnLossTrades() {
        // Every sell-above-buy item is counted, but only the first 20 are logged. For 25 such
        // items, 20 lines are written and then "… 외 5줄".
        int warned = 0;
        int total = 0;
        synchronized (shopRegistry) {
            for (Shop shop : shopRegistry.getShops()) {
                for (int i = 0; i < shop.items.size(); i++) {
                    Shop.ShopItem item = shop.items.get(i);
                    if (!Money.isSellAboveBuy(item.buyPrice, item.sellPrice)) continue;
                    total++;
                    if (warned++ < 20) { // 콘솔 도배 방지
                        getLogger().warning("판매가>구매가 (사고팔기 반복으로 돈이 생겨요): 상점 '" + shop.name
                                + "' " + (i + 1) + "번 " + ShopCommandHandler.itemName(item.item)
                                + " — 구매 " + item.buyPrice + " · 판매 " + item.sellPrice);
                    }
                }
            }
        }
        if (total > 20) getLogger().warning("… 외 " + (total - 20) + "줄 더 있어요. /상점 정보 <이름> 으로 확인해요.");
    }

    // ── 유틸 ───────────────────────────────────────────────────────────────

    private String formatPrice(double price) {
        // A negative price means that direction is not allowed and shows as 불가 instead of an
        // amount.
        return price < 0 ? "불가" : economy.format(price);
    }

    /**
     * Always returns true, so handlers can return this call directly and Bukkit never prints the
     * command's usage text.
     */
    private boolean reply(CommandSender sender, String message) {
        sender.sendMessage(formatMessage(message));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Nothing is suggested while shops are stopped or without permission, mirroring what
        // onCommand would allow.
        List<String> out = new ArrayList<String>();
        if (command.getName().equals("유저상점")) {
            return ready && sender.hasPermission("pgshop.usershop")
                    ? userShops.tabComplete(sender, args) : out;
        }
        if (!ready || !sender.hasPermission("pgshop.use")) return out;
        boolean admin = sender.hasPermission("pgshop.admin");
        if (args.length == 1) {
            // The lowercase prefix matches subcommands and shop names case-insensitively for Latin
            // letters. Hangul has no case, so it is unaffected.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> subs = new ArrayList<String>();
            subs.add("목록");
            subs.add("열기");
            if (admin) {
                for (String s : new String[]{"생성", "삭제", "제목", "설정", "추가", "가격", "제거", "정보", "리로드"}) subs.add(s);
            }
            for (String sub : subs) if (sub.startsWith(prefix)) out.add(sub);
            // 상점 이름도 탭 완성에 올린다 — /상점 <이름> 직접 열기용.
            for (Shop shop : shopRegistry.getShops()) {
                if (shop.name.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(shop.name);
            }
        } else if (args.length == 2 && !args[0].equals("생성") && !args[0].equals("리로드")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            for (Shop shop : shopRegistry.getShops()) {
                if (shop.name.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(shop.name);
            }
        }
        return out;
    }
}
