package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in of Bukkit's PlayerInventory (slots 0-8 hotbar, 9-35 main). */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    @Deprecated ItemStack getItemInHand();
    @Deprecated void setItemInHand(ItemStack stack);
    @Override HumanEntity getHolder();
}
