package com.zendeno.pickguard.shop;

/**
 * 경제 관련 순수 계산 헬퍼 모음.
 */
public final class Money {

    /** 소수점 둘째 자리 반올림. */
    public static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** 판매가가 구매가보다 높은지 — 둘 다 0 이상이고 판매가가 구매가보다 커야 한다. */
    public static boolean isSellAboveBuy(double buy, double sell) {
        // Equal prices are not flagged, so (5, 5) gives false.
        return buy >= 0 && sell >= 0 && sell > buy;
    }

    /** {@code unitPrice * quantity} 를 반올림까지 적용해 돌려준다 — 단가가 0 이하이거나 수량이 0 이하면 0. */
    public static double totalOf(double unitPrice, int quantity) {
        if (unitPrice <= 0d || quantity <= 0) return 0d;
        // Example: unit price 0.333 times 3 is 0.999, which rounds to 1.0.
        return round(unitPrice * quantity);
    }

    /** {@code price} 에 {@code discountPercent}(0~100)만큼 할인을 적용한다. NaN 할인은 0 으로 본다. */
    public static double applyDiscount(double price, double discountPercent) {
        if (price <= 0d) return 0d;
        // Percentages are clamped, so 150 acts as 100. For example, a 15 percent discount on 1000
        // gives 850.0.
        double pct = Double.isNaN(discountPercent) ? 0d : Math.max(0d, Math.min(100d, discountPercent));
        return Math.max(0d, round(price * (1d - (pct / 100d))));
    }

    /**
     * {@code money} 으로 {@code unitPrice} 짜리 물건을 몇 개나 살 수 있나 — 부동소수 오차를 피하기 위해
     * 아주 작은 허용치를 더한 뒤 내림하고, int 범위로 제한한다.
     */
    public static int maxAffordable(double money, double unitPrice) {
        // A free or negative price is not limited by money. The other bounds in maxQuantity then
        // decide the quantity.
        if (unitPrice <= 0d) return Integer.MAX_VALUE;
        if (money <= 0d) return 0;
        // Without the epsilon, 0.3 / 0.1 is 2.9999999999999996 and floors to 2. With it, the
        // result is 3.
        return (int) Math.min(Integer.MAX_VALUE, Math.floor((money + 1e-9) / unitPrice));
    }

    /** 재고·제한 수량·빈 칸·구매 가능 수량 중 가장 작은 값, long 비교로 오버플로 방지. */
    public static int maxQuantity(int remainingStock, int limitQuantity, int freeSlots, double money, double unitPrice) {
        int byMoney = maxAffordable(money, unitPrice);
        long q = Math.min((long) remainingStock, (long) limitQuantity);
        q = Math.min(q, freeSlots);
        q = Math.min(q, byMoney);
        // Negative stock or limit values collapse to 0.
        return (int) Math.max(0L, q);
    }

    /** 재고 없이 제한 수량·빈 칸·구매 가능 수량 중 가장 작은 값. 단가가 음수면 구매 불가라 0을 돌려준다. */
    public static int maxQuantity(int limitQuantity, int freeSlots, double money, double unitPrice) {
        // A price of 0 passes this check and is limited only by the limit and free slots.
        if (unitPrice < 0d) return 0;
        long q = Math.min((long) limitQuantity, (long) freeSlots);
        q = Math.min(q, maxAffordable(money, unitPrice));
        return (int) Math.max(0L, q);
    }
}
