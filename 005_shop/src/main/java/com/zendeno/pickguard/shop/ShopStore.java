/*
 * Keeps every user shop, the item stacks owed back to owners, and queued owner messages in memory,
 * and mirrors them to one YAML file. reload rebuilds all three maps from the file, skipping
 * entries without a valid owner UUID or item, and rewrites item slots through
 * ShopSlots.assignUniqueSlots. save rewrites the whole file from memory. Every public method is
 * synchronized on the store, and each mutating method saves before returning. Other classes also
 * lock the store object to change shop items in place and then call save themselves.
 */
package com.zendeno.pickguard.shop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * usershops.yml 의 영속 유저상점 저장소 — 상점, 주인별 돌려받을 물건, 주인에게 쌓인 소식.
 * 변경 메서드는 모두 스스로 저장한다.
 */
public final class ShopStore {

    private final File file;
    private final Logger logger;
    /** 상점 id(name) → 상점. */
    private final Map<String, OwnedShop> shops = new LinkedHashMap<>();
    /** 주인 UUID → 돌려받을 물건 묶음. */
    private final Map<UUID, List<ItemStack>> pendingItems = new HashMap<>();
    /** 주인 UUID → 접속하면 보여 줄 소식. */
    private final Map<UUID, List<String>> messages = new HashMap<>();

    public ShopStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
        // Filling the maps here means a missing file gives an empty but usable store.
        reload();
    }

    public synchronized void reload() {
        // Clearing first means a reload discards any in-memory state that was never saved.
        shops.clear();
        pendingItems.clear();
        messages.clear();
        if (!file.isFile()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = cfg.getConfigurationSection("shops");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                // A missing section or an owner UUID that does not parse drops the whole shop.
                UUID owner = s == null ? null : asUuid(s.getString("ownerUuid", null));
                if (owner == null) continue;
                // Title defaults to the id and owner name to "?" when absent.
                OwnedShop shop = new OwnedShop(id, s.getString("title", id), owner,
                        s.getString("ownerName", "?"), s.getLong("createdAt", 0L));
                shop.closed = s.getBoolean("closed", false);
                shop.pages = ShopSlots.clampPages(s.getInt("pages", 1));
                List<?> raw = s.getList("items");
                if (raw != null) {
                    for (Object o : raw) {
                        if (!(o instanceof Map)) continue;
                        Map<?, ?> m = (Map<?, ?>) o;
                        // Non-map entries are skipped silently; maps whose item is not an
                        // ItemStack are skipped with a warning.
                        if (!(m.get("item") instanceof ItemStack)) {
                            logger.warning("유저상점 '" + shop.title + "' 의 물건 하나를 읽지 못했어요 — 건너뛰어요.");
                            continue;
                        }
                        shop.items.add(new OwnedShop.MarketItem((ItemStack) m.get("item"),
                                ShopRegistry.asDouble(m.get("buy")), ShopRegistry.asDouble(m.get("sell")),
                                Math.max(0, ShopRegistry.asInt(m.get("stock"))), ShopRegistry.asInt(m.get("slot"))));
                    }
                    // Slots are collected in list order and each item takes the value
                    // assignUniqueSlots returns at the same index.
                    int[] slots = new int[shop.items.size()];
                    for (int i = 0; i < slots.length; i++) slots[i] = shop.items.get(i).slot;
                    int[] assigned = ShopSlots.assignUniqueSlots(slots);
                    for (int i = 0; i < slots.length; i++) shop.items.get(i).slot = assigned[i];
                }
                // LinkedHashMap keeps file order, and findShop walks that order, so with duplicate
                // titles the first one wins.
                shops.put(id, shop);
            }
        }
        ConfigurationSection pending = cfg.getConfigurationSection("pending");
        if (pending != null) {
            for (String key : pending.getKeys(false)) {
                UUID owner = asUuid(key);
                List<?> raw = pending.getList(key);
                // Keys that are not UUIDs or not lists are skipped, and empty lists are not
                // stored, so counts read 0.
                if (owner == null || raw == null) continue;
                List<ItemStack> items = new ArrayList<>();
                for (Object o : raw) if (o instanceof ItemStack) items.add((ItemStack) o);
                if (!items.isEmpty()) pendingItems.put(owner, items);
            }
        }
        ConfigurationSection news = cfg.getConfigurationSection("messages");
        if (news != null) {
            for (String key : news.getKeys(false)) {
                UUID owner = asUuid(key);
                List<?> raw = news.getList(key);
                if (owner == null || raw == null) continue;
                List<String> lines = new ArrayList<>();
                for (Object o : raw) if (o != null) lines.add(String.valueOf(o));
                if (!lines.isEmpty()) messages.put(owner, lines);
            }
        }
    }

    /** 메모리 전체를 다시 쓴다. 실패는 로그만 남긴다. */
    public synchronized void save() {
        // A fresh configuration means shops or entries removed from memory also disappear from the
        // file.
        YamlConfiguration out = new YamlConfiguration();
        for (OwnedShop shop : shops.values()) {
            // The key is the id (name), which reload reads back as the map key.
            String key = "shops." + shop.name;
            out.set(key + ".title", shop.title);
            out.set(key + ".ownerUuid", shop.ownerUuid.toString());
            out.set(key + ".ownerName", shop.ownerName);
            out.set(key + ".createdAt", shop.createdAt);
            out.set(key + ".closed", shop.closed);
            out.set(key + ".pages", shop.pages);
            List<Object> arr = new ArrayList<>();
            for (OwnedShop.MarketItem it : shop.items) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("item", it.item);
                m.put("buy", it.buyPrice);
                m.put("sell", it.sellPrice);
                m.put("stock", it.stock);
                m.put("slot", it.slot);
                arr.add(m);
            }
            out.set(key + ".items", arr);
        }
        // UUID.toString keys are parsed back by asUuid on reload.
        for (Map.Entry<UUID, List<ItemStack>> e : pendingItems.entrySet()) {
            out.set("pending." + e.getKey(), new ArrayList<Object>(e.getValue()));
        }
        for (Map.Entry<UUID, List<String>> e : messages.entrySet()) {
            out.set("messages." + e.getKey(), new ArrayList<Object>(e.getValue()));
        }
        try {
            File parent = file.getParentFile();
            // The mkdirs result is not checked; an IOException is only logged and memory is
            // unchanged, so a later save writes it all again.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            out.save(file);
        } catch (IOException e) {
            logger.warning("usershops.yml 을 저장하지 못했어요: " + e.getMessage());
        }
    }

    /** 플레이어가 부르는 이름(title)으로 찾는다 — 대소문자 무시. */
    public synchronized OwnedShop findShop(String title) {
        if (title == null) return null;
        for (OwnedShop shop : shops.values()) {
            // Case-insensitive linear scan, unlike getShopById, which needs the exact id.
            if (shop.title.equalsIgnoreCase(title)) return shop;
        }
        return null;
    }

    /** 대시보드 id(name)로 찾는다. */
    public synchronized OwnedShop getShopById(String id) {
        return id == null ? null : shops.get(id);
    }

    public synchronized List<OwnedShop> getShops() {
        // The list is a copy, but the OwnedShop objects in it are shared.
        return new ArrayList<>(shops.values());
    }

    public synchronized int getShopCount() {
        return shops.size();
    }

    public synchronized boolean hasShop(OwnedShop shop) {
        // True only if this very object is still registered under its id; a removed shop or one
        // from before a reload gives false.
        return shop != null && shops.get(shop.name) == shop;
    }

    public synchronized int countOwned(UUID owner) {
        int n = 0;
        for (OwnedShop shop : shops.values()) if (shop.isOwnedBy(owner)) n++;
        return n;
    }

    /** 이름이 이미 있으면 null. 새 상점은 짧은 무작위 id 를 받는다. */
    public synchronized OwnedShop createShop(String title, UUID owner, String ownerName) {
        // A title already taken, in any letter case, returns null without saving.
        if (findShop(title) != null) return null;
        String id;
        do {
            // The first 8 characters of a random UUID, retried until no shop uses them.
            id = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        } while (shops.containsKey(id));
        OwnedShop shop = new OwnedShop(id, title, owner, ownerName, System.currentTimeMillis());
        shops.put(id, shop);
        save();
        return shop;
    }

    /**
     * 상점을 지우고 남은 재고를 주인의 돌려받을 물건함에 묶음으로 넣는다.
     * 이미 없으면 -1, 아니면 넣은 묶음 수.
     */
    public synchronized int removeShop(OwnedShop shop) {
        if (!hasShop(shop)) return -1;
        shops.remove(shop.name);
        int stacks = 0;
        List<ItemStack> pending = pendingItems.computeIfAbsent(shop.ownerUuid, k -> new ArrayList<>());
        for (OwnedShop.MarketItem it : shop.items) {
            int left = it.stock;
            // Splits stock into full stacks: stock 130 with max 64 gives 64, 64 and 2, so 3
            // stacks; the max of 1 avoids an endless loop if the stack size is 0.
            int max = Math.max(1, it.item.getMaxStackSize());
            while (left > 0) {
                ItemStack stack = it.item.clone();
                stack.setAmount(Math.min(left, max));
                left -= stack.getAmount();
                pending.add(stack);
                stacks++;
            }
        }
        // Drops the list that computeIfAbsent may have just created, so no empty entry is saved.
        if (pending.isEmpty()) pendingItems.remove(shop.ownerUuid);
        save();
        return stacks;
    }

    public synchronized List<ItemStack> getPendingItems(UUID owner) {
        List<ItemStack> items = pendingItems.get(owner);
        // Returns a copy; changes must go through setPendingItems to be stored and saved.
        return items == null ? new ArrayList<ItemStack>() : new ArrayList<>(items);
    }

    public synchronized void setPendingItems(UUID owner, List<ItemStack> items) {
        // A null or empty list removes the owner's entry instead of storing an empty one.
        if (items == null || items.isEmpty()) pendingItems.remove(owner);
        else pendingItems.put(owner, new ArrayList<>(items));
        save();
    }

    /** 돌려받을 물건 묶음 수. */
    public synchronized int countPendingItems(UUID owner) {
        List<ItemStack> items = pendingItems.get(owner);
        return items == null ? 0 : items.size();
    }

    public synchronized void queueMessage(UUID owner, String message) {
        // Each call rewrites the whole file.
        messages.computeIfAbsent(owner, k -> new ArrayList<>()).add(message);
        save();
    }

    /** 쌓인 소식을 꺼낸다 — 꺼낸 소식은 지운다. */
    public synchronized List<String> takeMessages(UUID owner) {
        // Only saves when there were messages to take.
        List<String> lines = messages.remove(owner);
        if (lines == null) return new ArrayList<>();
        save();
        return lines;
    }

    private static UUID asUuid(String s) {
        try {
            // Null or malformed text gives null instead of throwing.
            return s == null ? null : UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
