package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** Stand-in of Bukkit's PlayerInteractEvent (no blocks in the stand-in: just the item in hand). */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final ItemStack item;

    public PlayerInteractEvent(Player who, ItemStack item) { super(who); this.item = item; }

    public ItemStack getItem() { return item; }
}
