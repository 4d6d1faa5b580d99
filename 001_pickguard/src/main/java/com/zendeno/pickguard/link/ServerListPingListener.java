package com.zendeno.pickguard.link;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * 주소 확인 창이 활성인 동안 서버 목록 핑의 최대 인원을 그 창의 값으로 바꾼다.
 */
public final class ServerListPingListener implements Listener {

    private final MaxPlayersWindow maxPlayersWindow;

    public ServerListPingListener(MaxPlayersWindow maxPlayersWindow) {
        this.maxPlayersWindow = maxPlayersWindow;
    }

    /**
     * HIGHEST runs after lower priorities, so this cap overrides values they set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        int activeCap = maxPlayersWindow.getActiveCap(System.currentTimeMillis());
        // 0 means no active window, and the ping is left unchanged.
        if (activeCap <= 0) {
            return;
        }
        try {
            event.setMaxPlayers(activeCap);
        } catch (RuntimeException ignored) {
            // Ignore servers that reject the change.
        }
    }
}
