package org.bukkit.inventory;

/** Stand-in of Bukkit's InventoryHolder. */
public interface InventoryHolder {
    Inventory getInventory();
}
