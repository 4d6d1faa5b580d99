package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * 소유 상점 하나.
 *
 * <p>소유자, 재고가 있는 물건 목록과 페이지 수({@code pages})를 가진다.
 */
public final class OwnedShop {

    /**
     * One listed item in an owned shop. Stock is held alongside the prices.
     */
    public static final class MarketItem {
        public final ItemStack item;
        /** 플레이어가 매입할 때 지불하는 가격 — 음수면 매입 거부. */
        public double buyPrice;
        /** 플레이어가 매도할 때 받는 가격 — 음수면 매도 거부. */
        public double sellPrice;
        public int stock;
        /** -1 = 미지정 — 0 이상은 명시된 슬롯. */
        public int slot = -1;

        public MarketItem(ItemStack item, double buyPrice, double sellPrice, int stock) {
            this.item = item;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.stock = stock;
        }

        public MarketItem(ItemStack item, double buyPrice, double sellPrice, int stock, int slot) {
            this(item, buyPrice, sellPrice, stock);
            this.slot = slot;
        }

        public boolean canBuy()  { return buyPrice >= 0; }
        public boolean canSell() { return sellPrice >= 0; }
    }

    public final String name;
    public final String title;
    public final UUID ownerUuid;
    public String ownerName;
    public final long createdAt;
    public boolean closed;

    /** 상점의 설정 페이지 수 — 기본 1. */
    public int pages = 1;

    public final List<MarketItem> items = new ArrayList<>();

    public OwnedShop(String name, String title, UUID ownerUuid, String ownerName, long createdAt) {
        this.name = name;
        this.title = title;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
    }

    public boolean isOwnedBy(UUID uuid) {
        // A null argument returns false.
        return ownerUuid.equals(uuid);
    }

    /** 총 페이지 수 — 설정된 페이지수와 실제 할당된 물건이 차지하는 페이지수(페이지당 45칸)의 큰 쪽. */
    public int pageCount() {
        int maxSlot = -1;
        for (MarketItem it : items) maxSlot = Math.max(maxSlot, it.slot);
        // This is a fixed 45 slots per page, unlike Shop, which uses its row count. For example,
        // slot 90 gives 90 / 45 + 1 = 3 pages.
        return ShopSlots.pageCount(pages, maxSlot, 45);
    }

    /**
     * Returns the first item in this slot, or null.
     */
    public MarketItem findItem(int slot) {
        for (MarketItem it : items) {
            if (it.slot == slot) return it;
        }
        return null;
    }

    /**
     * Returns the smallest slot number from 0 that no item uses.
     */
    public int nextFreeSlot() {
        Set<Integer> used = new HashSet<>();
        for (MarketItem it : items) used.add(it.slot);
        return ShopSlots.nextFreeSlot(used);
    }

    public MarketItem findSimilar(ItemStack stack) {
        for (MarketItem it : items) {
            // isSimilar ignores stack amount, so a stack of any size matches its listing. The
            // first match in list order wins.
            if (it.item.isSimilar(stack)) return it;
        }
        return null;
    }
}
