package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in of Bukkit's PlayerCommandPreprocessEvent (message starts with '/'). */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) { super(player); this.message = message; }

    public String getMessage() { return message; }
    /**
     * Accepts null or empty text; Bukkit rejects both with an exception.
     */
    public void setMessage(String command) { this.message = command; }
    public void setPlayer(Player player) { this.player = player; }
}
