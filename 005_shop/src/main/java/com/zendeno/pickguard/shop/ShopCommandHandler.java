/*
 * Runs the player-owned shop feature: the `/유저상점` subcommands and a 54-slot chest window where
 * other players buy from or sell to an owner's shop. dispatch routes on the first argument, and an
 * unknown word is treated as a shop title to open. Every compound change to the shared ShopStore
 * `shops` runs inside `synchronized (shops)` and calls save; plugin.scheduleSnapshotSoon is called
 * after the lock is released. showPage draws one page and caches each slot's entry and prices in a
 * ShopInventoryHolder. onInventoryClick checks that cache against the live shop before buy or sell
 * moves money and items, and owner notices go out at once or wait until the owner joins.
 */
package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * `/유저상점` 명령어 처리와 유저상점 거래 GUI.
 */
final class ShopCommandHandler implements Listener {

    /**
     * Supplies readiness state, messages, the economy, fee and limit settings, the NPC manager,
     * the editor and snapshot scheduling to every handler.
     */
    private final PickGuardShopPlugin plugin;

    /** 유저상점 저장소. */
    final ShopStore shops;

    /**
     * Both references are kept for the handler's lifetime, and the store object also serves as the
     * lock for the check-then-change sequences below.
     */
    ShopCommandHandler(PickGuardShopPlugin plugin, ShopStore shops) {
        this.plugin = plugin;
        this.shops = shops;
    }

    /**
     * Always returns true, so a handler can end with `return reply(...)` and still report the
     * command as handled after an error message.
     */
    private boolean reply(CommandSender sender, String msg) {
        sender.sendMessage(plugin.formatMessage(msg));
        return true;
    }

    /** 가격 표시 — 단가 -1 = 불가(사기/팔기 막힘). */
    private String formatPrice(double price) {
        // A negative unit price means that direction of trade is blocked, so -1 prints "불가". Zero
        // and positive prices go through the economy's formatter.
        return price < 0 ? "불가" : plugin.getEconomy().format(price);
    }

    // ================================================================= dispatch

    boolean dispatch(CommandSender sender, String[] args) {
        // Admin permission is read once here. It only lets the sender past the user-shops-disabled
        // gate; the stopped and usershop permission gates still apply to admins.
        boolean admin = sender.hasPermission("pgshop.admin");
        // 상점이 멈춘 상태면 거부
        if (!plugin.isReady()) {
            // The stopped template comes from plugin messages with a built-in default, and `{why}`
            // is replaced by the current stop reason.
            return reply(sender, plugin.getMessage("stopped", "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})")
                    .replace("{why}", plugin.getStopReason()));
        }
        if (!sender.hasPermission("pgshop.usershop")) return reply(sender, "&c&l✖ &c유저상점을 쓸 권한이 없어요.");
        if (!plugin.isUserShopsEnabled() && !admin)
            return reply(sender, "&c&l✖ &c유저상점이 지금 꺼져 있어요. (대시보드 설정)");

        // With no arguments, or with 목록, the command lists shops.
        String op = args.length == 0 ? "" : args[0];
        if (op.isEmpty() || op.equals("목록")) return listShops(sender);
        if (op.equals("생성")) return handleCreate(sender, args);
        if (op.equals("등록")) return handleRegister(sender, args);
        if (op.equals("꺼내기")) return handleWithdraw(sender, args);
        if (op.equals("설정")) return handleSettings(sender, args);
        if (op.equals("정보")) return handleInfo(sender, args);
        if (op.equals("삭제")) return handleDelete(sender, args);
        if (op.equals("돌려받기")) return handleReturn(sender);
        // npc and npc이동 share one handler, and the boolean tells it to move the existing NPC
        // instead of creating one.
        if (op.equals("npc") || op.equals("npc이동")) return handleNpc(sender, args, op.equals("npc이동"));
        if (op.equals("npc삭제")) {
            if (!(sender instanceof Player)) return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
            // The NPC manager works on the NPC the player is looking at and returns the text to
            // show, whether it succeeded or failed.
            return reply(sender, "&e&l» &e" + plugin.getNpcManager().removeLookedAtNpc((Player) sender));
        }
        if (op.equals("닫기")) return handleOpenClose(sender, args, true);
        if (op.equals("열기")) {
            if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /유저상점 열기 <이름>");
            // 닫힌 상점을 주인/관리자가 열면 다시 열기, 그 외에는 상점 창 열기
            OwnedShop targeted = shops.findShop(args[1]);
            if (targeted == null || !targeted.closed
                    || !(admin || sender instanceof Player
                            && targeted.isOwnedBy(((Player) sender).getUniqueId())))
                return openShop(sender, args[1]);
            return handleOpenClose(sender, args, false);
        }
        // Any other first word is taken as a shop title, so `/유저상점 가게1` opens 가게1. A shop whose
        // title equals a subcommand word can only be reached through 열기.
        return openShop(sender, op);
    }

    /** {@code /유저상점 npc(이동) 이름} — NPC 생성 또는 이동. */
    private boolean handleNpc(CommandSender sender, String[] args, boolean isMove) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 2)
            return reply(sender, "&c&l✖ &c사용법: /유저상점 " + (isMove ? "npc이동" : "npc") + " <이름>");
        OwnedShop shop = shops.findShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
        if (!canManage(sender, shop))
            return reply(sender, "&c&l✖ &c주인이나 관리자만 할 수 있어요.");
        Player player = (Player) sender;
        // "user" is the NPC type key that deleteShop also passes to removeNpc.
        String type = "user";
        if (isMove) {
            // The move result string is shown as-is after the yellow prefix.
            return reply(sender, "&e&l» &e" + plugin.getNpcManager().moveShopNpc(player, type, shop.title));
        }
        // The NPC display name combines shop title and owner name and is colorized before it is
        // handed to the NPC manager.
        String customName = ShopGuiListener.colorize(
                "&a&l[유저상점] &f&l" + shop.title + " &7(" + shop.ownerName + ")");
        // createShopNpc signals success with null; any non-null value is an error text shown to
        // the sender.
        String err = plugin.getNpcManager().createShopNpc(player, type, shop.title, customName);
        return reply(sender, err == null
                ? "&a&l✔ &a'" + shop.title + "' NPC 를 만들었어요. 누르면 상점이 열려요. (지우기: NPC 를 보고 /유저상점 npc삭제)"
                : "&c&l✖ &c" + err);
    }

    /** {@code /유저상점 설정 <이름>} — 본인/관리자 패널 강제 오픈. */
    private boolean handleSettings(CommandSender sender, String[] args) {
        // Opens the shop editor at page 0 for the owner or an admin. Ownership is checked by
        // canManage, the same way as for delete and open/close.
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 2)
            return reply(sender, "&c&l✖ &c사용법: /유저상점 설정 <이름>");
        OwnedShop shop = shops.findShop(args[1]);
        if (shop == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
        if (!canManage(sender, shop))
            return reply(sender, "&c&l✖ &c주인이나 관리자만 편집할 수 있어요.");
        plugin.getShopEditor().openUserEditor((Player) sender, shop.title, 0);
        return true;
    }

    /** 이 플레이어가 관리할 수 있는 상점 이름인지. */
    boolean canManageByName(Player player, String name) {
        // Returns false for an unknown name instead of failing, so callers can pass any typed
        // name.
        OwnedShop shop = shops.findShop(name);
        return shop != null && canManage(player, shop);
    }

    private boolean listShops(CommandSender sender) {
        // At most 50 titles are printed on one line. For example, with 57 shops the line ends with
        // "… 외 7개", because i stops at 50.
        List<OwnedShop> all = shops.getShops();
        if (all.isEmpty())
            return reply(sender, "&7유저상점이 아직 없어요. /유저상점 생성 <이름> 으로 만들어요.");
        StringBuilder line = new StringBuilder("&2&l유저상점 목록 &8| &f");
        int i = 0;
        for (OwnedShop shop : all) {
            if (i >= 50) break;
            line.append(i > 0 ? "&7, &f" : "").append(shop.title)
                    .append(" &7(").append(shop.ownerName)
                    .append(shop.closed ? " · 닫힘" : "").append(")&f");
            i++;
        }
        if (all.size() > i) line.append(" &7… 외 ").append(all.size() - i).append("개");
        reply(sender, line.toString());
        // The list is sent first, then the hint, and the hint's reply supplies the return value.
        return reply(sender, "&7/유저상점 <이름> 으로 열어요.");
    }

    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        // Name rules are delegated to ShopRegistry.isValidName. Missing and invalid names get the
        // same usage message.
        if (args.length < 2 || !ShopRegistry.isValidName(args[1]))
            return reply(sender, "&c&l✖ &c사용법: /유저상점 생성 <이름>  (이름: 한글·영문·숫자·_·- 1~16자)");
        Player player = (Player) sender;
        int max = plugin.getMaxPerPlayer();
        int owned;
        OwnedShop created;
        // The count and the create run under one lock, so two creates by the same player cannot
        // both pass the limit check. For example, with max 3 and 2 owned, the second of two
        // parallel creates sees 3 and is refused.
        synchronized (shops) {
            owned = shops.countOwned(player.getUniqueId());
            if (owned >= max) {
                return reply(sender, "&c&l✖ &c한 사람이 만들 수 있는 유저상점은 " + max + "개까지예요.");
            }
            // createShop returns null when the title is already taken, which the caller reports
            // after leaving the lock.
            created = shops.createShop(args[1], player.getUniqueId(), player.getName());
        }
        if (created == null) return reply(sender, "&c&l✖ &c이미 있는 이름이에요.");
        // The snapshot request runs outside the lock, and only on success.
        plugin.scheduleSnapshotSoon();
        return reply(sender, "&a&l✔ &a유저상점 '" + created.title
                + "' 을 만들었어요. 손에 물건을 들고 /유저상점 등록 " + created.title + " <구매가> <판매가>");
    }

    /** 손에 든 물건 전체를 등록/추가. */
    private boolean handleRegister(CommandSender sender, String[] args) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 4)
            return reply(sender, "&c&l✖ &c사용법: /유저상점 등록 <이름> <구매가> <판매가>  (손에 든 묶음 전체 · 가격 -1 = 불가)");
        Player player = (Player) sender;
        // parseAmount signals unparsable text with NaN. Negative values are kept as "blocked"
        // prices, and only the case where both are blocked is rejected.
        double buy = NumberParser.parseAmount(args[2]);
        double sell = NumberParser.parseAmount(args[3]);
        if (Double.isNaN(buy) || Double.isNaN(sell))
            return reply(sender, "&c&l✖ &c가격은 숫자예요. (-1 이면 사거나 팔 수 없어요)");
        if (buy < 0 && sell < 0)
            return reply(sender, "&c&l✖ &c사는 가격과 파는 가격이 둘 다 불가면 등록할 수 없어요.");

        // 검증 + 차감 + 등록 — shops 잠금 안에서
        int added;
        int totalStock;
        int number;
        String itemName;
        // The lock spans lookup, ownership check, emptying the hand, merging into stock and save,
        // so other locked code never sees the stack both in hand and in stock.
        synchronized (shops) {
            OwnedShop shop = shops.findShop(args[1]);
            if (shop == null)
                return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
            if (!shop.isOwnedBy(player.getUniqueId()))
                return reply(sender, "&c&l✖ &c내 상점에만 등록할 수 있어요.");
            // 손에 든 물건 전체를 한 번에 등록
            ItemStack hand = player.getItemInHand();
            if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0)
                return reply(sender, "&c&l✖ &c손에 물건을 들어 주세요.");
            added = hand.getAmount();
            // Only a one-item template is stored, and quantity lives in `stock`. For example,
            // registering a held stack of 32 stores amount 1 and adds 32 to stock.
            ItemStack store = hand.clone();
            store.setAmount(1);
            // 차감 전 검증 끝 — 통과했으니 묶음을 통째로 들어 올린다
            player.setItemInHand(null);

            // A similar existing entry absorbs the new stock. A new entry starts at stock 0 and
            // takes shop.nextFreeSlot(), its absolute GUI slot across pages.
            OwnedShop.MarketItem entry = shop.findSimilar(store);
            if (entry == null) {
                entry = new OwnedShop.MarketItem(store, buy, sell, 0, shop.nextFreeSlot());
                shop.items.add(entry);
            }
            entry.stock += added;
            // 재등록 = 가격 갱신
            entry.buyPrice = buy;
            entry.sellPrice = sell;
            totalStock = entry.stock;
            // The reported number is the 1-based list position, the same numbering that 꺼내기 parses
            // and 정보 prints. It can differ from the GUI slot.
            number = shop.items.indexOf(entry) + 1;
            itemName = ShopGuiListener.getItemName(store);
            shops.save();
        }
        plugin.scheduleSnapshotSoon();
        // Warns the owner when sell exceeds buy, because a customer could then buy and sell back
        // in a loop at the owner's cost. This warning is shown only after registering.
        if (Money.isSellAboveBuy(buy, sell))
            reply(sender, "&e&l⚠ &e판매가가 구매가보다 높아서 손님이 사고팔기를 반복하면 주인님 돈이 계속 빠져나가요.");
        return reply(sender, "&a&l✔ &a" + itemName + " " + added
                + "개를 넣었어요 (번호 " + number + ", 재고 " + totalStock + "). 구매 "
                + formatPrice(buy) + " · 판매 " + formatPrice(sell));
    }

    /** 번호의 재고를 주인 인벤토리로 꺼낸다. */
    private boolean handleWithdraw(CommandSender sender, String[] args) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        if (args.length < 3)
            return reply(sender, "&c&l✖ &c사용법: /유저상점 꺼내기 <이름> <번호> [개수]");
        Player player = (Player) sender;
        // With no count given, the default of Integer.MAX_VALUE means "as many as stock and
        // inventory space allow".
        int want = Integer.MAX_VALUE;
        if (args.length > 3) {
            try {
                want = Integer.parseInt(args[3].trim());
            } catch (NumberFormatException e) {
                return reply(sender, "&c&l✖ &c개수는 숫자예요.");
            }
            if (want <= 0) return reply(sender, "&c&l✖ &c개수는 1 이상이에요.");
        }
        synchronized (shops) {
            OwnedShop shop = shops.findShop(args[1]);
            if (shop == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
            if (!shop.isOwnedBy(player.getUniqueId()))
                return reply(sender, "&c&l✖ &c주인만 꺼낼 수 있어요.");
            // parseItemIndex turns the 1-based number into a list index, or -1 for non-numeric or
            // out-of-range input.
            int idx = parseItemIndex(args[2], shop);
            if (idx < 0)
                return reply(sender, "&c&l✖ &c번호는 1 ~ " + shop.items.size() + " 이에요. /유저상점 정보 " + shop.title);
            OwnedShop.MarketItem entry = shop.items.get(idx);
            int space = ShopGuiListener.countSpace(player.getInventory(), entry.item);
            // The amount handed over is the smallest of requested count, stock and free space. For
            // example, with no count, stock 100 and room for 64, give is 64 and stock drops to 36.
            int give = Math.min(Math.min(want, entry.stock), space);
            if (entry.stock <= 0) return reply(sender, "&c&l✖ &c재고가 없어요.");
            if (give <= 0) return reply(sender, "&c&l✖ &c인벤토리에 자리가 없어요.");
            entry.stock -= give;
            ShopGuiListener.giveItems(player, entry.item, give);
            // An emptied entry is removed from the list, so later items' numbers shift down by
            // one. Their GUI slots are stored on each entry and do not move.
            if (entry.stock <= 0) shop.items.remove(idx);
            shops.save();
            // The reply is sent inside the lock, while the entry's remaining stock is still the
            // value just written.
            reply(sender, "&a&l✔ &a" + ShopGuiListener.getItemName(entry.item) + " " + give
                    + "개를 꺼냈어요. (남은 재고 " + Math.max(0, entry.stock) + ")");
        }
        plugin.scheduleSnapshotSoon();
        return true;
    }

    private boolean handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /유저상점 정보 <이름>");
        // Lookup and the whole listing happen under one lock, so the numbers shown match one
        // consistent item list. Output is capped at 30 lines.
        synchronized (shops) {
            OwnedShop shop = shops.findShop(args[1]);
            if (shop == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
            reply(sender, "&f&l" + shop.title + " &8| 주인 " + shop.ownerName
                    + " · 물건 " + shop.items.size() + "개" + (shop.closed ? " · &c닫힘" : ""));
            int shown = Math.min(shop.items.size(), 30);
            for (int i = 0; i < shown; i++) {
                OwnedShop.MarketItem it = shop.items.get(i);
                reply(sender, "&7" + (i + 1) + ". &f" + ShopGuiListener.getItemName(it.item)
                        + " &7구매 " + formatPrice(it.buyPrice) + " 판매 " + formatPrice(it.sellPrice)
                        + " 재고 " + it.stock
                        + (Money.isSellAboveBuy(it.buyPrice, it.sellPrice) ? " &c⚠ 판매>구매" : ""));
            }
            if (shop.items.size() > shown)
                reply(sender, "&7… 외 " + (shop.items.size() - shown) + "개");
            return true;
        }
    }

    /** 상점 삭제 — 남은 재고는 주인의 돌려받을 물건함으로. */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) return reply(sender, "&c&l✖ &c사용법: /유저상점 삭제 <이름>");
        // removeShop can still return a negative value, which is reported as "no such shop" just
        // like a failed lookup.
        OwnedShop target = shops.findShop(args[1]);
        if (target == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
        if (!canManage(sender, target))
            return reply(sender, "&c&l✖ &c주인이나 관리자만 지울 수 있어요.");
        // `got` is the number of stacks moved into the owner's return box, and 0 adds no extra
        // sentence.
        int got = deleteShop(target, sender.getName());
        if (got < 0) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
        return reply(sender, "&a&l✔ &a유저상점 '" + target.title + "' 을 지웠어요."
                + (got > 0 ? " 남은 재고 " + got
                + "묶음은 주인의 돌려받을 물건함으로 갔어요 (/유저상점 돌려받기)." : ""));
    }

    /** 상점 즉시 삭제 (콘솔/GUI 메뉴 공용) — 재고는 주인의 돌려받을 물건함으로. */
    int deleteShop(OwnedShop target, String by) {
        // A negative result ends here with -1, and nothing else is changed. Otherwise the shop's
        // "user" NPC is removed and the owner is told who deleted it.
        int got = shops.removeShop(target);
        if (got < 0) return -1;
        plugin.removeNpc("user", target.title);
        notifyOwner(target, "&c&l✖ &c유저상점 '" + target.title + "' 이 지워졌어요 (" + by + ")."
                + (got > 0 ? " 남은 재고는 /유저상점 돌려받기 로 받아요." : ""));
        plugin.scheduleSnapshotSoon();
        return got;
    }

    /** 상점 열기/닫기 토글 (콘솔/GUI 메뉴 공용). */
    boolean setClosed(OwnedShop target, boolean closed, String by) {
        // hasShop is checked under the lock, so a shop already removed from the store is not
        // changed or saved, and callers get false.
        synchronized (shops) {
            if (!shops.hasShop(target)) return false;
            target.closed = closed;
            shops.save();
        }
        notifyOwner(target, "&e유저상점 '" + target.title + "' 을 " + (closed
                ? "닫았어요" : "다시 열었어요") + " (" + by + ").");
        plugin.scheduleSnapshotSoon();
        return true;
    }

    private boolean handleOpenClose(CommandSender sender, String[] args, boolean close) {
        if (args.length < 2)
            return reply(sender, "&c&l✖ &c사용법: /유저상점 " + (close ? "닫기" : "열기") + " <이름>");
        OwnedShop target = shops.findShop(args[1]);
        if (target == null) return reply(sender, "&c&l✖ &c그런 유저상점이 없어요.");
        if (!canManage(sender, target))
            return reply(sender, "&c&l✖ &c주인이나 관리자만 할 수 있어요.");
        // Equal values mean the shop is already as requested.
        if (target.closed == close)
            return reply(sender, "&7이미 " + (close ? "닫혀" : "열려") + " 있어요.");
        setClosed(target, close, sender.getName());
        return reply(sender, "&a&l✔ &a'" + target.title + "' 을 "
                + (close ? "닫았어요. 손님은 열 수 없어요." : "다시 열었어요."));
    }

    /** 돌려받을 물건함의 물건을 인벤토리 자리만큼 돌려주고, 남은 것은 다시 넣어 둔다. */
    private boolean handleReturn(CommandSender sender) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 쓸 수 있어요.");
        Player player = (Player) sender;
        // `given` counts items handed over across all stacks, and `remaining` counts stacks left
        // in the box.
        int given = 0;
        int remaining;
        synchronized (shops) {
            List<ItemStack> pending = shops.getPendingItems(player.getUniqueId());
            if (pending.isEmpty()) { shops.save(); return reply(sender, "&7돌려받을 물건이 없어요."); }
            List<ItemStack> still = new ArrayList<>();
            // Stacks are handled in stored order. Once one stack cannot be fully given, that
            // stack's rest and every later stack stay in the box in their original order.
            for (ItemStack item : pending) {
                // 한 묶음이라도 다 못 받으면 뒤 묶음은 순서대로 그대로 남긴다
                if (!still.isEmpty()) { still.add(item); continue; }
                // Example: pending [64 stone, 16 gold] with room for 40 stone gives 40, and the
                // box becomes [24 stone, 16 gold].
                int n = item.getAmount();
                int space = ShopGuiListener.countSpace(player.getInventory(), item);
                int give = Math.min(n, space);
                if (give > 0) {
                    ShopGuiListener.giveItems(player, item, give);
                    given += give;
                }
                if (give < n) {
                    ItemStack rest = item.clone();
                    rest.setAmount(n - give);
                    still.add(rest);
                }
            }
            // The box is replaced by the leftovers, which is an empty list when everything was
            // handed over.
            shops.setPendingItems(player.getUniqueId(), still);
            remaining = still.size();
        }
        return reply(sender, given > 0
                ? "&a&l✔ &a물건 " + given + "개를 돌려받았어요."
                        + (remaining > 0 ? " &7자리가 모자라 " + remaining + "묶음이 남았어요." : "")
                : "&c&l✖ &c인벤토리에 자리가 없어요. (" + remaining + "묶음 남음)");
    }

    private boolean canManage(CommandSender sender, OwnedShop shop) {
        // Console and other non-player senders pass only through the admin permission, since
        // ownership needs a player UUID.
        return sender.hasPermission("pgshop.admin")
                || (sender instanceof Player && shop.isOwnedBy(((Player) sender).getUniqueId()));
    }

    /** 1 기반 번호 → 0 기반 index. 비숫자·범위 밖은 -1. */
    private static int parseItemIndex(String s, OwnedShop shop) {
        try {
            // Example with 5 items: "3" maps to 2, while "0", "6" and "abc" all map to -1.
            // Surrounding spaces are trimmed first.
            int n = Integer.parseInt(s.trim());
            return (n >= 1 && n <= shop.items.size()) ? n - 1 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> out = new ArrayList<>();
        // For the first argument, matching subcommand words and shop titles are both offered,
        // compared by lowercased prefix. The npc subcommands are not in this list.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (String op : new String[] {"목록", "열기", "생성", "등록", "꺼내기", "설정", "정보",
                    "삭제", "돌려받기", "닫기"})
                if (op.startsWith(prefix)) out.add(op);
            for (OwnedShop shop : shops.getShops())
                if (shop.title.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(shop.title);
        } else if (args.length == 2 && !args[0].equals("생성") && !args[0].equals("돌려받기")
                && !args[0].equals("목록")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            for (OwnedShop shop : shops.getShops())
                if (shop.title.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(shop.title);
        }
        return out;
    }

    /** 주인에게 알림 — 접속 중이면 즉시, 아니면 대기 메시지로 쌓아 둔다. */
    void notifyOwner(OwnedShop shop, String rawMsg) {
        // Bukkit.getPlayer returns null for an offline UUID. Offline owners get the raw message
        // queued, and it is formatted when delivered in onPlayerJoin.
        Player online = Bukkit.getPlayer(shop.ownerUuid);
        if (online != null && online.isOnline()) {
            online.sendMessage(plugin.formatMessage(rawMsg));
        } else {
            shops.queueMessage(shop.ownerUuid, rawMsg);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Queued messages are fetched by owner UUID, and the code after this shows at most the
        // last 20. For example, 25 queued messages print a skip line for 5 and then messages 6 to
        // 25.
        List<String> msgs = shops.takeMessages(player.getUniqueId());
        if (!msgs.isEmpty()) {
            player.sendMessage(plugin.formatMessage("&e자리를 비운 동안 유저상점 소식 "
                    + msgs.size() + "건이 있어요:"));
            // 최근 20건만 보여주고 나머지는 생략
            int skip = Math.max(0, msgs.size() - 20);
            if (skip > 0) player.sendMessage(plugin.formatMessage("&7… 앞의 " + skip + "건은 생략했어요."));
            for (int i = skip; i < msgs.size(); i++) player.sendMessage(plugin.formatMessage(msgs.get(i)));
        }
        // Also reminds the player of stacks waiting in the return box, and only a count is shown.
        int queued = shops.countPendingItems(player.getUniqueId());
        if (queued > 0) {
            player.sendMessage(plugin.formatMessage("&e돌려받을 물건 " + queued
                    + "묶음이 있어요. /유저상점 돌려받기"));
        }
    }


    /**
     * The same gates as dispatch are repeated here because this method is not private and can be
     * called directly without passing through dispatch.
     */
    boolean openShop(CommandSender sender, String title) {
        if (!(sender instanceof Player))
            return reply(sender, "&c&l✖ &c게임 안에서만 열 수 있어요.");
        Player player = (Player) sender;
        boolean admin = sender.hasPermission("pgshop.admin");
        // 열기 전 검사: 멈춤 → 권한 → 켜짐 → 존재
        if (!plugin.isReady()) {
            return reply(sender, plugin.getMessage("stopped", "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})")
                    .replace("{why}", plugin.getStopReason()));
        }
        if (!sender.hasPermission("pgshop.usershop"))
            return reply(sender, "&c&l✖ &c유저상점을 쓸 권한이 없어요.");
        if (!plugin.isUserShopsEnabled() && !admin)
            return reply(sender, "&c&l✖ &c유저상점이 지금 꺼져 있어요. (대시보드 설정)");
        OwnedShop shop = shops.findShop(title);
        if (shop == null)
            return reply(sender, "&c&l✖ &c'" + title
                    + "' 유저상점이 없어요. /유저상점 목록");
        // 닫힌 상점: 손님은 차단, 주인·관리자는 통과
        if (shop.closed && !shop.isOwnedBy(player.getUniqueId())
                && !sender.hasPermission("pgshop.admin"))
            return reply(sender, "&c&l✖ &c'" + shop.title + "' 은 지금 닫혀 있어요.");
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.OPEN);
        // The window always opens on the first page, and showPage clamps the page anyway.
        showPage(player, shop, 0);
        return true;
    }

    // ================================================================= buy / sell GUI

    /** 상점 GUI 렌더 — 한 페이지의 상품과 페이지 컨트롤을 shops 잠금 안에서 그린다. */
    void showPage(Player player, OwnedShop shop, int page) {
        ShopInventoryHolder holder;
        Inventory inv;
        synchronized (shops) {
            // The requested page is clamped into 0..pages-1. For example, with 2 pages a request
            // for page 5 shows page 1. If pageCount were 0, the expression still yields 0.
            int pages = shop.pageCount();
            page = Math.max(0, Math.min(page, pages - 1));
            holder = new ShopInventoryHolder(shop, page);
            String titleStr = (shop.closed ? "&c&l[닫힘] " : "")
                    + "&2&l✦ &a&l" + shop.title + " &7(" + shop.ownerName + ")";
            // 54 slots: the top 45 hold items for this page, and the bottom row holds controls.
            inv = Bukkit.createInventory(holder, 54,
                    ShopMenus.trimTitle(titleStr));
            holder.inventory = inv;
            for (OwnedShop.MarketItem entry : shop.items) {
                // entry.slot is absolute across pages. For example, slot 50 on page 1 maps to
                // local slot 5, and on page 0 it is skipped.
                int local = entry.slot - page * 45;
                if (local < 0 || local >= 45) continue;
                inv.setItem(local, buildEntryItem(shop, entry));
                // The entry and both prices are cached per local slot, so a later click can tell
                // whether the shop changed since this window was drawn.
                holder.slotEntries[local] = entry;
                holder.slotBuyPrices[local] = entry.buyPrice;
                holder.slotSellPrices[local] = entry.sellPrice;
            }
            // Controls start at slot 45. The click handler treats 48 as previous page and 50 as
            // next page, so addPageControls and those offsets must agree.
            ShopGuiListener.addPageControls(plugin, player, inv, 45, page,
                    pages, buildInfoLore(holder));
        }
        // The window is opened after the lock is released, with the inventory fully built.
        player.openInventory(inv);
    }

    /** 상점 정보 lore. */
    private List<String> buildInfoLore(ShopInventoryHolder holder) {
        List<String> lore = new ArrayList<>();
        lore.add(ShopGuiListener.colorize("&7주인 &f" + holder.shop.ownerName));
        if (holder.shop.closed)
            lore.add(ShopGuiListener.colorize("&c&l✖ &c닫힌 상점이에요"));
        return lore;
    }

    /** 상품 아이콘 — 아이템 + 가격 + 재고 + 주인 정보 lore. */
    private ItemStack buildEntryItem(OwnedShop shop, OwnedShop.MarketItem entry) {
        // The icon is a one-item copy of the stored template. Existing lore is kept and price,
        // stock, owner and closed lines are appended. An item without meta is shown plain.
        VaultEconomy economy = plugin.getEconomy();
        ItemStack display = entry.item.clone();
        display.setAmount(1);
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        ShopGuiListener.addPriceLore(plugin, economy, lore, entry.buyPrice, entry.sellPrice);
        lore.add(ShopGuiListener.colorize(entry.stock > 0
                ? "&b&l재고 &f&l" + entry.stock + "개" : "&c&l✖ 품절"));
        lore.add(ShopGuiListener.colorize("&7주인 &f" + shop.ownerName));
        if (shop.closed)
            lore.add(ShopGuiListener.colorize("&c&l✖ &c닫힌 상점이에요"));
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * 상점 창 클릭 — 페이지 이동과 구매/판매 분기. 창이 열린 뒤 바뀐 상품은 slot 캐시 비교로 막고 창을 다시 그린다.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only windows whose holder is a ShopInventoryHolder are handled, and every other
        // inventory click is left alone.
        Inventory top = event.getInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof ShopInventoryHolder)) return;
        // 상태 변경성 클릭 (hotbar 단축키, 더블클릭, moveToOther) 은 모두 방어적 취소
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        ShopInventoryHolder sih = (ShopInventoryHolder) holder;
        // 상점이 멈췄으면 열린 창에서도 거래 거부
        if (!plugin.isReady()) {
            player.closeInventory();
            player.sendMessage(plugin.formatMessage(plugin.getMessage("stopped",
                    "&c&l✖ &c상점이 지금 멈춰 있어요 &7({why})")
                    .replace("{why}", plugin.getStopReason())));
            return;
        }
        int rawSlot = event.getRawSlot();
        // Raw slots outside the top inventory, such as the player inventory or clicks outside the
        // window, end here with the event already cancelled.
        if (rawSlot < 0 || rawSlot >= top.getSize()) return;
        OwnedShop shop = sih.shop;
        int pageSlots = 45;

        // In the bottom row, only 48 (previous) and 50 (next) act, and only when such a page
        // exists. Every other control slot does nothing.
        if (rawSlot >= pageSlots) {
            if (rawSlot == pageSlots + 3 && sih.page > 0) {
                ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.PAGE);
                showPage(player, shop, sih.page - 1);
            }
            else if (rawSlot == pageSlots + 5
                    && sih.page < shop.pageCount() - 1) {
                ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.PAGE);
                showPage(player, shop, sih.page + 1);
            }
            return;
        }
        ClickType click = event.getClick();
        boolean isBuy;
        int amount;
        // Left buys 1 and shift-left buys up to 64. Right sells 1 and shift-right sells everything
        // held up to the owner's funds. Other click types are ignored.
        if (click == ClickType.LEFT) {
            isBuy = true; amount = 1;
        } else if (click == ClickType.SHIFT_LEFT) {
            isBuy = true; amount = 64;
        } else if (click == ClickType.RIGHT) {
            isBuy = false; amount = 1;
        } else if (click == ClickType.SHIFT_RIGHT) {
            isBuy = false; amount = Integer.MAX_VALUE;   // sell 보유량 한도
        } else return;

        // 본인 상점 — 설정 명령으로 안내. 손님 거래 시도는 차단
        if (shop.isOwnedBy(player.getUniqueId())) {
            player.sendMessage(plugin.formatMessage(
                    "&e&l⚠ &e내 상점에서는 사고팔 수 없어요. 물건 · 재고 · 가격은 /유저상점 설정 " + shop.title + " 로 바꿔요."));
            return;
        }
        // 유저상점이 꺼진 뒤 열린 창은 재고 건드리기 전에 닫아요
        if (!plugin.isUserShopsEnabled()) {
            player.closeInventory();
            player.sendMessage(plugin.formatMessage("&c&l✖ &c유저상점이 지금 꺼져 있어요."));
            return;
        }
        boolean changed;
        // One lock covers existence and closed checks, the stale-slot check, the trade and save,
        // so the state checked is the state traded on.
        synchronized (shops) {
            // 페이지가 열린 뒤 닫힘/삭제 — 닫힌 상점은 차단, 삭제 상점은 유령 재고 방지
            if (!shops.hasShop(shop)) {
                player.closeInventory();
                player.sendMessage(plugin.formatMessage("&c&l✖ &c이 유저상점은 지워졌어요."));
                return;
            }
            // A window opened before the shop closed is shut at this point.
            if (shop.closed) {
                player.closeInventory();
                player.sendMessage(plugin.formatMessage("&c&l✖ &c'" + shop.title
                        + "' 은 지금 닫혀 있어요."));
                return;
            }
            // 클릭 더블체크 — slot 의 가격/사물이 바뀌었으면 안내 후 창을 다시 그린다
            OwnedShop.MarketItem entry = shop.findItem(sih.page * 45 + rawSlot);
            OwnedShop.MarketItem cached = sih.slotEntries[rawSlot];
            // Both null means an empty slot that was empty when drawn, so nothing happens.
            if (entry == null && cached == null) return;
            // Reference or price mismatch means the window is stale. For example, if the slot was
            // drawn at buy 10 and the owner re-registered at 20, the click redraws instead of
            // charging 20.
            if (entry == null || entry != cached
                    || entry.buyPrice != sih.slotBuyPrices[rawSlot]
                    || entry.sellPrice != sih.slotSellPrices[rawSlot]) {
                player.sendMessage(plugin.formatMessage("&e&l⚠ &e가격이나 물건이 바뀌었어요. 창을 새로 그렸어요."));
                showPage(player, shop, sih.page);
                return;
            }
            // buy and sell return true only when money and items actually moved, and only then is
            // the store saved and the view refreshed.
            changed = isBuy ? buy(player, shop, entry, amount)
                    : sell(player, shop, entry, amount);
            if (changed) {
                // 재고 칸과 잔고 아이콘만 제자리 갱신
                shops.save();
                if (sih.inventory != null) {
                    // Only the clicked slot and the balance icon are refreshed in place. An entry
                    // that reaches 0 stock stays listed and shows as sold out.
                    sih.inventory.setItem(rawSlot, buildEntryItem(shop, entry));
                    ShopGuiListener.addBalanceItem(plugin, player, sih.inventory,
                            pageSlots);
                }
            }
        }
        if (changed) plugin.scheduleSnapshotSoon();
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag touching a shop window is cancelled, because drags are separate from click
        // events.
        if (event.getInventory().getHolder() instanceof ShopInventoryHolder) event.setCancelled(true);
    }

    // ================================================================= buy / sell 거래

    /** 거래 실패 안내 + 실패음. */
    private void failAndNotify(Player player, String message) {
        player.sendMessage(plugin.formatMessage(message));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.FAIL);
    }

    /** 경제 플러그인 부재 가드 — 없으면 안내하고 true. */
    private boolean checkEconomy(Player player) {
        // Returns true to mean "stop". The customer has already been told and heard the fail
        // sound.
        if (plugin.getEconomy().isAvailable()) return false;
        failAndNotify(player, plugin.getMessage("no-economy",
                "&c&l✖ &c경제(Vault) 플러그인을 찾지 못했어요 &7— 운영진에게 알려 주세요"));
        return true;
    }

    /**
     * 구매 — 손님 돈을 차감하고 수수료를 뗀 금액을 주인에게 보낸다. 주인 입금이 실패하면 손님에게 환불하고 취소한다.
     */
    private boolean buy(Player player, OwnedShop shop, OwnedShop.MarketItem entry, int maxQty) {
        // Checks run in this order: buyable, in stock, economy present, inventory space,
        // affordable quantity. Nothing changes until all of them pass.
        if (!entry.canBuy()) {
            failAndNotify(player, plugin.getMessage("cannot-buy", "&c&l✖ &c이 물건은 살 수 없어요"));
            return false;
        }
        if (entry.stock <= 0) {
            failAndNotify(player, "&c&l✖ &c품절이에요");
            return false;
        }
        if (checkEconomy(player)) return false;
        VaultEconomy economy = plugin.getEconomy();
        int space = ShopGuiListener.countSpace(player.getInventory(), entry.item);
        if (space <= 0) {
            failAndNotify(player, plugin.getMessage("inv-full", "&c&l✖ &c인벤토리가 가득 찼어요"));
            return false;
        }
        // Money.maxQuantity receives the click cap, stock, free space, customer balance and unit
        // price. A result of 0 or less is reported as not enough money, quoting the unit price.
        int qty = Money.maxQuantity(maxQty, entry.stock, space, economy.getBalance(player), entry.buyPrice);
        if (qty <= 0) {
            failAndNotify(player, plugin.getMessage("not-enough",
                    "&c&l✖ &c돈이 모자라요 &7(필요 &e&l{price}&7)")
                    .replace("{price}", economy.format(entry.buyPrice)));
            return false;
        }
        // The total is computed with Money.totalOf. A zero-price purchase skips the withdrawal
        // entirely.
        double total = Money.totalOf(entry.buyPrice, qty);
        if (total > 0 && !economy.withdraw(player, total)) {
            failAndNotify(player, plugin.getMessage("not-enough",
                    "&c&l✖ &c돈이 모자라요 &7(필요 &e&l{price}&7)")
                    .replace("{price}", economy.format(total)));
            return false;
        }
        // The owner is credited with the total after Money.applyDiscount applies the plugin fee
        // percent. This method deposits the difference nowhere.
        double payout = Money.applyDiscount(total, plugin.getFeePercent());
        // An OfflinePlayer lets the deposit target the owner whether or not they are online.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.ownerUuid);
        if (payout > 0 && !economy.deposit(owner, payout)) {
            // 주인 입금 실패 → 손님에게 환불 후 취소
            if (!economy.deposit(player, total)) {
                plugin.getLogger().warning("유저상점 '" + shop.title + "' 환불 실패: "
                        + player.getName() + " 에게 " + total + " 을 돌려주지 못했어요.");
                failAndNotify(player, "&c&l✖ &c환불 실패 — 운영진에게 알려 주세요. ("
                        + economy.format(total) + ")");
            } else {
                failAndNotify(player, "&c&l✖ &c주인에게 돈을 보내지 못해서 구매를 취소했어요.");
            }
            return false;
        }
        // Stock is reduced and items are given only after both money transfers have succeeded.
        entry.stock -= qty;
        ShopGuiListener.giveItems(player, entry.item, qty);
        String name = ShopGuiListener.getItemName(entry.item);
        player.sendMessage(plugin.formatMessage(plugin.getMessage("bought",
                "&a&l구매 완료 &8| &f&l{item} &7x&f&l{amount} &8→ &e&l{price}")
                .replace("{item}", name).replace("{amount}", String.valueOf(qty))
                .replace("{price}", economy.format(total))));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.BUY);
        // The owner notice shows the credited payout and the stock left after this sale.
        notifyOwner(shop, "&a&l판매됨 &8| &7[" + shop.title + "] &f" + player.getName()
                + " &7님이 &f&l" + name + " &7x&f&l" + qty + " &8→ &e&l+"
                + economy.format(payout) + " &7(재고 &f" + entry.stock + "&7)");
        return true;
    }

    /**
     * 판매 — 주인 잔고로 판매 수량을 제한한다. 인벤토리에서 먼저 빼고, 돈 이동에 실패하면 아이템 복구.
     */
    private boolean sell(Player player, OwnedShop shop, OwnedShop.MarketItem entry, int maxQty) {
        if (!entry.canSell()) {
            failAndNotify(player, plugin.getMessage("cannot-sell", "&c&l✖ &c이 물건은 팔 수 없어요"));
            return false;
        }
        if (checkEconomy(player)) return false;
        VaultEconomy economy = plugin.getEconomy();
        PlayerInventory inv = player.getInventory();
        // `have` is how many matching items the customer holds, and it caps a shift-right sale.
        int have = ShopGuiListener.countItem(inv, entry.item);
        if (have <= 0) {
            failAndNotify(player, plugin.getMessage("nothing-to-sell",
                    "&c&l✖ &c팔 수 있는 물건이 없어요"));
            return false;
        }
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.ownerUuid);
        // The quantity is limited by the click cap, items held, and how many units the owner's
        // balance covers at the sell price. Shop stock does not limit selling.
        int qty = Money.maxQuantity(maxQty, have, economy.getBalance(owner), entry.sellPrice);
        if (qty <= 0) {
            failAndNotify(player, "&c&l✖ &c주인의 돈이 모자라서 더 사 줄 수 없어요.");
            return false;
        }
        double total = Money.totalOf(entry.sellPrice, qty);
        // Items leave the customer first. Each failure branch below gives the same quantity back.
        ShopGuiListener.removeItems(inv, entry.item, qty);
        // 주인 잔고 선이체 — 부족 시 통째 롤백
        if (total > 0 && !economy.withdraw(owner, total)) {
            ShopGuiListener.giveItems(player, entry.item, qty);
            failAndNotify(player, "&c&l✖ &c주인의 돈이 모자라서 판매를 취소했어요.");
            return false;
        }
        // If paying the customer fails, the owner is refunded, with a log warning if that refund
        // fails, and the customer's items are restored.
        if (total > 0 && !economy.deposit(player, total)) {
            if (!economy.deposit(owner, total)) {   // 주인 환불
                plugin.getLogger().warning("유저상점 '" + shop.title + "' 환불 실패: "
                        + shop.ownerName + " 에게 " + total + " 을 돌려주지 못했어요.");
            }
            ShopGuiListener.giveItems(player, entry.item, qty);   // 손님 아이템 복구
            failAndNotify(player, plugin.getMessage("sell-failed",
                    "&c&l✖ &c돈을 주지 못해서 판매를 취소했어요"));
            return false;
        }
        // Stock grows through long arithmetic clamped to Integer.MAX_VALUE. For example,
        // 2147483600 + 100 stores 2147483647 instead of wrapping negative.
        entry.stock = (int) Math.min(Integer.MAX_VALUE,
                (long) entry.stock + qty);
        String name = ShopGuiListener.getItemName(entry.item);
        player.sendMessage(plugin.formatMessage(plugin.getMessage("sold",
                "&6&l판매 완료 &8| &f&l{item} &7x&f&l{amount} &8→ &e&l{price}")
                .replace("{item}", name).replace("{amount}", String.valueOf(qty))
                .replace("{price}", economy.format(total))));
        ShopMenus.playSound(plugin, player, ShopMenus.ShopSound.SELL);
        notifyOwner(shop, "&6&l매입됨 &8| &7[" + shop.title + "] &f" + player.getName()
                + " &7님이 &f&l" + name + " &7x&f&l" + qty + " &8→ &e&l-"
                + economy.format(total) + " &7(재고 &f" + entry.stock + "&7)");
        return true;
    }

    /** 아이템 이름 (색 코드 strip + 60자 cap). */
    static String itemName(ItemStack stack) {
        String name = ChatColor.stripColor(ShopGuiListener.getItemName(stack));
        if (name == null) name = stack.getType().name();
        return name.length() > 60 ? name.substring(0, 60) : name;
    }

    /** GUI 식별용. inventory = 메뉴 재그림용 레퍼런스. */
    static final class ShopInventoryHolder implements InventoryHolder {
        /**
         * Holds the live shop object and the page that was drawn. Changing page builds a new
         * holder through showPage.
         */
        final OwnedShop shop;
        final int page;
        /**
         * Assigned by showPage right after createInventory, because the inventory can only be
         * created once the holder exists.
         */
        Inventory inventory;
        /** 슬롯별 상품·가격 snapshot — 오래된 창 클릭 가드. */
        final OwnedShop.MarketItem[] slotEntries = new OwnedShop.MarketItem[45];
        /**
         * Price caches run parallel to slotEntries and are indexed by local slot 0..44. Empty
         * slots keep null and 0.0.
         */
        final double[] slotBuyPrices = new double[45];
        final double[] slotSellPrices = new double[45];

        ShopInventoryHolder(OwnedShop shop, int page) {
            this.shop = shop;
            this.page = page;
        }

        /**
         * Returns the inventory showPage stored, which the click handler also uses for in-place
         * refreshes.
         */
        @Override
        public Inventory getInventory() { return inventory; }
    }
}
