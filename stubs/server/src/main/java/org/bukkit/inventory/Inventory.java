package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

/** Stand-in of Bukkit's Inventory. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    int firstEmpty();
    boolean contains(org.bukkit.Material material);
    void clear();
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
}
