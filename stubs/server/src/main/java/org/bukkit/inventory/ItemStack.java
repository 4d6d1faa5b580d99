package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in of Bukkit's ItemStack: material, amount, display name and lore; YAML round-trip via serialize/deserialize. */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack stack) { this(stack.type, stack.amount); if (stack.meta != null) meta = stack.meta.clone(); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? new Meta() : meta.clone(); }
    /**
     * Casts to this stub's Meta, so another ItemMeta implementation throws ClassCastException, and
     * always returns true, where Bukkit returns false for meta not applicable to the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) { meta = itemMeta == null ? null : (Meta) itemMeta.clone(); return true; }

    public boolean isSimilar(ItemStack o) {
        return o != null && (o == this || (type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null)));
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack && amount == ((ItemStack) o).amount && isSimilar((ItemStack) o); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() { return new ItemStack(this); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        // Writes meta as a plain map of display-name and lore; Bukkit stores an ItemMeta object
        // here.
        if (hasItemMeta()) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (meta.name != null) m.put("display-name", meta.name);
            if (meta.lore != null) m.put("lore", new ArrayList<>(meta.lore));
            out.put("meta", m);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(args.get("type"))),
                args.get("amount") instanceof Number ? ((Number) args.get("amount")).intValue() : 1);
        // Reads meta from a map or section; Bukkit expects an already deserialized ItemMeta under
        // this key.
        Object raw = args.get("meta");
        if (raw instanceof org.bukkit.configuration.ConfigurationSection) raw = ((org.bukkit.configuration.ConfigurationSection) raw).getValues(false);
        if (raw instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) raw;
            Meta meta = new Meta();
            meta.name = (String) m.get("display-name");
            if (m.get("lore") instanceof List) meta.lore = new ArrayList<>((List<String>) m.get("lore"));
            stack.meta = meta;
        }
        return stack;
    }

    /** The stand-in's only ItemMeta. */
    static final class Meta implements ItemMeta {
        String name;
        List<String> lore;

        boolean isEmpty() { return name == null && lore == null; }
        @Override public boolean hasDisplayName() { return name != null && !name.isEmpty(); }
        @Override public String getDisplayName() { return name == null ? "" : name; }
        @Override public void setDisplayName(String name) { this.name = name == null || name.isEmpty() ? null : name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
        @Override public Meta clone() { Meta m = new Meta(); m.name = name; m.lore = lore == null ? null : new ArrayList<>(lore); return m; }
        @Override public boolean equals(Object o) { return o instanceof Meta && Objects.equals(name, ((Meta) o).name) && Objects.equals(lore, ((Meta) o).lore); }
        @Override public int hashCode() { return Objects.hash(name, lore); }
        @Override public String toString() { return "meta{name=" + name + ", lore=" + lore + "}"; }
    }
}
