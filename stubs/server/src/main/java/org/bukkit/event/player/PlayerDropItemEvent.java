package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** Stand-in of Bukkit's PlayerDropItemEvent (the dropped item as an ItemStack). */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final ItemStack drop;

    public PlayerDropItemEvent(Player player, ItemStack drop) { super(player); this.drop = drop; }

    /**
     * Gives an ItemStack; Bukkit's getItemDrop gives the dropped Item entity.
     */
    public ItemStack getItemDrop() { return drop; }
}
