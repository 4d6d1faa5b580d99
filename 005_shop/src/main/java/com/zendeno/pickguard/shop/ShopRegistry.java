/*
 * Keeps shops in an insertion-ordered map keyed by lower-cased name, loaded from a YAML file and
 * written back whole. The constructor calls reload at once. reload clears memory, reads each
 * section under "shops", applies defaults and normalises prices and slots. createShop and
 * deleteShop change the map and then call save, which rebuilds the document from the map and
 * overwrites the file, only logging IO failures. Every instance method is synchronized on the
 * registry, so reloads, saves and changes never interleave.
 */
package com.zendeno.pickguard.shop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** shops.yml 의 영속 상점 저장소. */
public final class ShopRegistry {

    private final File file;
    private final Logger logger;
    /**
     * Keyed by name lower-cased with Locale.ROOT; getShop, createShop and deleteShop lower-case
     * the same way, so lookups ignore case.
     */
    private final Map<String, Shop> shops = new LinkedHashMap<>();

    public ShopRegistry(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        reload();
    }

    public synchronized void reload() {
        // Cleared first, so a missing file or missing "shops" section leaves the registry empty.
        shops.clear();
        if (!file.isFile()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("shops");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            // The name falls back to the section key and the title to the name. Rows default to 6,
            // which Shop clamps to 2..6.
            Shop shop = new Shop(
                    s.getString("name", key),
                    s.getString("title", s.getString("name", key)),
                    s.getInt("rows", 6));
            // Stored pages are clamped to 1..10.
            shop.pages = ShopSlots.clampPages(s.getInt("pages", 1));
            List<?> raw = s.getList("items");
            if (raw != null) {
                for (Object o : raw) {
                    if (!(o instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> m = (Map<Object, Object>) o;
                    Object ito = m.get("item");
                    if (!(ito instanceof ItemStack)) {
                        // 읽을 수 없는 항목은 경고만 남기고 건너뛴다.
                        logger.warning("상점 '" + shop.name + "' 의 물건 하나를 읽지 못했어요 (다른 버전에서 저장했거나 아이템 플러그인이 없어요) — 건너뛰어요.");
                        continue;
                    }
                    ItemStack it = (ItemStack) ito;
                    // A missing or non-numeric price becomes -1, which canBuy and canSell treat as
                    // not tradable.
                    double buy = asDouble(m.get("buy"));
                    double sell = asDouble(m.get("sell"));
                    // A missing slot reads as -1 and is reassigned just below.
                    int slot = asInt(m.get("slot"));
                    shop.items.add(new Shop.ShopItem(it, buy, sell, slot));
                }
                // 겹치거나 비어 있는 슬롯을 입력 순서를 보존하며 충돌 없는 번호로 재배정한다.
                int[] slots = new int[shop.items.size()];
                for (int i = 0; i < slots.length; i++) slots[i] = shop.items.get(i).slot;
                // Example: slots [3, 3, -1, 0] become [3, 1, 2, 0]; the first 3 and the 0 keep
                // their slots, the duplicate and the -1 take the lowest free numbers in list
                // order.
                int[] assigned = ShopSlots.assignUniqueSlots(slots);
                for (int i = 0; i < slots.length; i++) shop.items.get(i).slot = assigned[i];
            }
            // A later section whose name lower-cases to the same key replaces the earlier shop.
            shops.put(shop.name.toLowerCase(Locale.ROOT), shop);
        }
    }

    /** 슬롯 값을 int 로 정규화 — Number 외에는 미지정(-1) 으로 취급한다. */
    static int asInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        return -1;
    }

    /** 가격 값을 double 로 정규화 — Number 외에는 -1 (거래 불가). */
    static double asDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        return -1;
    }

    public synchronized void save() {
        YamlConfiguration out = new YamlConfiguration();
        for (Shop shop : shops.values()) {
            // Lower-casing the section key keeps it equal to the map key on reload, while ".name"
            // keeps the original casing.
            String key = "shops." + shop.name.toLowerCase(Locale.ROOT);
            out.set(key + ".name", shop.name);
            out.set(key + ".title", shop.title);
            out.set(key + ".rows", shop.rows);
            out.set(key + ".pages", shop.pages);
            List<Object> arr = new ArrayList<>();
            for (Shop.ShopItem it : shop.items) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("item", it.item);
                m.put("buy", it.buyPrice);
                m.put("sell", it.sellPrice);
                m.put("slot", it.slot);
                arr.add(m);
            }
            out.set(key + ".items", arr);
        }
        try {
            File parent = file.getParentFile();
            // Parent folders are created first so the save can write the file.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            out.save(file);
        } catch (IOException e) {
            logger.warning("shops.yml 을 저장하지 못했어요: " + e.getMessage());
        }
    }

    public synchronized Shop getShop(String name) {
        if (name == null) return null;
        return shops.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized List<Shop> getShops() {
        // Returns a copy of the list, so callers can iterate without holding the lock, though the
        // Shop objects themselves are shared.
        return new ArrayList<>(shops.values());
    }

    public synchronized int size() {
        return shops.size();
    }

    public synchronized Shop createShop(String name, int rows) {
        // The name must not be null. A name already taken in any casing returns null without
        // saving.
        if (shops.containsKey(name.toLowerCase(Locale.ROOT))) return null;
        // The title starts equal to the name.
        Shop shop = new Shop(name, name, rows);
        shops.put(name.toLowerCase(Locale.ROOT), shop);
        save();
        return shop;
    }

    public synchronized boolean deleteShop(String name) {
        boolean removed = shops.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (removed) save();
        return removed;
    }

    public static boolean isValidName(String name) {
        // Allows 1 to 16 characters drawn from ASCII letters, digits, underscore, hyphen and
        // precomposed Hangul syllables (U+AC00 to U+D7A3).
        return name != null && name.matches("[0-9A-Za-z_\\-\\uAC00-\\uD7A3]{1,16}");
    }
}
