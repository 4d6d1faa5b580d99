/*
 * Blocks movement, commands, chat, tab completion and world interaction for players the freeze
 * manager tracks, by registering one executor per event class with the plugin manager at runtime.
 * registerListeners resolves each event class by name, so a class the running server lacks is
 * logged and skipped while the rest still register. Each handler asks the manager whether the
 * player is tracked and whether that category is blocked, then cancels the event. Commands and
 * chat are checked twice: at LOWEST to cancel and notify, and again at HIGHEST to re-cancel
 * silently if another listener uncancelled them. A handler exception is swallowed per event, and
 * only the first one is logged.
 */
package com.zendeno.pickguard.link;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.projectiles.ProjectileSource;

/**
 * 인증 대기 플레이어를 묶어두는(freeze) 이벤트 차단. {@link FreezeManager}가 추적 중인
 * 플레이어의 이동·명령·채팅·상호작용을 막는다. 서버에 없는 이벤트 클래스는 건너뛰고
 * 나머지는 계속 등록한다.
 */
final class FreezeListener implements Listener {

    /**
     * Shared by every handler; it supplies tracking state, the per-category block switches,
     * messages, sounds and error logging.
     */
    private final FreezeManager freeze;
    /**
     * Set once the first handler exception has been logged; volatile because async chat and tab
     * events run off the main thread, so a write from one thread must be seen by the others to
     * keep later failures silent.
     */
    private volatile boolean errorLogged;

    FreezeListener(FreezeManager freeze) {
        this.freeze = freeze;
    }

    /** @return 실제 등록된 이벤트 타입 개수 */
    int registerListeners(Plugin plugin) {
        // Sums successful registrations, but the HIGHEST command and chat passes are registered
        // without adding to it, so each of those event types counts once.
        int count = 0;
        PluginManager pm = plugin.getServer().getPluginManager();

        // Quit is handled for every player, tracked or not, and handed straight to the manager so
        // it can release that player's state.
        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerQuitEvent",
                EventPriority.MONITOR, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        // MONITOR: 다른 플러그인의 처리가 끝난 뒤에 정리한다.
                        freeze.onPlayerQuit(((PlayerQuitEvent) raw).getPlayer());
                    }
                });

        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerMoveEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        // PlayerTeleportEvent is a subclass of PlayerMoveEvent; if one reaches
                        // this executor it is left to the teleport handler, whose rules differ.
                        if (raw instanceof PlayerTeleportEvent) {
                            return; // 텔레포트는 별도 핸들러가 처리
                        }
                        PlayerMoveEvent event = (PlayerMoveEvent) raw;
                        if (!freeze.isTracked(event.getPlayer().getUniqueId())) {
                            return;
                        }
                        Location from = event.getFrom();
                        Location to = event.getTo();
                        // With either end unknown there is nothing to compare, so the move is
                        // allowed.
                        if (to == null || from == null) {
                            return;
                        }
                        // 다른 월드로의 이동은 바로 막는다.
                        if (from.getWorld() != null && to.getWorld() != null
                                && !from.getWorld().getName().equals(to.getWorld().getName())) {
                            event.setCancelled(true);
                            return;
                        }
                        // Otherwise only the six coordinates go to
                        // FreezeRules.hasHorizontalOrUpwardMove and only a true result cancels;
                        // yaw and pitch are never passed, so turning the head is judged on
                        // position alone.
                        if (FreezeRules.hasHorizontalOrUpwardMove(from.getX(), from.getY(), from.getZ(),
                                to.getX(), to.getY(), to.getZ())) {
                            event.setCancelled(true);
                        }
                    }
                });

        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerTeleportEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerTeleportEvent event = (PlayerTeleportEvent) raw;
                        if (!freeze.isTracked(event.getPlayer().getUniqueId())) {
                            return;
                        }
                        PlayerTeleportEvent.TeleportCause cause = event.getCause();
                        // Portal events are always cancelled for a tracked player; other teleports
                        // only when FreezeRules.isTeleportCause accepts the cause's enum name, and
                        // a null cause lets the teleport through.
                        if (raw instanceof PlayerPortalEvent
                                || (cause != null && FreezeRules.isTeleportCause(cause.name()))) {
                            event.setCancelled(true);
                        }
                    }
                });

        // Portals are also registered on their own class; the cast to PlayerTeleportEvent holds
        // because PlayerPortalEvent extends it, and a tracked player is blocked here whatever the
        // cause.
        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerPortalEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerTeleportEvent event = (PlayerTeleportEvent) raw;
                        if (freeze.isTracked(event.getPlayer().getUniqueId())) {
                            event.setCancelled(true);
                        }
                    }
                });

        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerCommandPreprocessEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) raw;
                        Player player = event.getPlayer();
                        UUID uuid = player.getUniqueId();
                        if (!freeze.isTracked(uuid)) {
                            return;
                        }
                        // The full raw message, leading slash included, goes to the manager, which
                        // alone decides which commands a tracked player may still run.
                        if (freeze.isCommandAllowed(uuid, event.getMessage())) {
                            return;
                        }
                        event.setCancelled(true);
                        Messages messages = freeze.getMessages();
                        if (messages != null) {
                            // The text differs by state: a player who is only pending sees
                            // "freeze-checking", anyone else tracked sees
                            // "freeze-command-blocked"; with no Messages loaded the player gets
                            // only the sound.
                            player.sendMessage(messages.formatKey(
                                    freeze.isPendingOnly(uuid) ? "freeze-checking" : "freeze-command-blocked"));
                        }
                        freeze.getSounds().play(player, SoundNotifier.SoundEvent.DENIED);
                    }
                });

        // HIGHEST: 다른 플러그인이 취소를 풀어준 명령도 다시 막는다. 이미 취소된 이벤트는
        // 건드리지 않는다.
        this.registerEvent(pm, plugin, "org.bukkit.event.player.PlayerCommandPreprocessEvent",
                EventPriority.HIGHEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerCommandPreprocessEvent event = (PlayerCommandPreprocessEvent) raw;
                        // Runs after all other listeners; an event already cancelled is left
                        // alone, and the re-cancel sends no message or sound because the LOWEST
                        // pass has already notified.
                        if (event.isCancelled()) {
                            return;
                        }
                        UUID uuid = event.getPlayer().getUniqueId();
                        if (!freeze.isTracked(uuid)) {
                            return;
                        }
                        if (!freeze.isCommandAllowed(uuid, event.getMessage())) {
                            event.setCancelled(true);
                        }
                    }
                });

        // AsyncPlayerChatEvent 등록에 실패한 경우에만 Paper AsyncChatEvent로 폴백한다.
        String chatEvent = "org.bukkit.event.player.AsyncPlayerChatEvent";
        // registerEvent returns 0 when the Bukkit chat class is missing or fails to load, which is
        // what triggers the fallback; chatEvent then names whichever class succeeded, so the
        // HIGHEST pass targets that same class.
        int chatRegistered = this.registerEvent(pm, plugin, chatEvent, EventPriority.LOWEST,
                this.chatHandler(true));
        if (chatRegistered == 0) {
            chatEvent = "io.papermc.paper.event.player.AsyncChatEvent";
            chatRegistered = this.registerEvent(pm, plugin, chatEvent, EventPriority.LOWEST,
                    this.chatHandler(true));
        }
        count += chatRegistered;
        // If neither chat class registers, chat is not blocked at all and no HIGHEST pass is
        // added.
        if (chatRegistered > 0) {
            // HIGHEST: 다른 플러그인이 취소를 풀었으면 다시 막는다(이미 취소된 메시지는 건드리지 않음).
            this.registerEvent(pm, plugin, chatEvent, EventPriority.HIGHEST, this.chatHandler(false));
        }

        // 서버에 있는 탭 완성 이벤트만 등록한다.
        for (String tabEvent : new String[] {
                "org.bukkit.event.server.TabCompleteEvent",
                "com.destroystokyo.paper.event.server.AsyncTabCompleteEvent"}) {
            // Checking first keeps registerEvent from logging a missing class; on a server that
            // has both classes, each gets its own handler and both are counted.
            if (Reflect.classExists(tabEvent)) {
                // HIGHEST so that completions added by other listeners at lower priorities are
                // emptied last.
                count += this.registerEvent(pm, plugin, tabEvent, EventPriority.HIGHEST,
                        new Handler() {
                            @Override
                            public void handle(Event raw) {
                                FreezeListener.this.handleTabComplete(raw);
                            }
                        });
            }
        }

        count += registerEvent(pm, plugin, "org.bukkit.event.block.BlockBreakEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        BlockBreakEvent event = (BlockBreakEvent) raw;
                        // isFrozen also requires the manager's interact switch, so a tracked
                        // player can still break blocks while that switch is off.
                        if (isFrozen(event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.block.BlockPlaceEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        BlockPlaceEvent event = (BlockPlaceEvent) raw;
                        if (isFrozen(event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerInteractEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerInteractEvent event = (PlayerInteractEvent) raw;
                        if (isFrozen(event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerInteractEntityEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerInteractEntityEvent event = (PlayerInteractEntityEvent) raw;
                        if (isFrozen(event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    }
                });
        // 취소 가능한 경우에만 막는다.
        for (String subInteract : new String[] {
                "org.bukkit.event.player.PlayerInteractAtEntityEvent",
                "org.bukkit.event.player.PlayerArmorStandManipulateEvent"}) {
            // Either class may be absent on older servers, in which case registerEvent logs it and
            // returns 0; the handler tests Cancellable at runtime because the event type is not
            // referenced at compile time.
            count += this.registerEvent(pm, plugin, subInteract, EventPriority.LOWEST, new Handler() {
                @Override
                public void handle(Event raw) {
                    if (raw instanceof Cancellable
                            && isFrozen(((PlayerEvent) raw).getPlayer())) {
                        ((Cancellable) raw).setCancelled(true);
                    }
                }
            });
        }
        count += registerEvent(pm, plugin, "org.bukkit.event.player.PlayerDropItemEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        PlayerDropItemEvent event = (PlayerDropItemEvent) raw;
                        if (isFrozen(event.getPlayer())) {
                            event.setCancelled(true);
                        }
                    }
                });
        // Exactly one pickup event is registered: the entity-level one when the server has it,
        // otherwise the older player-level one.
        if (Reflect.classExists("org.bukkit.event.entity.EntityPickupItemEvent")) {
            count += registerEvent(pm, plugin, "org.bukkit.event.entity.EntityPickupItemEvent",
                    EventPriority.LOWEST, new Handler() {
                        @Override
                        public void handle(Event raw) {
                            // Only players are checked, so mobs picking up items are never
                            // affected.
                            Entity entity = ((EntityEvent) raw).getEntity();
                            if (entity instanceof Player && isFrozen((Player) entity)
                                    && raw instanceof Cancellable) {
                                ((Cancellable) raw).setCancelled(true);
                            }
                        }
                    });
        } else {
            // EntityPickupItemEvent가 없는 구 API용.
            count += this.registerEvent(pm, plugin, "org.bukkit.event.player.PlayerPickupItemEvent",
                    EventPriority.LOWEST, new Handler() {
                        @Override
                        public void handle(Event raw) {
                            Player player = ((PlayerEvent) raw).getPlayer();
                            if (isFrozen(player) && raw instanceof Cancellable) {
                                ((Cancellable) raw).setCancelled(true);
                            }
                        }
                    });
        }
        count += registerEvent(pm, plugin, "org.bukkit.event.inventory.InventoryClickEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        InventoryClickEvent event = (InventoryClickEvent) raw;
                        org.bukkit.entity.HumanEntity who = event.getWhoClicked();
                        if (who instanceof Player && isFrozen((Player) who)) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.inventory.InventoryDragEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        // InventoryDragEvent is handled through its superclass
                        // InventoryInteractEvent, which already provides getWhoClicked and
                        // setCancelled.
                        InventoryInteractEvent event = (InventoryInteractEvent) raw;
                        org.bukkit.entity.HumanEntity who = event.getWhoClicked();
                        if (who instanceof Player && isFrozen((Player) who)) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.entity.EntityDamageEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        EntityDamageEvent event = (EntityDamageEvent) raw;
                        Entity entity = event.getEntity();
                        // A frozen victim takes no damage from any source; returning here skips
                        // the attacker check.
                        if (entity instanceof Player && isFrozen((Player) entity)) {
                            event.setCancelled(true);
                            return;
                        }
                        // 투사체 포함 (프리징 플레이어가 가해자)
                        if (raw instanceof EntityDamageByEntityEvent) {
                            // The damager is resolved to a player, so an arrow shot by a frozen
                            // player is cancelled just like a melee hit by that player.
                            Player attacker = resolvePlayer(
                                    ((EntityDamageByEntityEvent) raw).getDamager());
                            if (attacker != null && isFrozen(attacker)) {
                                event.setCancelled(true);
                            }
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.entity.FoodLevelChangeEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        FoodLevelChangeEvent event = (FoodLevelChangeEvent) raw;
                        // Only players are checked; cancelling keeps a frozen player's hunger from
                        // changing while they wait.
                        org.bukkit.entity.HumanEntity who = event.getEntity();
                        if (who instanceof Player && isFrozen((Player) who)) {
                            event.setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.hanging.HangingBreakByEntityEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        // The remover is resolved like a damager, so a frozen player cannot break
                        // an item frame or painting with a projectile either.
                        Player remover = resolvePlayer(((HangingBreakByEntityEvent) raw).getRemover());
                        if (remover != null && isFrozen(remover) && raw instanceof Cancellable) {
                            ((Cancellable) raw).setCancelled(true);
                        }
                    }
                });
        count += registerEvent(pm, plugin, "org.bukkit.event.vehicle.VehicleDamageEvent",
                EventPriority.LOWEST, new Handler() {
                    @Override
                    public void handle(Event raw) {
                        VehicleDamageEvent event = (VehicleDamageEvent) raw;
                        // getAttacker is null for damage with no attacking entity; resolvePlayer
                        // returns null then, and the damage goes ahead.
                        Player attacker = resolvePlayer(event.getAttacker());
                        if (attacker != null && isFrozen(attacker)) {
                            event.setCancelled(true);
                        }
                    }
                });
        return count;
    }

    /** 비동기/동기 채팅 타입 이름이 달라도 같은 본문으로 처리하기 위한 제네릭 핸들러. */
    private Handler chatHandler(final boolean lowestPass) {
        return new Handler() {
            @Override
            public void handle(Event raw) {
                // The Bukkit and Paper chat events both implement PlayerEvent and Cancellable, so
                // one body serves both; an event failing either test is ignored instead of
                // throwing.
                if (!(raw instanceof PlayerEvent) || !(raw instanceof Cancellable)) {
                    return; // 인터페이스 안정성 — 예외 대신 무시
                }
                Cancellable cancellable = (Cancellable) raw;
                // Only the HIGHEST pass skips events already cancelled; the LOWEST pass runs on
                // every event.
                if (!lowestPass && cancellable.isCancelled()) {
                    return; // 다른 플러그인의 취소 판정을 존중
                }
                Player player = ((PlayerEvent) raw).getPlayer();
                UUID uuid = player.getUniqueId();
                // Chat is blocked only when the player is tracked and the manager's chat switch is
                // on.
                if (!freeze.isTracked(uuid) || !freeze.isChatBlocked()) {
                    return;
                }
                cancellable.setCancelled(true);
                if (!lowestPass) {
                    return; // HIGHEST 재강제는 조용히 (이미 알렸음)
                }
                // 시도할 때마다 현재 상태를 알린다.
                Messages messages = freeze.getMessages();
                if (messages != null) {
                    // Every blocked attempt sends the message and sound, with no rate limit,
                    // choosing "freeze-checking" for a pending-only player and
                    // "freeze-chat-blocked" otherwise.
                    player.sendMessage(messages.formatKey(freeze.isPendingOnly(uuid)
                            ? "freeze-checking" : "freeze-chat-blocked"));
                }
                freeze.playSound(player, SoundNotifier.SoundEvent.DENIED);
            }
        };
    }

    /**
     * 인증 대기 플레이어의 명령 탭 자동완성 결과를 비운다. 리플렉션으로 두 이벤트 클래스를
     * 함께 처리한다. `/` 로 시작하고 인자가 있는 입력만 대상.
     */
    private void handleTabComplete(Event raw) {
        // Both methods are looked up on the runtime class, so the same code serves the Bukkit and
        // Paper tab events without naming either type; if either lookup fails the event is left
        // untouched.
        Method getSender = Reflect.findMethod(raw.getClass(), "getSender");
        Method getBuffer = Reflect.findMethod(raw.getClass(), "getBuffer");
        if (getSender == null || getBuffer == null) {
            return;
        }
        Object senderObject = Reflect.invoke(getSender, raw);
        if (!(senderObject instanceof Player)) {
            return; // 일반 플레이어만 대상
        }
        UUID uuid = ((Player) senderObject).getUniqueId();
        if (!freeze.isTracked(uuid)) {
            return;
        }
        Object bufferObject = Reflect.invoke(getBuffer, raw);
        if (!(bufferObject instanceof String)) {
            return;
        }
        String buffer = (String) bufferObject;
        // Leading spaces are skipped before the slash test: for "  /home a", start is 2, the char
        // there is '/', and a space follows, so it is handled; "/home" has no space and returns,
        // keeping command-name completion.
        int start = 0;
        while (start < buffer.length() && buffer.charAt(start) == ' ') {
            start++;
        }
        if (start >= buffer.length() || buffer.charAt(start) != '/'
                || buffer.indexOf(' ', start) < 0) {
            return; // 채팅이나 명령 이름 자동완성은 건드리지 않음
        }
        // The text from the slash onwards, such as "/home a", is checked with the same rule as
        // typed commands, so allowed commands keep their suggestions.
        if (freeze.isCommandAllowed(uuid, buffer.substring(start))) {
            return; // 인증 명령의 자동완성은 그대로
        }
        // Completions are replaced with a new empty list; if the setter cannot be found,
        // cancelling below is the only effect.
        Method setCompletions = Reflect.findMethod(raw.getClass(), "setCompletions", List.class);
        if (setCompletions != null) {
            Reflect.invoke(setCompletions, raw, new ArrayList<String>());
        }
        // Cancelling is applied only when the runtime event supports it, in addition to emptying
        // the list.
        if (raw instanceof Cancellable) {
            ((Cancellable) raw).setCancelled(true);
        }
    }

    /**
     * A null player is never frozen; every world-interaction handler goes through this check.
     */
    private boolean isFrozen(Player player) {
        // Unlike movement, teleport, command and chat blocking, this also requires isInteractBlocked.
        return player != null && freeze.isTracked(player.getUniqueId()) && freeze.isInteractBlocked();
    }

    /** 타격 주체가 플레이어면 그대로, 투사체면 발사자를 해소한다. */
    private static Player resolvePlayer(Entity entity) {
        // Any other entity, including a projectile whose shooter is not a player (or is null),
        // yields null, so the action is not attributed to anyone.
        if (entity instanceof Player) {
            return (Player) entity;
        }
        if (entity instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) entity).getShooter();
            if (shooter instanceof Player) {
                return (Player) shooter;
            }
        }
        return null;
    }

    private int registerEvent(PluginManager pm, Plugin plugin, String className,
                      EventPriority priority, final Handler handler) {
        final Class<? extends Event> eventClass;
        try {
            // The class is loaded and initialised with this listener's class loader; a class that
            // exists but is not an Event returns 0 without logging.
            Class<?> resolved = Class.forName(className, true, FreezeListener.class.getClassLoader());
            if (!Event.class.isAssignableFrom(resolved)) {
                return 0;
            }
            eventClass = resolved.asSubclass(Event.class);
        } catch (ClassNotFoundException e) {
            // 이 서버 버전엔 없는 이벤트 — 건너뜀
            this.freeze.logError("이 서버에는 " + className + " 이 없어요 — 건너뛰어요");
            return 0;
        } catch (LinkageError e) {
            this.freeze.logError(className + " 을 불러오지 못했어요 — 건너뛰어요");
            return 0;
        }
        EventExecutor executor = new EventExecutor() {
            @Override
            public void execute(Listener listener, Event event) {
                // 타입 필터 — 등록 타입이 아닌 이벤트는 무시한다.
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    handler.handle(event);
                } catch (Throwable t) {
                    // The first failure from any handler is logged with its event name and stack
                    // trace; later failures are dropped silently, and the event keeps whatever
                    // cancel state the handler had set.
                    if (!FreezeListener.this.errorLogged) {
                        FreezeListener.this.errorLogged = true;
                        FreezeListener.this.freeze.logError("인증 대기 모드 이벤트 처리 중 오류 ("
                                + eventClass.getSimpleName() + ")", t);
                    }
                }
            }
        };
        try {
            // The last argument is ignoreCancelled = false, so handlers run even for events
            // already cancelled; that is why the HIGHEST passes check isCancelled themselves.
            pm.registerEvent(eventClass, this, priority, executor, plugin, false);
            return 1;
        } catch (RuntimeException e) {
            // Registration errors are logged and counted as 0 so the remaining events still get
            // registered.
            this.freeze.logError("이벤트 등록 실패: " + className, e);
            return 0;
        } catch (LinkageError e) {
            this.freeze.logError("이벤트 등록 실패: " + className, e);
            return 0;
        }
    }

    /** 이벤트별 조작. 예외는 EventExecutor에서 한 번만 로깅 후 무시. */
    interface Handler {
        /**
         * Implementations may cast the event to the class they were registered for, since the
         * executor's type filter has already checked it.
         */
        void handle(Event event);
    }
}
