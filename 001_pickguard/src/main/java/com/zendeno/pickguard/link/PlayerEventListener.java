/*
 * Forwards Bukkit player activity to the bridge. Annotated handlers cover chat, join, quit and
 * death, and register adds the advancement handler at runtime. Each handler passes only an event
 * type string, the player and optional text, and the bridge decides whether anything is queued.
 * register wires only the advancement event, so the annotated handlers run only once the listener
 * itself is registered with the plugin manager.
 */
package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.EventExecutor;

/**
 * 플레이어 이벤트 리스너. 각 핸들러는 이벤트에서 필요한 값만 뽑아 DiscordBridge.recordEvent 에
 * 넘긴다. 모든 핸들러는 {@link EventPriority#MONITOR} 에서 돌고, 채팅만 취소된 이벤트를 건너뛴다.
 *
 * 발전 과제 이벤트(PlayerAdvancementDoneEvent)는 서버에 클래스가 있을 때만 리플렉션으로
 * 따로 등록하고, 없으면 그 종류만 건너뛴다.
 */
public final class PlayerEventListener implements Listener {
    /**
     * Shared destination for every handler; the listener keeps no other state.
     */
    private final DiscordBridge bridge;

    public PlayerEventListener(DiscordBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Bukkit usually fires this chat event off the main server thread, so recordEvent can be
     * called from that thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        bridge.recordEvent("chat", player, event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // No null check is needed here because recordEvent itself ignores a null player.
        bridge.recordEvent("join", event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        bridge.recordEvent("quit", event.getPlayer(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // Checked early so the death message is not fetched when death relay is off; recordEvent
        // repeats the check.
        if (!bridge.isBridgeEnabled("death")) return;
        Player player = event.getEntity();
        String message = null;
        // 사망 메시지를 얻지 못하면 메시지 없이 보낸다.
        try {
            message = event.getDeathMessage();
        } catch (RuntimeException | LinkageError ignored) {
        }
        bridge.recordEvent("death", player, message);
    }

    /**
     * 발전 과제 달성 이벤트 클래스가 서버에 있을 때만 동적으로 등록한다. 없거나 등록에
     * 실패하면 false 를 돌려주고 예외는 밖으로 흘리지 않는다.
     */
    public boolean register(PickGuardPlugin plugin) {
        Class<? extends Event> type;
        try {
            // Passing false for initialize loads the class without running its static
            // initializers, and the lookup uses the class loader that loaded this listener.
            Class<?> raw = Class.forName(
                    "org.bukkit.event.player.PlayerAdvancementDoneEvent",
                    false,
                    PlayerEventListener.class.getClassLoader());
            // Guards the unchecked cast below.
            if (!Event.class.isAssignableFrom(raw)) return false;
            @SuppressWarnings("unchecked")
            Class<? extends Event> found = (Class<? extends Event>) raw;
            type = found;
        } catch (ClassNotFoundException ignored) {
            return false; // old server: no advancement event class
        } catch (LinkageError ignored) {
            return false;
        }
        try {
            // The final false leaves ignoreCancelled off, so advancement events are relayed
            // whether or not another plugin cancelled them.
            plugin.getServer().getPluginManager().registerEvent(
                    type,
                    this,
                    EventPriority.MONITOR,
                    new EventExecutor() {
                        @Override
                        public void execute(Listener listener, Event event) {
                            // The executor receives a plain Event, so anything not of the found
                            // type is dropped before the reflective handling.
                            if (!type.isInstance(event)) return;
                            onAdvancement(event);
                        }
                    },
                    plugin,
                    false);
            return true;
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "발전 과제 이벤트를 등록하지 못했어요", e);
            return false;
        }
    }

    /**
     * Takes Object because the event type is known only at runtime; an unknown player or null
     * advancement text skips the event.
     */
    private void onAdvancement(Object event) {
        if (!bridge.isBridgeEnabled("advancement")) return;
        Player player = findPlayer(event);
        if (player == null) return;
        String advancement = AdvancementText.advancementText(event);
        if (advancement == null) return;
        bridge.recordEvent("advancement", player, advancement);
    }

    private static Player findPlayer(Object event) {
        // Looks up getPlayer reflectively; a missing method, a non-Player result or a runtime
        // failure all yield null.
        Method getPlayer = Reflect.findMethod(
                event.getClass(), "getPlayer", new Class<?>[0]);
        if (getPlayer == null) return null;
        try {
            Object value = Reflect.invoke(getPlayer, event, new Object[0]);
            return value instanceof Player ? (Player) value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
