package org.bukkit;

/** Stand-in of Bukkit's Material: a few common items, with their stack sizes. */
public enum Material {
    AIR(0), STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, CHEST, TORCH,
    COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, REDSTONE, LAPIS_LAZULI, NETHERITE_INGOT,
    APPLE, BREAD, COOKED_BEEF, CARROT, WHEAT, PAPER, BOOK, STICK, ARROW, STRING, FEATHER, BONE,
    EGG(16), ENDER_PEARL(16), SNOWBALL(16), OAK_SIGN(16),
    BOW(1), DIAMOND_SWORD(1), IRON_SWORD(1), DIAMOND_PICKAXE(1), IRON_PICKAXE(1), DIAMOND_HELMET(1), ELYTRA(1),
    WRITABLE_BOOK(1), ENCHANTED_BOOK(1), SHIELD(1), TOTEM_OF_UNDYING(1),
    NAME_TAG, PLAYER_HEAD, BARRIER, EXPERIENCE_BOTTLE, GOLDEN_APPLE, VILLAGER_SPAWN_EGG,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final int maxStack;
    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    public int getMaxStackSize() { return maxStack; }
    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return this != AIR; }

    public static Material matchMaterial(String name) {
        // Bukkit turns any whitespace run into one underscore and drops other non-word characters;
        // this stub maps single spaces only.
        try { return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_')); }
        catch (IllegalArgumentException e) { return null; }
    }
    public static Material getMaterial(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }
}
