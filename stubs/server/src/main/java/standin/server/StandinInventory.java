/*
 * Stores items in a plain slot array, reading and writing air or zero-amount stacks as null, and
 * addItem tops up matching stacks first.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Stand-in of a server inventory: slots, holder and the title it was created with. */
public class StandinInventory implements Inventory {
    final ItemStack[] slots;
    final String title;
    private final InventoryHolder holder;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder; this.slots = new ItemStack[size]; this.title = title;
    }

    private static boolean empty(ItemStack s) { return s == null || s.getType() == Material.AIR || s.getAmount() <= 0; }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) { return empty(slots[index]) ? null : slots[index]; }
    @Override public synchronized void setItem(int index, ItemStack item) { slots[index] = empty(item) ? null : item; }
    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }
    /**
     * Items past the size are ignored and a short array clears the remaining slots, whereas Bukkit
     * rejects an array longer than the inventory.
     */
    @Override public synchronized void setContents(ItemStack[] items) { for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null); }
    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryHolder getHolder() { return holder; }
    /** Slots addItem fills (the player inventory keeps armour/offhand out). */
    int storageSize() { return slots.length; }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (empty(slots[i])) return i;
        return -1;
    }

    @Override
    public synchronized boolean contains(Material material) {
        for (ItemStack s : slots) if (!empty(s) && s.getType() == material) return true;
        return false;
    }

    /** Tops up similar stacks first, then fills empty slots; what does not fit comes back by argument index. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int remaining = item.getAmount();
            // Only the item's own stack limit caps a slot here, whereas Bukkit also applies the
            // inventory's maximum stack size.
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (!empty(slots[i]) && slots[i].isSimilar(item) && slots[i].getAmount() < max) {
                    int put = Math.min(remaining, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + put);
                    remaining -= put;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (empty(slots[i])) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, max));
                    slots[i] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }

    /** One line per filled slot: {@code #slot TYPE xN name | lore…}. */
    synchronized List<String> describe() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (empty(s)) continue;
            StringBuilder b = new StringBuilder("#" + i + " " + s.getType() + " x" + s.getAmount());
            org.bukkit.inventory.meta.ItemMeta meta = s.getItemMeta();
            if (meta != null && meta.hasDisplayName()) b.append(' ').append(meta.getDisplayName());
            if (meta != null && meta.hasLore()) for (String l : meta.getLore()) b.append(" | ").append(l);
            out.add(b.toString());
        }
        return out;
    }
}
