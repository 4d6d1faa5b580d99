package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in of Bukkit's InventoryClickEvent (raw slots below the top size are in the top inventory). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); this.rawSlot = rawSlot; this.click = click; }

    public int getRawSlot() { return rawSlot; }
    /**
     * Plain subtraction (top size 27, raw 30 gives 3); Bukkit remaps the player inventory so
     * hotbar slots come out 0-8.
     */
    public int getSlot() { return rawSlot < transaction.getTopInventory().getSize() ? rawSlot : rawSlot - transaction.getTopInventory().getSize(); }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : rawSlot < transaction.getTopInventory().getSize() ? transaction.getTopInventory() : transaction.getBottomInventory(); }
    public ItemStack getCurrentItem() { Inventory inv = getClickedInventory(); return inv == null ? null : inv.getItem(getSlot()); }
}
