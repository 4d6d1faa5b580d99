package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in of a player's inventory: 0-8 hotbar, 9-35 main, 36-40 armour and offhand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int held;

    public StandinPlayerInventory(HumanEntity owner) { super(null, 41, "Inventory"); this.owner = owner; }

    @Override int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    @Override public ItemStack getItemInMainHand() { ItemStack s = getItem(held); return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public int getHeldItemSlot() { return held; }
    @Override public void setHeldItemSlot(int slot) { held = slot; }
    @Override public ItemStack getItemInHand() { return getItemInMainHand(); }
    @Override public void setItemInHand(ItemStack stack) { setItemInMainHand(stack); }
}
