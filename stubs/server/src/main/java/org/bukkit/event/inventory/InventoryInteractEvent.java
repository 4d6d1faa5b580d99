package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in of Bukkit's InventoryInteractEvent (an InventoryEvent on an open view). */
public abstract class InventoryInteractEvent extends Event implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    protected final InventoryView transaction;

    public InventoryInteractEvent(InventoryView transaction) { this.transaction = transaction; }

    public InventoryView getView() { return transaction; }
    public Inventory getInventory() { return transaction.getTopInventory(); }
    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
}
