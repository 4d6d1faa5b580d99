/*
 * Holds players whose account link is not confirmed at a safe location until verification arrives,
 * while a freeze mode is on. On join a player may be marked pending. An asynchronous LinkManager
 * check then resolves a LinkStatus, and the FreezeRules decision is applied on the player's own
 * thread by freeze or unfreeze. Each frozen player gets a repeating 40-tick task that pulls them
 * back, refreshes the title and action bar, and sends reminders. Original positions persist in
 * FreezeOriginStore so release can send players back. A LinkVerifier watchdog polls through
 * FreezeHost, and external results arrive through setLinked and onLinkResult, all sharing four
 * concurrent maps.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;
import com.zendeno.pickguard.link.SoundNotifier.SoundEvent;
import com.zendeno.pickguard.link.FreezeRules.FreezeDecision;
import com.zendeno.pickguard.link.LinkModels.JoinResult;
import com.zendeno.pickguard.link.LinkModels.Settings;
import com.zendeno.pickguard.link.LinkModels.PlayerRecord;
import com.zendeno.pickguard.link.FreezeModels.FreezeSettings;
import com.zendeno.pickguard.link.FreezeModels.LinkStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * 인증 대기 모드.
 */
public final class FreezeManager {

    private final PickGuardPlugin plugin;
    private final SoundNotifier sounds;
    private final FreezeOriginStore originStore;
    private final LinkVerifier watchdog;
    private final FreezeListener listener;

    /**
     * One entry per player who is frozen or in a test session; presence here is what "frozen"
     * means. Entries are swapped only with putIfAbsent or conditional remove, so racing threads
     * cannot install two.
     */
    private final ConcurrentHashMap<UUID, FreezeEntry> states = new ConcurrentHashMap<UUID, FreezeEntry>();
    /**
     * Players whose asynchronous join check is still running and who would be frozen by it.
     * Entries are removed when the freeze resolves, when the player leaves, or when the mode turns
     * off.
     */
    private final Set<UUID> pendingUuids = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /**
     * Cached bypass result per online player, filled on join and start and dropped on quit;
     * FreezeHost also uses its keys as the online roster.
     */
    private final ConcurrentHashMap<UUID, Boolean> bypassStatus = new ConcurrentHashMap<UUID, Boolean>();
    /**
     * Players marked as linked, or reported as unlinked by onLinkResult, in this session;
     * setLinked uses membership to pick RELOCK instead of JOIN. Cleared on join and quit.
     */
    private final Set<UUID> linkedUuids = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    /**
     * CommandParser defaults stay in use until reloadConfig replaces them with the actually
     * registered names and aliases.
     */
    private volatile List<String> loginCommands = CommandParser.allAliases;
    private volatile List<String> pickguardCommands = CommandParser.rootAliases;
    private volatile FreezeModels.SavedLocation defaultLocation;
    /**
     * Spawn set by rememberLocation that takes priority for 120 s, or until onSettingsChanged sees
     * a shared spawn near it.
     */
    private volatile FreezeModels.SavedLocation pendingLocation;
    private volatile long pendingLocationUntil;
    /** allowCommands 정규화 캐시. */
    private volatile List<String> cachedAllowSource;
    /**
     * Normalized form of the last allowCommands list, recomputed when getAllowCommands sees a
     * different list object.
     */
    private volatile List<String> cachedAllowCommands = Collections.emptyList();

    /**
     * Last observed mode state, used by onSettingsChanged to react only to on/off edges.
     */
    private volatile boolean freezeActive;
    private volatile boolean stopped;

    /**
     * Given to CommandParser so a name counts as an existing command only when another plugin owns
     * it; any runtime or linkage error while asking Bukkit is treated as "no such command".
     */
    private final CommandParser.CommandFilter commandExists = new CommandParser.CommandFilter() {
        @Override
        public boolean accepts(String name) {
            // 다른 플러그인이 등록한 명령인지 확인합니다.
            try {
                PluginCommand command = Bukkit.getPluginCommand(name);
                return command != null && command.getPlugin() != plugin;
            } catch (RuntimeException ex) {
                return false;
            } catch (LinkageError ex) {
                return false;
            }
        }
    };

    public FreezeManager(PickGuardPlugin plugin, SoundNotifier sounds) {
        this.plugin = plugin;
        this.sounds = sounds;
        // Original positions of frozen players are kept in freeze-origins.json in the plugin data
        // folder, so they survive restarts.
        this.originStore = new FreezeOriginStore(new File(plugin.getDataFolder(), "freeze-origins.json"), plugin.getLogger());
        // The watchdog sees this manager only through the FreezeHost view.
        this.watchdog = new LinkVerifier(new FreezeHost());
        this.listener = new FreezeListener(this);
    }

    /**
     * Order matters: stopped is cleared first so isFreezeActive can return true, config is read
     * before listeners are registered so command lists are ready, and freezeActive is captured
     * last so the first onSettingsChanged compares against the real state.
     */
    public void start(ScheduledExecutorService service) {
        stopped = false;
        originStore.load(System.currentTimeMillis());
        reloadConfig();
        int registered = listener.registerListeners(plugin);
        debug("이벤트 " + registered + "개 등록");
        // 현재 접속자의 우회권을 다시 읽습니다.
        try {
            // Players already online at (re)start never fire a join event, so their bypass state
            // is seeded here; a failure leaves the map partly filled.
            for (Player player : Bukkit.getOnlinePlayers()) {
                bypassStatus.put(player.getUniqueId(), isBypassing(player));
            }
        } catch (RuntimeException ex) { }
        freezeActive = isFreezeActive();
        watchdog.start(service);
    }

    /**
     * Setting stopped first makes freeze and runFreezeTask refuse new work while the repeating
     * tasks are cancelled.
     */
    public void stop() {
        stopped = true;
        watchdog.stop();
        boolean folia = Reflect.isRegionized();
        for (FreezeEntry entry : states.values()) {
            CancelHandle handle = entry.task;
            if (handle != null) {
                try { handle.cancel(); } catch (RuntimeException ignored) { }
            }
            // On regionized servers the entries are dropped without touching the player; only
            // elsewhere are titles cleared from this thread.
            if (!folia) {
                Player player = Bukkit.getPlayer(entry.uuid);
                if (player != null) TitleSender.clearTitle(player);
            }
        }
        states.clear();
        pendingUuids.clear();
        // Origins are saved synchronously and not forgotten, so a player frozen at shutdown can
        // still be sent back by the origin branch of onPlayerJoin.
        originStore.save();
    }

    /** 재시작 없이 설정을 반영합니다. */
    public void reload() {
        reloadConfig();
    }

    private void reloadConfig() {
        PickGuardConfig settings = plugin.getSettings();
        defaultLocation = settings == null ? null : settings.freezeSpawn;
        // Login commands are the names and aliases of two registered commands combined, each
        // falling back to its CommandParser default list.
        loginCommands = CommandParser.combineLists(
                lookupCommandNames("\uc778\uc99d", CommandParser.verifyAliases),
                lookupCommandNames("\ub514\uc2a4\ucf54\ub4dc", CommandParser.discordAliases));
        pickguardCommands = lookupCommandNames("pickguard", CommandParser.rootAliases);
    }

    /** 실제 등록된 명령 이름과 별칭을 대기 모드 허용 목록에 포함합니다. */
    private List<String> lookupCommandNames(String commandName, List<String> fallback) {
        try {
            PluginCommand command = plugin.getCommand(commandName);
            if (command == null) return fallback;
            return CommandParser.mergeAliases(command.getName(), command.getAliases(), fallback);
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private LinkManager getLinkManager() {
        return plugin.getLinkManager();
    }

    /**
     * False without a link manager, after stop, while the manager is inactive or reports the bot
     * absent; true only when the policy's unlinked mode resolves to "freeze".
     */
    boolean isFreezeActive() {
        LinkManager manager = getLinkManager();
        if (manager == null || stopped || !manager.isActive() || manager.isBotAbsent()) return false;
        Settings policy = manager.getSettings();
        return policy != null && "freeze".equals(policy.resolveUnlinkedMode());
    }

    /**
     * Never returns null: without a policy or its freeze block a default FreezeSettings is used.
     */
    FreezeSettings getFreezeSettings() {
        LinkManager manager = getLinkManager();
        Settings policy = manager == null ? null : manager.getSettings();
        return policy == null || policy.freeze == null ? new FreezeSettings() : policy.freeze;
    }

    /**
     * Priority: remote policy failOpen when set, then the local config flag; with no config at all
     * it defaults to true.
     */
    private boolean isFailOpen() {
        LinkManager manager = getLinkManager();
        Settings policy = manager == null ? null : manager.getSettings();
        if (policy != null && policy.failOpen != null) return policy.failOpen;
        PickGuardConfig settings = plugin.getSettings();
        return settings == null || settings.failOpen;
    }

    /**
     * The cache is keyed by reference, so a new list object from a settings change triggers
     * renormalization and repeated calls reuse the result.
     */
    List<String> getAllowCommands() {
        List<String> source = getFreezeSettings().allowCommands;
        if (source != cachedAllowSource) {
            cachedAllowCommands = CommandParser.normalizeAliases(source);
            cachedAllowSource = source;
        }
        return cachedAllowCommands;
    }

    /**
     * A test session may also run the pickguard test command so the player can end it; everyone
     * else is limited to login commands and the allow list.
     */
    boolean isCommandAllowed(UUID uuid, String message) {
        FreezeEntry entry = getState(uuid);
        if (entry != null && entry.isTest() && CommandParser.isFreezeTestCommand(message, pickguardCommands, commandExists)) {
            return true;
        }
        return CommandParser.matchesCommand(message, loginCommands, getAllowCommands(), commandExists);
    }

    /**
     * The pinned spawn is dropped once the new settings carry a spawn near it, since the shared
     * value has caught up; then only a real change of mode is acted on.
     */
    void onSettingsChanged(Settings before, Settings after) {
        FreezeModels.SavedLocation pinned = pendingLocation;
        if (pinned != null && after != null && after.freeze != null && pinned.isNear(after.freeze.spawn)) {
            pendingLocation = null;
        }

        boolean enabled = isFreezeActive();
        // 모드가 꺼지면 예약 대기를 비웁니다.
        if (!enabled) pendingUuids.clear();
        if (enabled == freezeActive) return;
        freezeActive = enabled;
        debug("인증 대기 모드 " + (enabled ? "켜짐" : "꺼짐"));
        // 모드가 켜지면 감시를 바로 돌립니다.
        if (enabled) watchdog.getPlanner().trigger();
    }

    // ── 접속 ──

    boolean isTracked(UUID uuid) {
        // True while the player is frozen or still waiting for the join check.
        return uuid != null && (states.containsKey(uuid) || pendingUuids.contains(uuid));
    }

    /**
     * True only between join and the freeze decision, before any entry exists.
     */
    boolean isPendingOnly(UUID uuid) {
        return uuid != null && pendingUuids.contains(uuid) && !states.containsKey(uuid);
    }

    FreezeEntry getState(UUID uuid) {
        return uuid == null ? null : states.get(uuid);
    }

    /** 실제 프리징된(테스트 아닌) 플레이어 수. */
    int countUnverified() {
        int count = 0;
        for (FreezeEntry entry : states.values()) {
            if (!entry.isTest()) count++;
        }
        return count;
    }

    boolean isChatBlocked() {
        return getFreezeSettings().isChatBlocked();
    }

    boolean isInteractBlocked() {
        return getFreezeSettings().isInteractBlocked();
    }

    SoundNotifier getSounds() {
        return sounds;
    }

    /** 우회권을 평가합니다. */
    boolean isBypassing(Player player) {
        PickGuardConfig settings = plugin.getSettings();
        try {
            if (settings != null && settings.isBypassed(player.getName(), player.getUniqueId().toString())) {
                return true;
            }
            if (player.isOp()) {
                return settings == null || settings.bypassOps;
            }
            return player.hasPermission("pickguard.bypass");
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Runs on the join thread: caches bypass, marks the player pending, then checks the link
     * asynchronously and applies the FreezeRules decision back on the player's thread.
     */
    void onPlayerJoin(final Player player) {
        final UUID uuid = player.getUniqueId();
        final String key = uuid.toString();
        final boolean bypass = isBypassing(player);
        bypassStatus.put(uuid, bypass);
        // Clears a stale flag from an earlier session so a later freeze is not labelled RELOCK by
        // mistake.
        linkedUuids.remove(uuid);

        final LinkManager manager = getLinkManager();
        // With no active link manager nothing is tracked, but the bypass cache above is still
        // filled.
        if (manager == null || !manager.isActive()) return;

        final boolean modeOn = isFreezeActive();
        final long now = System.currentTimeMillis();
        // 604800000 ms is 7 × 24 × 3600 × 1000, so remembered means the join tracker saw this UUID
        // linked within the last seven days.
        final boolean remembered = manager.getJoinTracker().isLinkedWithin(key, now, 604800000L);
        // Marked before the asynchronous check so isTracked already reports the player while it
        // runs.
        if (FreezeRules.isLinkPending(modeOn, bypass, remembered)) {
            pendingUuids.add(uuid);
        }
        // Player data is copied on the join thread, before the work moves to an async thread.
        final PlayerRecord info = LinkManager.toPlayerInfo(player);
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                LinkStatus status;
                try {
                    // A kick result ends tracking with no freeze; a null result or one without
                    // linked data counts as NOT_LINKED.
                    JoinResult result = manager.join(info);
                    if (result != null && result.isKick()) {
                        pendingUuids.remove(uuid);
                        return;
                    }
                    status = result != null && result.linked != null ? LinkStatus.LINKED : LinkStatus.NOT_LINKED;
                } catch (ApiException error) {
                    // FreezeRules maps the API error to a status; FAILED later turns into the
                    // API_DOWN freeze reason.
                    status = FreezeRules.statusForFailure(error);
                    debug("접속 확인 실패 " + info.name + ": " + error.errorCode
                            + (error.status > 0 ? " (HTTP " + error.status + ")" : ""));
                }
                if (status == LinkStatus.LINKED) linkedUuids.add(uuid);
                final LinkStatus resolved = status;
                // 정책을 다시 읽어 판정합니다.
                final FreezeDecision decision = FreezeRules.decideAction(isFreezeActive(), bypass, resolved, remembered, isFailOpen());
                // The player may have left during the check, in which case only the pending mark
                // is cleared.
                Player current = Bukkit.getPlayer(uuid);
                if (current == null) {
                    pendingUuids.remove(uuid);
                    return;
                }
                runFreezeTask(current, new Runnable() {
                    @Override
                    public void run() {
                        pendingUuids.remove(uuid);
                        // Pending is cleared before the online check, so an offline player never
                        // stays marked.
                        if (!current.isOnline()) return;
                        if (decision == FreezeDecision.FREEZE) {
                            // A failed check gives API_DOWN; otherwise a player linked within
                            // seven days gives RELOCK, and anyone else JOIN.
                            FreezeReason reason = resolved == LinkStatus.FAILED ? FreezeReason.API_DOWN
                                    : (remembered ? FreezeReason.RELOCK : FreezeReason.JOIN);
                            freeze(current, reason);
                        } else if (originStore.contains(key) && !states.containsKey(uuid)) {
                            // 복귀 위치가 남은 플레이어는 확인된 결과로만 해제합니다.
                            if (resolved == LinkStatus.LINKED) unfreeze(current, true);
                            else if (resolved != LinkStatus.FAILED && !isFreezeActive()) unfreeze(current, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops all per-player state. A test session's origin is forgotten, but a real freeze keeps
     * its origin so the next join can still restore the player.
     */
    void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        FreezeEntry entry = states.remove(uuid);
        if (entry != null) {
            cancelTask(entry);
            if (entry.isTest()) originStore.forget(uuid.toString());
        }
        pendingUuids.remove(uuid);
        bypassStatus.remove(uuid);
        linkedUuids.remove(uuid);
        sounds.clearCooldown(uuid);
        scheduleSave();
    }

    // ── 동결 / 해제 ──

    void freeze(Player player, FreezeReason reason) {
        if (player == null || !player.isOnline() || stopped) return;
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        FreezeEntry existing = states.get(uuid);
        // 테스트 세션을 실제 동결로 바꾸는 경우입니다.
        boolean upgrade = existing != null && existing.isTest() && reason != FreezeReason.TEST;

        // A repeat RELOCK on a real freeze only refreshes the 6 s relock window: at now = 1000 it
        // sets relockUntil = 7000, and titles show the relock text until then.
        if (existing != null && !upgrade) {
            if (reason == FreezeReason.RELOCK && !existing.isTest()) {
                existing.relockUntil = now + 6000L;
                sendFreezeTitle(player, existing, true);
            }
            return;
        }

        // 테스트 세션은 정책 변화와 무관하게 성립합니다. 실제 동결만 최종 정책을 다시 확인합니다.
        if (reason != FreezeReason.TEST) {
            boolean bypass = isBypassing(player);
            bypassStatus.put(uuid, bypass);
            // A player who gained bypass, or a mode that went off, also clears the pending mark so
            // the player is not left tracked.
            if (bypass || !isFreezeActive()) {
                pendingUuids.remove(uuid);
                return;
            }
        }

        // The test entry is removed only if it is still the same object; if another thread
        // replaced it, this call gives up. The test's repeating task is then cancelled.
        if (upgrade && !states.remove(uuid, existing)) return;
        if (upgrade) cancelTask(existing);

        FreezeEntry entry = new FreezeEntry(uuid, reason, now);
        if (reason == FreezeReason.RELOCK) entry.relockUntil = now + 6000L;
        // putIfAbsent keeps a single entry when two freezes race; the loser returns before any
        // teleport or message.
        if (states.putIfAbsent(uuid, entry) != null) return;

        pendingUuids.remove(uuid);

        // 원래 위치를 기억해 둡니다.
        FreezeModels.SavedLocation origin = fromLocation(player.getLocation());
        // The save is scheduled only when remember reports that the store changed.
        if (origin != null && originStore.remember(uuid.toString(), origin, now)) scheduleSave();

        try {
            // The player leaves any vehicle before the teleport; failures are ignored.
            if (player.isInsideVehicle()) player.leaveVehicle();
        } catch (RuntimeException ignored) { }
        // Without any safe location the player stays where they are but is still frozen.
        Location spawn = findSafeLocation();
        if (spawn != null) teleportBack(player, spawn);

        Messages messages = plugin.getMessages();
        sendFreezeTitle(player, entry, true);
        // Each reason sends its own chat lines; only RELOCK plays the UNLINKED sound.
        switch (reason) {
            case RELOCK:
                sendIfPresent(player, messages.formatKey("freeze-relock-chat"));
                sounds.play(player, SoundEvent.UNLINKED);
                break;
            case API_DOWN:
                sendIfPresent(player, messages.formatKey("freeze-chat"));
                sendIfPresent(player, messages.formatKey("freeze-api-down"));
                break;
            case TEST:
                sendIfPresent(player, messages.formatKey("freeze-test-on"));
                sendIfPresent(player, messages.formatKey("freeze-chat"));
                break;
            case JOIN:
            default:
                sendIfPresent(player, messages.formatKey("freeze-chat"));
                break;
        }

        // Repeats every 40 ticks after a 40-tick delay, on the player's region on Folia. The
        // handle is null when scheduling fails, and then no ticks run.
        entry.task = scheduleRepeat(player, new Runnable() {
            @Override
            public void run() {
                tickFrozen(player, entry);
            }
        });
        debug(player.getName() + " 대기 모드 (" + reason + ")");
    }

    /**
     * Also runs with no entry when an origin is stored, which releases players whose freeze
     * outlived their session.
     */
    void unfreeze(Player player, boolean verified) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        String key = uuid.toString();

        FreezeEntry entry = states.remove(uuid);
        pendingUuids.remove(uuid);
        boolean remembered = originStore.contains(key);

        if (entry == null && !remembered) return;
        if (entry != null) cancelTask(entry);
        // When the player is offline, the entry is gone but the origin stays stored for the next
        // join.
        if (!player.isOnline()) return;

        // 테스트는 인증 받은 게 아니므로 성공 연출을 내지 않습니다.
        boolean test = entry != null && entry.isTest();
        Messages messages = plugin.getMessages();
        TitleSender.clearTitle(player);
        // A verified real freeze gets the success title, chat line and sound; a test gets
        // test-off; an unverified release of an entry gets released; with no entry and no
        // verification nothing is shown.
        if (verified && !test) {
            TitleSender.sendTitle(player, messages.formatKey("freeze-done-title"),
                    messages.formatKey("freeze-done-subtitle"), 10, 60, 20);
            sendIfPresent(player, messages.formatKey("freeze-done-chat"));
            sounds.play(player, SoundEvent.VERIFIED);
        } else if (test) {
            sendIfPresent(player, messages.formatKey("freeze-test-off"));
        } else if (entry != null) {
            sendIfPresent(player, messages.formatKey("freeze-off-released"));
        }

        // A test always returns the player to the origin; a real freeze does so only when
        // returnToOrigin is set.
        boolean returnToSpawn = test || getFreezeSettings().isReturnToOrigin();
        FreezeModels.SavedLocation origin = originStore.getOrigin(key);
        if (returnToSpawn && origin != null) {
            Location back = toLocation(origin);
            if (back != null) teleportBack(player, back);
        }

        // The origin is forgotten on every online path, and saved only if the store changed.
        if (originStore.forget(key)) scheduleSave();
        debug(player.getName() + " 대기 모드 풀림 (" + (verified ? "인증" : (test ? "미리보기 끝" : "꺼짐")) + ")");
    }

    // ── 감시 틱 ──

    /** @return 대기 상태이면 true. */
    boolean toggleTest(Player player) {
        FreezeEntry entry = states.get(player.getUniqueId());
        if (entry != null) {
            if (!entry.isTest()) return true;
            unfreeze(player, false);
            return false;
        }
        freeze(player, FreezeReason.TEST);
        return states.containsKey(player.getUniqueId());
    }

    /**
     * Runs every 40 ticks per entry. It first checks the entry is still the current one, because
     * an upgrade or removal replaces it and the old task must cancel itself.
     */
    private void tickFrozen(final Player player, final FreezeEntry entry) {
        if (states.get(entry.uuid) != entry) {
            cancelTask(entry);
            return;
        }
        // Removes only this entry object, so a newer entry for the same UUID survives.
        if (!player.isOnline()) {
            states.remove(entry.uuid, entry);
            cancelTask(entry);
            return;
        }
        // 모드가 꺼졌거나 우회권이 생기면 실제 동결을 해제합니다.
        if (!entry.isTest() && (!isFreezeActive() || isBypassing(player))) {
            unfreeze(player, false);
            return;
        }

        // The player is teleported back only when FreezeRules.isBeyondLeash reports them too far
        // from the current safe location, which is re-read each tick so spawn changes apply.
        Location safe = findSafeLocation();
        if (safe != null && hasMovedBeyondThreshold(player.getLocation(), safe)) {
            try {
                if (player.isInsideVehicle()) player.leaveVehicle();
            } catch (RuntimeException ignored) { }
            teleportBack(player, safe);
        }

        // Titles stay for 60 ticks and are resent every 40, so with the 10-tick fade-out they
        // never disappear while frozen.
        sendFreezeTitle(player, entry, false);
        long now = System.currentTimeMillis();
        // lastReminder starts at startedAt, so at 20 ticks per second the first reminder comes on
        // the first tick at least 30,000 ms after the freeze, then every 30 s.
        if (now - entry.lastReminder >= 30_000L) {
            entry.lastReminder = now;
            sendIfPresent(player, plugin.getMessages().formatKey("freeze-reminder"));
        }
    }

    /** 서버 지정 문구가 있으면 그것을, 없으면 기본 문구를 씁니다. 기본 문구가 비면 null. */
    static String buildActionbar(Messages messages, FreezeSettings settings) {
        String custom = settings == null ? null : settings.actionbar;
        if (custom != null) {
            String safe = FreezeModels.sanitizeLine(custom);
            return safe == null ? null : messages.formatKey("freeze-actionbar-server", "text", safe);
        }
        String preset = messages.formatKey("freeze-actionbar");
        return TextUtils.isBlank(TextUtils.stripColorCodes(preset)) ? null : preset;
    }

    /**
     * Within the relock window the relock texts replace the server and default title; fade-in is
     * used only on the first send.
     */
    private void sendFreezeTitle(final Player player, final FreezeEntry entry, boolean withFadeIn) {
        Messages messages = plugin.getMessages();
        String title;
        String subtitle;
        if (entry.relockUntil > System.currentTimeMillis()) {
            title = messages.formatKey("freeze-relock-title");
            subtitle = messages.formatKey("freeze-relock-subtitle");
        } else {
            FreezeSettings fs = getFreezeSettings();
            String overrideTitle = FreezeModels.sanitizeLine(fs.title);
            String overrideSubtitle = FreezeModels.sanitizeLine(fs.subtitle);
            title = overrideTitle != null
                    ? messages.formatKey("freeze-title-server", "text", overrideTitle)
                    : messages.formatKey("freeze-title");
            subtitle = overrideSubtitle != null
                    ? messages.formatKey("freeze-subtitle-server", "text", overrideSubtitle)
                    : messages.formatKey("freeze-subtitle");
        }
        TitleSender.sendTitle(player, title, subtitle, withFadeIn ? 10 : 0, 60, 10);

        // 액션바를 보낼 수 없으면 처음 한 번만 채팅으로 보냅니다.
        String actionbar = buildActionbar(messages, getFreezeSettings());
        if (actionbar != null) {
            TitleSender.ActionBarResult result = TitleSender.sendActionBar(player, actionbar);
            if (result == TitleSender.ActionBarResult.NONE && withFadeIn) {
                sendIfPresent(player, actionbar);
            }
        }
    }

    // ── 외부 판정 수신 ──

    /** 인증 완료를 알리고 대기 모드를 해제합니다. */
    void verifyWithMessage(Player player, String message) {
        if (player == null || !player.isOnline()) return;
        UUID uuid = player.getUniqueId();
        linkedUuids.add(uuid);
        pendingUuids.remove(uuid);
        FreezeEntry entry = states.get(uuid);
        if (entry != null && !entry.isTest() || (entry == null && originStore.contains(uuid.toString()))) {
            unfreeze(player, true);
        } else {
            Messages messages = plugin.getMessages();
            TitleSender.sendTitle(player, messages.formatKey("freeze-done-title"),
                    messages.formatKey("freeze-done-subtitle"), 10, 60, 20);
            sounds.play(player, SoundEvent.VERIFIED);
        }
        sendIfPresent(player, message);
    }

    /** 연동 결과를 기록하고 접속 중인 플레이어의 대기 상태에 반영합니다. */
    void setLinked(UUID uuid, boolean linked) {
        LinkManager manager = getLinkManager();
        if (manager != null) manager.getJoinTracker().setLinked(uuid.toString(), linked, System.currentTimeMillis());
        if (!linked && manager != null) manager.getJoinTracker().clearAllowed(uuid.toString());

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;

        FreezeEntry entry = states.get(uuid);
        // 테스트 세션은 인증이 아닙니다. 실제 동결만 기존 풀림 경로로 보냅니다.
        boolean frozen = entry != null && !entry.isTest();
        if (linked) {
            linkedUuids.add(uuid);
            // 플레이어 스레드에서 상태를 한 번 더 읽습니다.
            if (frozen || pendingUuids.contains(uuid)) {
                runFreezeTask(player, new Runnable() {
                    @Override
                    public void run() {
                        pendingUuids.remove(uuid);
                        FreezeEntry current = states.get(uuid);
                        if (current != null && !current.isTest()) unfreeze(player, true);
                    }
                });
            }
            return;
        }
        // A missing bypass cache entry counts as no bypass; decideTetherAction is told the player
        // is not linked.
        FreezeDecision decision = FreezeRules.decideTetherAction(isFreezeActive(), Boolean.TRUE.equals(bypassStatus.get(uuid)), false, frozen);
        // Freezes only when no real freeze exists, so a test session is upgraded. The reason is
        // RELOCK when the player is in linkedUuids, otherwise JOIN.
        if (decision == FreezeDecision.FREEZE && (entry == null || entry.isTest())) {
            final FreezeReason reason = linkedUuids.contains(uuid)
                    ? FreezeReason.RELOCK : FreezeReason.JOIN;
            runFreezeTask(player, new Runnable() {
                @Override
                public void run() {
                    freeze(player, reason);
                }
            });
        }
    }

    /**
     * 외부에서 받은 연동 판정을 처리합니다. 미연동 판정이고 대기 모드가 켜져 있으며
     * 우회권 없는 플레이어가 접속 중이면 즉시 동결하고 true를 돌려줍니다.
     */
    boolean onLinkResult(String id, final String status) {
        // Ids that formatUuid cannot parse are ignored and return false.
        String canonical = TextUtils.formatUuid(id);
        if (canonical == null) return false;
        final UUID uuid = UUID.fromString(canonical);
        if ("unlinked".equals(status)) {
            LinkManager manager = getLinkManager();
            if (manager != null) {
                manager.getJoinTracker().setLinked(canonical, false, System.currentTimeMillis());
                manager.getJoinTracker().clearAllowed(canonical);
            }
            // Marking the unlinked player here makes the freeze from setLinked use RELOCK.
            linkedUuids.add(uuid);
            if (isFreezeActive() && !Boolean.TRUE.equals(bypassStatus.get(uuid))) {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) {
                    setLinked(uuid, false);
                    watchdog.requeue(canonical);
                    return true;
                }
            }
            return false;
        }
        // Other statuses only requeue tracked players for the watchdog and always return false.
        if (isTracked(uuid)) watchdog.requeue(canonical);
        return false;
    }

    // ── 격리 지점 ──

    /** 위치를 이 서버의 기본 격리 지점으로 저장합니다. */
    FreezeModels.SavedLocation rememberLocation(Location location) {
        FreezeModels.SavedLocation normalized = fromLocation(location);
        if (normalized == null) return null;
        normalized = normalized.normalized();
        defaultLocation = normalized;
        pendingLocation = normalized;
        pendingLocationUntil = System.currentTimeMillis() + 120_000L;
        return normalized;
    }

    /** 월드가 로드된 첫 후보 좌표를 돌려줍니다. */
    FreezeModels.SavedLocation findRememberedLocation() {
        for (FreezeModels.SavedLocation candidate : candidateLocations()) {
            if (toWorld(candidate) != null) return candidate;
        }
        return null;
    }

    /**
     * Order of preference: the pinned location while unexpired, the shared active spawn, then a
     * valid local default.
     */
    private List<FreezeModels.SavedLocation> candidateLocations() {
        List<FreezeModels.SavedLocation> candidates = new ArrayList<>(3);
        FreezeModels.SavedLocation pinned = pendingLocation;
        if (pinned != null && System.currentTimeMillis() < pendingLocationUntil) candidates.add(pinned);
        FreezeModels.SavedLocation shared = getFreezeSettings().getActiveSpawn();
        if (shared != null) candidates.add(shared);
        FreezeModels.SavedLocation local = defaultLocation;
        if (local != null && local.isValid()) candidates.add(local);
        return candidates;
    }

    /** 후보 좌표 중 첫 유효 위치, 없으면 첫 월드의 스폰 위치를 돌려줍니다. */
    Location findSafeLocation() {
        for (FreezeModels.SavedLocation candidate : candidateLocations()) {
            Location location = toLocation(candidate);
            if (location != null) return location;
        }
        try {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds == null || worlds.isEmpty()) return null;
            Location fallback = worlds.get(0).getSpawnLocation();
            if (fallback == null) return null;
            if (fallback.getX() == Math.floor(fallback.getX())) fallback.setX(fallback.getX() + 0.5);
            if (fallback.getZ() == Math.floor(fallback.getZ())) fallback.setZ(fallback.getZ() + 0.5);
            return fallback;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The world name is trimmed before lookup; lookup errors give null.
     */
    private static World toWorld(FreezeModels.SavedLocation origin) {
        if (origin == null || origin.world == null) return null;
        try {
            return Bukkit.getWorld(origin.world.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** 월드가 비었거나 미로드면 null. */
    static Location toLocation(FreezeModels.SavedLocation origin) {
        World world = toWorld(origin);
        return world == null ? null : new Location(world, origin.x, origin.y, origin.z, origin.yaw, origin.pitch);
    }

    /**
     * Returns null for a location without a world or a snapshot that fails isValid.
     */
    static FreezeModels.SavedLocation fromLocation(Location location) {
        if (location == null || location.getWorld() == null) return null;
        FreezeModels.SavedLocation snapshot = new FreezeModels.SavedLocation(location.getWorld().getName(), location.getX(),
                location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return snapshot.isValid() ? snapshot : null;
    }

    /** 회전은 보지 않고 좌표 차이로 판정합니다. */
    static boolean hasMovedBeyondThreshold(Location from, Location to) {
        if (from == null || to == null) return false;
        boolean sameWorld = from.getWorld() != null && to.getWorld() != null
                && from.getWorld().getName().equals(to.getWorld().getName());
        return FreezeRules.isBeyondLeash(sameWorld, from.getX() - to.getX(), from.getY() - to.getY(), from.getZ() - to.getZ());
    }

    /**
     * A failed teleport is only logged; the next tickFrozen run, 40 ticks later, tries again if
     * the player is still beyond the leash.
     */
    private void teleportBack(Player player, Location safe) {
        if (Reflect.teleport(player, safe) == Reflect.TeleportResult.FAILED) {
            debug(player.getName() + " 텔레포트 실패 — 2초 뒤 다시");
        }
    }

    private static void sendIfPresent(Player player, String message) {
        if (message == null || TextUtils.isBlank(TextUtils.stripColorCodes(message))) return;
        player.sendMessage(message);
    }

    /** Folia-aware: 플레이어에 귀속된 작업은 소유 리전 스레드에서 처리합니다. */
    void runFreezeTask(final Player player, final Runnable task) {
        if (player == null || stopped || !plugin.isEnabled()) return;
        final Runnable guarded = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    plugin.getLogger().log(java.util.logging.Level.WARNING, "인증 대기 모드 작업 중 오류", ex);
                }
            }
        };
        if (Reflect.isRegionized()) {
            Reflect.runTask(player, plugin, guarded, null);
            return;
        }
        try {
            if (Bukkit.isPrimaryThread()) guarded.run();
            else Bukkit.getScheduler().runTask(plugin, guarded);
        } catch (RuntimeException ignored) { }
    }

    /** 결과 효과음을 플레이어 스레드에서 재생합니다. */
    void playSound(final Player player, final SoundEvent outcome) {
        if (player == null) return;
        runFreezeTask(player, new Runnable() {
            @Override
            public void run() {
                sounds.play(player, outcome);
            }
        });
    }

    /**
     * Wraps the Folia or Bukkit timer handle in CancelHandle; returns null when scheduling fails.
     */
    private CancelHandle scheduleRepeat(Player player, Runnable task) {
        if (Reflect.isRegionized()) {
            final Reflect.ScheduledHandle handle = Reflect.runAtFixedRate(player, plugin, task, null, 40L, 40L);
            if (handle == null) return null;
            return new CancelHandle() {
                @Override
                public void cancel() {
                    handle.cancel();
                }
            };
        }
        try {
            final BukkitTask handle = Bukkit.getScheduler().runTaskTimer(plugin, task, 40L, 40L);
            return new CancelHandle() {
                @Override
                public void cancel() {
                    handle.cancel();
                }
            };
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The field is cleared before cancelling, so repeated calls cancel at most once per handle.
     */
    private static void cancelTask(FreezeEntry entry) {
        CancelHandle task = entry.task;
        entry.task = null;
        if (task == null) return;
        try { task.cancel(); } catch (RuntimeException ignored) { }
    }

    /**
     * Saves run on an async thread so join, quit and freeze paths do not block on file writes.
     */
    private void scheduleSave() {
        plugin.runAsync(new Runnable() {
            @Override
            public void run() {
                originStore.save();
            }
        });
    }

    /**
     * Read from the loaded config; returns null while no config is loaded.
     */
    Messages getMessages() {
        PickGuardConfig settings = plugin.getSettings();
        return settings == null ? null : settings.messages;
    }

    void logError(String message) {
        logError(message, null);
    }

    void logError(String message, Throwable ex) {
        plugin.getLogger().log(java.util.logging.Level.WARNING, message, ex);
    }

    /**
     * Logged only when the config has debug enabled.
     */
    void debug(String message) {
        PickGuardConfig settings = plugin.getSettings();
        if (settings != null && settings.debug) plugin.getLogger().info("[debug] " + message);
    }

    /**
     * Mutable fields are volatile because the task handle is set after the entry is published and
     * they are read from the tick, quit and async threads.
     */
    static final class FreezeEntry {

        final UUID uuid;
        final FreezeReason reason;
        final long startedAt;
        volatile long relockUntil;
        volatile long lastReminder;
        volatile CancelHandle task;

        FreezeEntry(UUID uuid, FreezeReason reason, long startedAt) {
            this.uuid = uuid;
            this.reason = reason;
            this.startedAt = startedAt;
            this.lastReminder = startedAt;
        }

        boolean isTest() {
            return reason == FreezeReason.TEST;
        }
    }

    /** 감시기에 대기 모드 상태를 제공합니다. */
    final class FreezeHost implements LinkVerifier.LinkBackend {

        private FreezeHost() { }

        @Override
        public boolean isEnabled() {
            return isFreezeActive();
        }

        /** 우회권이 없고 테스트 세션이 아닌 접속자 목록입니다. */
        @Override
        public Collection<String> getOnlineNames() {
            // bypassStatus keys serve as the online roster because join fills them and quit
            // removes them.
            List<String> ids = new ArrayList<String>();
            for (Map.Entry<UUID, Boolean> entry : bypassStatus.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) continue;
                FreezeEntry state = states.get(entry.getKey());
                if (state != null && state.isTest()) continue;
                ids.add(entry.getKey().toString());
            }
            return ids;
        }

        /** 실제 동결 중이거나 접속 확인을 기다리는 플레이어 목록입니다. */
        @Override
        public Collection<String> getRecentNames() {
            List<String> ids = new ArrayList<String>();
            for (FreezeEntry entry : states.values()) if (!entry.isTest()) ids.add(entry.uuid.toString());
            // Pending players that already have an entry are skipped to avoid listing them twice.
            for (UUID uuid : pendingUuids) if (!states.containsKey(uuid)) ids.add(uuid.toString());
            return ids;
        }

        @Override
        public java.util.Map<String, LinkModels.DiscordLink> fetchLinks(java.util.List<String> ids) throws ApiException {
            LinkManager manager = getLinkManager();
            // Without a link manager the lookup fails as a network error with status 0.
            if (manager == null) throw new ApiException(0, "network", null);
            return manager.lookupLinked(ids);
        }

        @Override
        public void setLinked(String rawId, boolean linked) {
            String canonical = TextUtils.formatUuid(rawId);
            if (canonical != null) FreezeManager.this.setLinked(UUID.fromString(canonical), linked);
        }

        @Override
        public void logWarning(String message) {
            // Watchdog warnings go only to the debug log.
            debug(message);
        }
    }

    /**
     * TEST is a preview session and never counts as a real freeze; RELOCK is used for players
     * linked recently or just unlinked, and API_DOWN for failed checks.
     */
    enum FreezeReason { JOIN, RELOCK, API_DOWN, TEST }

    /**
     * Single cancel interface over both the Folia and the Bukkit timer handles.
     */
    interface CancelHandle {
        void cancel();
    }
}
