/*
 * Declares a human entity's inventory and held-item calls.
 */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in of Bukkit's HumanEntity. */
public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    @Override PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    @Deprecated ItemStack getItemInHand();
    @Deprecated void setItemInHand(ItemStack item);
}
