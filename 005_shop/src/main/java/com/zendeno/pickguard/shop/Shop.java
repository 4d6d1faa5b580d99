package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * 상점 정의.
 * <p>
 * 설정 파일 {@code shops.yml} 에 직렬화된 형태. 상품에는 ItemStack + buyPrice + sellPrice 가
 * 매핑되고, 인벤토리 크기는 {@code rows} (2~6) 로, 페이지 수는 {@code pages} 로 결정된다.
 */
public final class Shop {

    /** 한 상품의 정의 — ItemStack + 매입가/매도가. */
    public static final class ShopItem {
        public final ItemStack item;
        /**
         * The fields are mutable so prices can be edited in place. The negative convention is what
         * canBuy and canSell test.
         */
        public double buyPrice;   // 플레이어 매입 비용, 음수 = 매입 불가
        public double sellPrice;  // 플레이어 매도 수익, 음수 = 매도 불가
        /** 명시된 슬롯. -1 = 미지정. */
        public int slot = -1;

        public ShopItem(ItemStack item, double buyPrice, double sellPrice) {
            this.item = item;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
        }

        public ShopItem(ItemStack item, double buyPrice, double sellPrice, int slot) {
            this(item, buyPrice, sellPrice);
            this.slot = slot;
        }

        public boolean canBuy()  { return buyPrice >= 0; }
        public boolean canSell() { return sellPrice >= 0; }
    }

    public final String name;        // 식별자
    public String title;             // 표시용 제목
    public int rows;                 // 인벤토리 행 수 (2~6) — 하단 1행은 물건 슬롯에서 제외
    /** 상점의 설정 페이지 수. */
    public int pages = 1;
    public final List<ShopItem> items = new ArrayList<>();

    public Shop(String name, String title, int rows) {
        this.name = name;
        this.title = title;
        // Out-of-range rows are clamped, for example 9 becomes 6 and 1 becomes 2.
        this.rows = Math.max(2, Math.min(6, rows));
    }

    /** 한 페이지당 물건이 들어가는 슬롯 수 — 하단 1행을 뺀 {@code (rows - 1) * 9}. */
    public int pageSize() {
        // Example: 6 rows gives 45 slots, and 2 rows gives 9.
        return (rows - 1) * 9;
    }

    /** 렌더링되는 총 페이지 수 — 설정된 페이지 수와, 실제로 할당된 물건 슬롯이 차지하는 페이지의 큰 쪽. */
    public int pageCount() {
        int maxSlot = -1;
        // Items with no slot (-1) do not raise the count.
        for (ShopItem it : items) maxSlot = Math.max(maxSlot, it.slot);
        return ShopSlots.pageCount(pages, maxSlot, pageSize());
    }

    /**
     * Returns the first item holding this slot, or null if none does.
     */
    public ShopItem findItem(int slot) {
        for (ShopItem it : items) {
            if (it.slot == slot) return it;
        }
        return null;
    }

    /** 어떤 물건도 쓰지 않는 가장 작은 슬롯 번호. */
    public int nextFreeSlot() {
        Set<Integer> used = new HashSet<>();
        // An unassigned -1 entry is harmless here because the search starts at 0.
        for (ShopItem it : items) used.add(it.slot);
        return ShopSlots.nextFreeSlot(used);
    }
}
