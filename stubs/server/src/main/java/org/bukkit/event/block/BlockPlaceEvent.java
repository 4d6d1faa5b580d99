package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in of Bukkit's BlockPlaceEvent (the stand-in has no blocks: just the player). */
public class BlockPlaceEvent extends Event implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Player player;

    public BlockPlaceEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
