/*
 * Builds price-editing windows for admin shops and user shops, and turns a click on an item into a
 * chat price edit. Each window carries an EditorHolder that maps its visible slots to the exact
 * shop item objects shown on that page. A click stores a PendingEdit under the player's UUID and
 * closes the window. The player's next chat message is parsed as prices and applied only if that
 * item object is still in the same shop. The change is saved under the registry or store lock, and
 * the window is reopened on the main thread at the same page. The registry and store objects are
 * used as lock monitors both when windows are built and when prices are applied.
 */
package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 상점 편집 창 — 물건을 누르면 채팅으로 새 가격("구매가 판매가", 취소)을 받아 저장한다.
 * 일반 상점(/상점 설정)과 유저상점(/유저상점 설정) 공용.
 */
final class ShopEditor implements Listener {

    private final PickGuardShopPlugin plugin;
    /** 채팅 가격 입력을 기다리는 플레이어 → 고르던 물건. */
    private final Map<UUID, PendingEdit> pendingEdits = new ConcurrentHashMap<>();

    ShopEditor(PickGuardShopPlugin plugin) {
        this.plugin = plugin;
    }

    // ── 여는 동작 ────────────────────────────────────────────────────────

    void openAdminEditor(Player player, String shopName, int page) {
        Shop shop = plugin.getShopRegistry().getShop(shopName);
        if (shop == null) {
            player.sendMessage(plugin.formatMessage("&c&l✖ &c그런 상점이 없어요."));
            return;
        }
        Inventory inv;
        // Locking the registry while reading page count and item slots keeps the window consistent
        // with concurrent price changes, which lock the same monitor in applyPrices.
        synchronized (plugin.getShopRegistry()) {
            int pages = shop.pageCount();
            // Clamps an out-of-range page into range: with 3 pages, page 5 becomes 2 and page -1
            // becomes 0; with 0 pages, min gives -1 and max brings it back to 0.
            page = Math.max(0, Math.min(page, pages - 1));
            int pageSize = shop.pageSize();
            // The holder must exist before createInventory, so its inventory field is filled in
            // just after.
            EditorHolder holder = new EditorHolder(shop, null, page);
            inv = Bukkit.createInventory(holder, shop.rows * 9,
                    ShopMenus.trimTitle("&8&l✎ &6&l" + shop.title + " &8편집"));
            holder.inventory = inv;
            for (Shop.ShopItem si : shop.items) {
                // Item slots are absolute across pages; with pageSize 45 on page 1, slot 50 maps
                // to local 5 and slot 44 to -1, which is skipped.
                int local = si.slot - page * pageSize;
                if (local < 0 || local >= pageSize) continue;
                inv.setItem(local, editorIcon(si.item, si.buyPrice, si.sellPrice, null));
                // The stored object is the same instance that applyPrices later finds with
                // contains, so an item replaced or removed in the meantime is detected.
                holder.adminItems.put(local, si);
            }
            ShopGuiListener.addPageControls(plugin, player, inv, pageSize, page, pages,
                    ShopMenus.colorLines("&7물건을 누르면 채팅으로 가격을 바꿔요"));
        }
        player.openInventory(inv);
    }

    void openUserEditor(Player player, String shopTitle, int page) {
        ShopStore store = plugin.getUserShopStore();
        OwnedShop shop = store.findShop(shopTitle);
        if (shop == null) {
            player.sendMessage(plugin.formatMessage("&c&l✖ &c그런 유저상점이 없어요."));
            return;
        }
        Inventory inv;
        synchronized (store) {
            int pages = shop.pageCount();
            page = Math.max(0, Math.min(page, pages - 1));
            EditorHolder holder = new EditorHolder(null, shop, page);
            // User shop windows are always 54 slots, with 45 item slots per page and the last row
            // left for page controls.
            inv = Bukkit.createInventory(holder, 54,
                    ShopMenus.trimTitle("&2&l✎ &a&l" + shop.title + " &8편집"));
            holder.inventory = inv;
            for (OwnedShop.MarketItem entry : shop.items) {
                int local = entry.slot - page * 45;
                if (local < 0 || local >= 45) continue;
                inv.setItem(local, editorIcon(entry.item, entry.buyPrice, entry.sellPrice,
                        "&b&l재고 &f&l" + entry.stock + "개"));
                holder.userItems.put(local, entry);
            }
            ShopGuiListener.addPageControls(plugin, player, inv, 45, page, pages,
                    ShopMenus.colorLines("&7물건을 누르면 채팅으로 가격을 바꿔요"));
        }
        player.openInventory(inv);
    }

    private ItemStack editorIcon(ItemStack item, double buy, double sell, String extraLine) {
        // Works on a clone so the stored shop item is never changed; the amount is forced to 1 for
        // display, and without item meta the plain copy is returned with no price lines.
        ItemStack display = item.clone();
        display.setAmount(1);
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        List<String> lore = meta.hasLore() ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
        ShopGuiListener.addPriceLore(plugin, plugin.getEconomy(), lore, buy, sell);
        if (extraLine != null) lore.add(ShopGuiListener.colorize(extraLine));
        lore.add(ShopGuiListener.colorize("&e&l✎ &e눌러서 가격 바꾸기"));
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    // ── 클릭 → 채팅 입력 ──────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof EditorHolder)) return;
        // Every click in an editor window is cancelled before any other check, including clicks on
        // the player's own inventory, so nothing can be moved in or out.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        EditorHolder editor = (EditorHolder) holder;
        int rawSlot = event.getRawSlot();
        // Raw slots outside the top window, such as the player's inventory or clicks outside it,
        // do nothing further.
        if (rawSlot < 0 || rawSlot >= event.getInventory().getSize()) return;
        // First slot of the bottom row: for a 54-slot window this is 45, so previous is 48 and
        // next is 50.
        int navRow = event.getInventory().getSize() - 9;
        if (rawSlot >= navRow) {
            // 이전 +3, 다음 +5 — 없는 쪽으로는 openXxxEditor 가 범위 안으로 돌려 놓는다.
            if (rawSlot == navRow + 3 || rawSlot == navRow + 5) {
                ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.PAGE);
                reopen(player, editor, editor.page + (rawSlot == navRow + 3 ? -1 : 1));
            }
            return;
        }
        // Only the map matching the shop kind is consulted, so the item's runtime type matches the
        // cast in applyPrices.
        Object item = editor.adminShop != null ? editor.adminItems.get(rawSlot) : editor.userItems.get(rawSlot);
        if (item == null) return;
        // Replaces any earlier pending edit for this player; the window is closed so the player
        // can type in chat.
        pendingEdits.put(player.getUniqueId(), new PendingEdit(editor, item));
        player.closeInventory();
        player.sendMessage(plugin.formatMessage("&e&l✎ &e새 가격을 채팅으로 적어 주세요: &f<구매가> <판매가> "
                + "&7(-1 = 불가 · 그만두려면 취소)"));
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof EditorHolder) event.setCancelled(true);
    }

    /**
     * LOWEST runs first, so listeners at later priorities already see the price message as
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        // Called on an async chat thread, which is why pendingEdits is a ConcurrentHashMap.
        final PendingEdit edit = pendingEdits.get(player.getUniqueId());
        if (edit == null) return;
        // 가격 입력은 채팅에 올리지 않는다.
        event.setCancelled(true);
        PriceInput input = PriceInput.parse(event.getMessage());
        if (input.status == PriceInput.ParseStatus.CANCEL) {
            pendingEdits.remove(player.getUniqueId());
            player.sendMessage(plugin.formatMessage("&7가격 바꾸기를 그만뒀어요."));
            return;
        }
        // A parse error keeps the pending edit, so the player can simply type again.
        if (input.status == PriceInput.ParseStatus.ERROR) {
            player.sendMessage(plugin.formatMessage("&c&l✖ &c가격은 숫자 두 개예요. 예) &f100 50 &7(취소: 취소)"));
            return;
        }
        // Rejects "-1 -1" but allows, for example, "-1 50", which blocks buying and keeps selling.
        if (input.buyPrice < 0 && input.sellPrice < 0) {
            player.sendMessage(plugin.formatMessage("&c&l✖ &c사는 가격과 파는 가격이 둘 다 불가면 안 돼요."));
            return;
        }
        // Removed before applying, so an item that has vanished also ends the edit instead of
        // asking again.
        pendingEdits.remove(player.getUniqueId());
        if (!applyPrices(edit, input.buyPrice, input.sellPrice)) {
            player.sendMessage(plugin.formatMessage("&c&l✖ &c그 물건이 상점에서 빠졌어요. 다시 열어 주세요."));
            return;
        }
        player.sendMessage(plugin.formatMessage("&a&l✔ &a바꿨어요: 구매 " + formatPrice(input.buyPrice)
                + " · 판매 " + formatPrice(input.sellPrice)));
        if (Money.isSellAboveBuy(input.buyPrice, input.sellPrice)) {
            plugin.warnIfSellAboveBuy(player, input.buyPrice, input.sellPrice);
        }
        // 채팅은 비동기 스레드에서 온다 — 창은 메인 스레드에서 다시 연다.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline()) reopen(player, edit.editor, edit.editor.page);
            }
        });
    }

    /** 물건이 아직 그 상점에 있을 때만 바꾸고 저장한다. */
    private boolean applyPrices(PendingEdit edit, double buy, double sell) {
        EditorHolder editor = edit.editor;
        if (editor.adminShop != null) {
            ShopRegistry registry = plugin.getShopRegistry();
            synchronized (registry) {
                Shop.ShopItem si = (Shop.ShopItem) edit.item;
                // Identity check: the registry must still return this exact Shop object for the
                // name, and the item object must still be in its list; an equal-looking but
                // different object fails.
                if (registry.getShop(editor.adminShop.name) != editor.adminShop
                        || !editor.adminShop.items.contains(si)) return false;
                si.buyPrice = buy;
                si.sellPrice = sell;
                // Saved while still holding the lock so the file reflects this exact change.
                registry.save();
            }
            return true;
        }
        ShopStore store = plugin.getUserShopStore();
        synchronized (store) {
            OwnedShop.MarketItem entry = (OwnedShop.MarketItem) edit.item;
            // hasShop compares by identity under the store's own lock, which is the same monitor
            // held here.
            if (!store.hasShop(editor.userShop) || !editor.userShop.items.contains(entry)) return false;
            entry.buyPrice = buy;
            entry.sellPrice = sell;
            store.save();
        }
        // The snapshot request runs outside the lock and only for user shops.
        plugin.scheduleSnapshotSoon();
        return true;
    }

    private void reopen(Player player, EditorHolder editor, int page) {
        if (editor.adminShop != null) openAdminEditor(player, editor.adminShop.name, page);
        else openUserEditor(player, editor.userShop.title, page);
    }

    private String formatPrice(double price) {
        // Negative prices mean the trade is blocked and are shown as the blocked word instead of a
        // money amount.
        return price < 0 ? "불가" : plugin.getEconomy().format(price);
    }

    /** 채팅 가격 입력을 기다리는 편집 한 건. */
    private static final class PendingEdit {
        /**
         * Together with item, the kind is decided by editor: a non-null adminShop means item is a
         * Shop.ShopItem, otherwise an OwnedShop.MarketItem.
         */
        final EditorHolder editor;
        /** Shop.ShopItem 또는 OwnedShop.MarketItem. */
        final Object item;

        PendingEdit(EditorHolder editor, Object item) {
            this.editor = editor;
            this.item = item;
        }
    }

    /** 편집 창 표식 — 일반 상점이면 adminShop, 유저상점이면 userShop. */
    static final class EditorHolder implements InventoryHolder {
        /**
         * The open methods always set exactly one of adminShop and userShop, and the other is
         * null.
         */
        final Shop adminShop;
        final OwnedShop userShop;
        final int page;
        /**
         * Null until the open method assigns it right after createInventory.
         */
        Inventory inventory;
        /**
         * Keys are local slots on this window's page, filled only while the registry or store lock
         * is held.
         */
        final Map<Integer, Shop.ShopItem> adminItems = new ConcurrentHashMap<>();
        final Map<Integer, OwnedShop.MarketItem> userItems = new ConcurrentHashMap<>();

        EditorHolder(Shop adminShop, OwnedShop userShop, int page) {
            this.adminShop = adminShop;
            this.userShop = userShop;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
