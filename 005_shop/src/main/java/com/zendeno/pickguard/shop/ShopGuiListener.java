/*
 * Builds paged chest menus for a `Shop` and turns clicks on them into buy and sell trades through
 * `VaultEconomy`. `buildPage` creates the inventory with a `ShopGuiHolder` that snapshots the item
 * and both prices at every local slot. `onInventoryClick` cancels all clicks on such menus,
 * handles the bottom navigation row, then checks under the shop registry's lock that the shop is
 * still registered and that the clicked item and prices still match the snapshot. Only after that
 * does it copy the item and trade outside the lock. The registry object is the shared monitor for
 * both page building and this check.
 */
package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import com.zendeno.pickguard.shop.Shop.ShopItem;

/**
 * 인게임 상점 GUI 처리 — 쪽 넘기기, 구매/판매 동작.
 */
final class ShopGuiListener implements Listener {

    /**
     * Owning plugin; supplies the economy, configurable messages, the shop registry and the
     * ready/stop state.
     */
    private final PickGuardShopPlugin plugin;

    ShopGuiListener(PickGuardShopPlugin plugin) {
        this.plugin = plugin;
    }

    // ── 여는 동작 ────────────────────────────────────────────────────────

    void openShop(Player player, Shop shop, int page) {
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.OPEN);
        showPageSafely(player, shop, page);
    }

    private void showPageSafely(Player player, Shop shop, int page) {
        // Building under the registry's monitor keeps the page consistent with the registry while
        // other code synchronized on the same object waits.
        synchronized (plugin.getShopRegistry()) {
            buildPage(player, shop, page);
        }
    }

    private void buildPage(Player player, Shop shop, int page) {
        int pages = shop.pageCount();
        // Clamps to 0..pages-1, e.g. page 7 of 3 becomes 2 and -1 becomes 0; if `pageCount` were
        // 0, `min` gives -1 and `max` lifts it to 0.
        int safePage = Math.max(0, Math.min(page, pages - 1));

        // The holder must exist before `createInventory`, so its inventory reference is filled in
        // just after.
        ShopGuiHolder holder = new ShopGuiHolder(shop, safePage);
        String title = ShopMenus.trimTitle("&8&l✦ &6&l" + shop.title + " &8&l✦");
        Inventory inv = Bukkit.createInventory(holder, shop.rows * 9, title);
        holder.inventory = inv;

        VaultEconomy econ = plugin.getEconomy();
        int pageSize = shop.pageSize();

        // `si.slot` is a global index across pages; with page size 45 on page 1, slot 50 maps to
        // local 5, and items belonging to other pages are skipped.
        for (ShopItem si : shop.items) {
            int globalSlot = si.slot;
            int pageStart = safePage * pageSize;
            int local = globalSlot - pageStart;
            if (local < 0 || local >= pageSize) {
                continue;
            }
            inv.setItem(local, makeShopItem(si, econ));
            // These snapshots are what a later click is compared against before any trade happens.
            holder.slotItems[local] = si;
            holder.buyPrices[local] = si.buyPrice;
            holder.sellPrices[local] = si.sellPrice;
        }

        // The last row holds navigation, e.g. 6 rows puts it at slots 45-53.
        int navRow = (shop.rows - 1) * 9;
        addPageControls(plugin, player, inv, navRow, safePage, pages, null);
        player.openInventory(inv);
    }

    /** 페이지 화살표 + 중앙 페이지 표시 + 안내 문구 + 잔액 */
    static void addPageControls(PickGuardShopPlugin plugin, Player player, Inventory inv,
                                int navRow, int page, int pages, List<String> hintLore) {
        // Each arrow is drawn only when a page exists in its direction, and the click handler
        // tests the same slots under the same conditions.
        if (page > 0) {
            inv.setItem(navRow + 3, createButton(Material.ARROW,
                    plugin.getMessage("gui-prev", "&e&l◀ 이전 쪽"),
                    ShopMenus.colorLines("&7클릭해서 넘겨요")));
        }
        if (page < pages - 1) {
            inv.setItem(navRow + 5, createButton(Material.ARROW,
                    plugin.getMessage("gui-next", "&e&l다음 쪽 ▶"),
                    ShopMenus.colorLines("&7클릭해서 넘겨요")));
        }
        // Pages are shown 1-based, so index 1 of 3 reads "2 / 3".
        String pageName = plugin.getMessage("gui-page", "&f&l{page} &7/ &f&l{pages} 쪽")
                .replace("{page}", String.valueOf(page + 1))
                .replace("{pages}", String.valueOf(pages));
        inv.setItem(navRow + 4, createButton(Material.PAPER, pageName, hintLore));
        addBalanceItem(plugin, player, inv, navRow);
        ShopMenus.fillRow(inv, navRow);
    }

    static void addBalanceItem(PickGuardShopPlugin plugin, Player player, Inventory inv, int navRow) {
        VaultEconomy econ = plugin.getEconomy();
        // Without an economy the balance button is left out, and trades are refused later too.
        if (!econ.isAvailable()) {
            return;
        }
        inv.setItem(navRow + 8, createButton(Material.EMERALD,
                "&a&l내 돈",
                ShopMenus.colorLines(
                        plugin.getMessage("gui-balance", "&e&l{money}")
                                .replace("{money}", econ.format(econ.getBalance(player))))));
    }

    private ItemStack makeShopItem(ShopItem si, VaultEconomy econ) {
        // Cloned so the stored shop item is never modified; amount 1 makes one icon per entry
        // whatever stack size is stored.
        ItemStack display = si.item.clone();
        display.setAmount(1);
        ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            return display;
        }

        // Existing lore is kept and the price block is appended below it.
        List<String> lore = meta.hasLore() ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
        addPriceLore(plugin, econ, lore, si.buyPrice, si.sellPrice);
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    static void addPriceLore(PickGuardShopPlugin plugin, VaultEconomy econ,
                             List<String> lore, double buy, double sell) {
        lore.add(colorize("&8&m━━━━━━━━━━━━━━━━"));
        // A negative price marks the action as disabled; zero still shows as a price, i.e. free.
        if (buy >= 0) {
            lore.add(colorize(plugin.getMessage("lore-buy-price", "&a&l▶ 구매 &f&l{price} &7(64개 &e{price64}&7)")
                    .replace("{price}", econ.format(buy))
                    .replace("{price64}", econ.format(ShopSlots.price64(buy)))));
            lore.add(colorize(plugin.getMessage("lore-buy-hint", "&7  좌클릭 1개 · Shift+좌클릭 64개")));
        } else {
            lore.add(colorize(plugin.getMessage("lore-no-buy", "&8&l✖ 구매 불가")));
        }
        lore.add("");
        if (sell >= 0) {
            lore.add(colorize(plugin.getMessage("lore-sell-price", "&6&l▶ 판매 &f&l{price} &7(64개 &e{price64}&7)")
                    .replace("{price}", econ.format(sell))
                    .replace("{price64}", econ.format(ShopSlots.price64(sell)))));
            lore.add(colorize(plugin.getMessage("lore-sell-hint", "&7  우클릭 1개 · Shift+우클릭 전부")));
        } else {
            lore.add(colorize(plugin.getMessage("lore-no-sell", "&8&l✖ 판매 불가")));
        }
        lore.add(colorize("&8&m━━━━━━━━━━━━━━━━"));
    }

    /**
     * Only the name is colourised here; lore is set as given, and null or empty lore leaves the
     * button without any.
     */
    private static ItemStack createButton(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // ── 클릭 처리 ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        InventoryHolder holder = top.getHolder();
        // Compares holders, not titles, to spot a shop menu.
        if (!(holder instanceof ShopGuiHolder)) {
            return;
        }
        // Cancelled before any other check, so no click on a shop menu can move items, even from
        // non-players or while the shop is stopped.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        ShopGuiHolder shopHolder = (ShopGuiHolder) holder;
        if (!plugin.isReady()) {
            player.closeInventory();
            player.sendMessage(plugin.formatMessage(
                    plugin.getMessage("stopped", "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})")
                            .replace("{why}", plugin.getStopReason())));
            return;
        }

        int rawSlot = event.getRawSlot();
        // Raw slots at or past the top size belong to the player's own inventory and are ignored;
        // the click is already cancelled.
        if (rawSlot < 0 || rawSlot >= top.getSize()) {
            return;
        }

        Shop shop = shopHolder.shop;
        int navRow = (shop.rows - 1) * 9;
        // Every nav-row click ends here; arrows act only when the page they lead to exists.
        if (rawSlot >= navRow) {
            if (rawSlot == navRow + 3 && shopHolder.page > 0) {
                ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.PAGE);
                showPageSafely(player, shop, shopHolder.page - 1);
            } else if (rawSlot == navRow + 5 && shopHolder.page < shop.pageCount() - 1) {
                ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.PAGE);
                showPageSafely(player, shop, shopHolder.page + 1);
            }
            return;
        }

        ClickType click = event.getClick();
        // Number keys, double clicks, drops and other click types do nothing beyond the cancel.
        if (click != ClickType.LEFT && click != ClickType.SHIFT_LEFT
                && click != ClickType.RIGHT && click != ClickType.SHIFT_RIGHT) {
            return;
        }

        ShopItem si;
        synchronized (plugin.getShopRegistry()) {
            Shop currentShop = plugin.getShopRegistry().getShop(shop.name);
            ShopItem found = null;
            // Identity comparison catches a shop that was removed or replaced by a new object
            // under the same name; a replaced shop is treated as deleted.
            if (currentShop == shop) {
                int pageSize = shop.pageSize();
                found = shop.findItem(shopHolder.page * pageSize + rawSlot);
            }
            ShopItem shownItem = shopHolder.slotItems[rawSlot];
            // A slot that was empty when drawn and is still empty needs no reply.
            if (shownItem == null && found == null) {
                return;
            }
            if (currentShop != shop) {
                player.closeInventory();
                player.sendMessage(plugin.formatMessage("&c&l✖ &c이 상점은 지워졌어요."));
                return;
            }
            // Any change in item identity or either price since drawing redraws the page instead
            // of trading at a price the player did not see; prices are compared as exact doubles.
            if (found == null || found != shownItem
                    || found.buyPrice != shopHolder.buyPrices[rawSlot]
                    || found.sellPrice != shopHolder.sellPrices[rawSlot]) {
                player.sendMessage(plugin.formatMessage("&e&l⚠ &e가격이나 물건이 바뀌었어요. 창을 새로 그렸어요."));
                buildPage(player, shop, shopHolder.page);
                return;
            }
            // A private copy lets the trade run after the lock is released without seeing later
            // edits.
            si = new ShopItem(found.item.clone(), found.buyPrice, found.sellPrice, found.slot);
        }

        if (click == ClickType.LEFT) {
            buyItem(player, si, 1);
        } else if (click == ClickType.SHIFT_LEFT) {
            buyItem(player, si, 64);
        } else if (click == ClickType.RIGHT) {
            sellItem(player, si, 1);
        } else if (click == ClickType.SHIFT_RIGHT) {
            // `Integer.MAX_VALUE` means "sell all"; `sellItem` caps it at the count actually held.
            sellItem(player, si, Integer.MAX_VALUE);
        } else {
            return;
        }
        // Only the balance button is redrawn after a trade; the item icons stay as they are.
        refreshPage(player, shopHolder);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Dragging can spread items over several slots, so drags are blocked on shop menus as
        // well.
        if (event.getInventory().getHolder() instanceof ShopGuiHolder) {
            event.setCancelled(true);
        }
    }

    private void refreshPage(Player player, ShopGuiHolder holder) {
        if (holder.inventory == null) {
            return;
        }
        int navRow = (holder.shop.rows - 1) * 9;
        addBalanceItem(plugin, player, holder.inventory, navRow);
    }

    // ── 구매/판매 동작 ───────────────────────────────────────────────────

    private void sendFailure(Player player, String failMessage) {
        player.sendMessage(plugin.formatMessage(failMessage));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.FAIL);
    }

    /**
     * Checks run in order: item buyable, economy present, free space, then funds; the first
     * failure sends its message and stops.
     */
    private void buyItem(Player player, ShopItem si, int amount) {
        if (!si.canBuy()) {
            sendFailure(player, plugin.getMessage("cannot-buy", "&c&l✖ &c이 물건은 살 수 없어요"));
            return;
        }

        VaultEconomy econ = plugin.getEconomy();
        if (!econ.isAvailable()) {
            sendFailure(player, plugin.getMessage("no-economy",
                    "&c&l✖ &c경제(Vault) 플러그인을 찾지 못했어요 &7— 운영진에게 알려 주세요"));
            return;
        }

        // Capped by free space, e.g. a Shift-buy of 64 with room for 20 buys 20.
        int actualAmount = Math.min(amount, countSpace(player.getInventory(), si.item));
        if (actualAmount <= 0) {
            sendFailure(player, plugin.getMessage("inv-full", "&c&l✖ &c인벤토리가 가득 찼어요"));
            return;
        }

        // A price of 0 skips the funds check, so free items are limited only by space.
        if (si.buyPrice > 0) {
            // The small epsilon keeps exact multiples from flooring one short, e.g. balance 0.3 at
            // price 0.1 divides to 2.9999999999999996 but yields 3; capping at `Integer.MAX_VALUE`
            // before the cast keeps huge balances from wrapping.
            int canBuy = (int) Math.min(Integer.MAX_VALUE,
                    Math.floor((econ.getBalance(player) + 1e-9) / si.buyPrice));
            if (canBuy <= 0) {
                sendFailure(player, plugin.getMessage("not-enough",
                        "&c&l✖ &c돈이 모자라요 &7(필요 &e&l{price}&7)")
                        .replace("{price}", econ.format(si.buyPrice)));
                return;
            }
            actualAmount = Math.min(actualAmount, canBuy);
        }

        // Rounded to cents, e.g. 0.1 × 3 = 0.30000000000000004 becomes 0.3.
        double totalPrice = Math.round(si.buyPrice * actualAmount * 100.0) / 100.0;
        // Money is withdrawn before any items are handed out, so a failed withdrawal gives
        // nothing.
        if (totalPrice > 0 && !econ.withdraw(player, totalPrice)) {
            sendFailure(player, plugin.getMessage("not-enough",
                    "&c&l✖ &c돈이 모자라요 &7(필요 &e&l{price}&7)")
                    .replace("{price}", econ.format(totalPrice)));
            return;
        }

        giveItems(player, si.item, actualAmount);
        player.sendMessage(plugin.formatMessage(
                plugin.getMessage("bought", "&a&l구매 완료 &8| &f&l{item} &7x&f&l{amount} &8→ &e&l{price}")
                        .replace("{item}", getItemName(si.item))
                        .replace("{amount}", String.valueOf(actualAmount))
                        .replace("{price}", econ.format(totalPrice))));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.BUY);
    }

    private void sellItem(Player player, ShopItem si, int amount) {
        if (!si.canSell()) {
            sendFailure(player, plugin.getMessage("cannot-sell", "&c&l✖ &c이 물건은 팔 수 없어요"));
            return;
        }

        VaultEconomy econ = plugin.getEconomy();
        if (!econ.isAvailable()) {
            sendFailure(player, plugin.getMessage("no-economy",
                    "&c&l✖ &c경제(Vault) 플러그인을 찾지 못했어요 &7— 운영진에게 알려 주세요"));
            return;
        }

        PlayerInventory inv = player.getInventory();
        // `countItem`, `countSpace` and `removeItems` all cover only slots 0-35, so armour and
        // off-hand are ignored.
        int have = countItem(inv, si.item);
        int actualAmount = Math.min(amount, have);
        if (actualAmount <= 0) {
            sendFailure(player, plugin.getMessage("nothing-to-sell", "&c&l✖ &c팔 수 있는 물건이 없어요"));
            return;
        }

        double totalPrice = Math.round(si.sellPrice * actualAmount * 100.0) / 100.0;
        // Items are taken before payment; if the deposit fails, the same amount is handed back
        // through `giveItems`, which drops whatever no longer fits.
        removeItems(inv, si.item, actualAmount);
        if (totalPrice > 0 && !econ.deposit(player, totalPrice)) {
            giveItems(player, si.item, actualAmount);
            sendFailure(player, plugin.getMessage("sell-failed",
                    "&c&l✖ &c돈을 주지 못해서 판매를 취소했어요"));
            return;
        }

        player.sendMessage(plugin.formatMessage(
                plugin.getMessage("sold", "&6&l판매 완료 &8| &f&l{item} &7x&f&l{amount} &8→ &e&l{price}")
                        .replace("{item}", getItemName(si.item))
                        .replace("{amount}", String.valueOf(actualAmount))
                        .replace("{price}", econ.format(totalPrice))));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.SELL);
    }

    /**
     * Empty slots count as a full stack and similar stacks count their remaining room, e.g. a
     * stack of 50 with max 64 adds 14; `max(1, …)` keeps odd stack sizes from giving zero or
     * negative room.
     */
    static int countSpace(PlayerInventory inv, ItemStack sample) {
        int space = 0;
        int maxStack = Math.max(1, sample.getMaxStackSize());
        for (int i = 0; i < 36; i++) {
            ItemStack slot = inv.getItem(i);
            if (slot == null || slot.getType() == Material.AIR) {
                space += maxStack;
                continue;
            }
            if (slot.isSimilar(sample)) {
                space += Math.max(0, maxStack - slot.getAmount());
            }
        }
        return space;
    }

    static int countItem(PlayerInventory inv, ItemStack sample) {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack slot = inv.getItem(i);
            if (slot != null && slot.isSimilar(sample)) {
                count += slot.getAmount();
            }
        }
        return count;
    }

    static void removeItems(PlayerInventory inv, ItemStack sample, int amount) {
        int remaining = amount;
        // Takes from the lowest slot first, clearing whole stacks and shrinking the last partial
        // one.
        for (int i = 0; i < 36 && remaining > 0; i++) {
            ItemStack slot = inv.getItem(i);
            if (slot == null || !slot.isSimilar(sample)) {
                continue;
            }
            int take = Math.min(remaining, slot.getAmount());
            remaining -= take;
            if (take >= slot.getAmount()) {
                inv.setItem(i, null);
            } else {
                slot.setAmount(slot.getAmount() - take);
                inv.setItem(i, slot);
            }
        }
    }

    /**
     * Hands items out in max-stack chunks, e.g. 100 with max 64 gives 64 then 36; anything
     * `addItem` cannot place drops at the player's feet.
     */
    static void giveItems(Player player, ItemStack sample, int amount) {
        int remaining = amount;
        int maxStack = Math.max(1, sample.getMaxStackSize());
        while (remaining > 0) {
            ItemStack give = sample.clone();
            int stackSize = Math.min(remaining, maxStack);
            give.setAmount(stackSize);
            remaining -= stackSize;

            Map<Integer, ItemStack> overflow = player.getInventory().addItem(give);
            for (ItemStack drop : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
    }

    static String getItemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        // Fallback name from the material enum, e.g. `DIAMOND_SWORD` becomes "diamond sword".
        return item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    static String colorize(String text) {
        // Turns `&` colour codes into Bukkit's section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * 열린 인벤토리가 ShopGuiListener 의 GUI 인지 알아보는 표식.
     */
    static final class ShopGuiHolder implements InventoryHolder {
        final Shop shop;
        final int page;
        /**
         * Filled in by `buildPage` right after the inventory is created, so `getInventory` returns
         * null until then.
         */
        Inventory inventory;
        /** local slot → 쪽을 열 때의 ShopItem 스냅샷 */
        final ShopItem[] slotItems;
        /**
         * Prices as drawn, indexed by local slot like `slotItems` and sized to one page.
         */
        final double[] buyPrices;
        final double[] sellPrices;

        ShopGuiHolder(Shop shop, int page) {
            this.shop = shop;
            this.page = page;
            int size = shop.pageSize();
            this.slotItems = new ShopItem[size];
            this.buyPrices = new double[size];
            this.sellPrices = new double[size];
        }

        public Inventory getInventory() {
            return inventory;
        }
    }
}
