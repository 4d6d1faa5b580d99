/*
 * Unit checks for the helpers behind shop windows and commands, with no server started. They cover
 * Money quantity limits, discounts, cent rounding and the sell-above-buy test. They also cover
 * NumberParser and PriceInput parsing, ShopSlots slot assignment and page counts, Shop row
 * clamping, and ShopMarker map round trips.
 */
package com.zendeno.pickguard.shop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The pricing, quantity, slot and retry rules the shop windows and the heartbeat rest on. */
class ShopRulesTest {

    @Test
    void quantityIsTheSmallestOfStockClickSpaceAndMoney() {
        // 0.3 / 0.1 floors to 2 without the epsilon; the rule must give 3.
        assertEquals(3, Money.maxQuantity(64, 100, 640, 0.3, 0.1));
        assertEquals(5, Money.maxQuantity(5, 64, 640, 1e9, 1));   // stock
        assertEquals(10, Money.maxQuantity(64, 64, 10, 1e9, 1));  // free space
        assertEquals(0, Money.maxQuantity(-3, 64, 64, 1e9, 1));   // negative stock
        // The sell side (owner's money): a disabled price gives nothing, a free one only the limits.
        assertEquals(0, Money.maxQuantity(64, 64, 1e9, -1));
        assertEquals(7, Money.maxQuantity(64, 7, 0, 0));
        // With 250 money at 100 each, the quantity floors to 2.
        assertEquals(2, Money.maxQuantity(64, 64, 250, 100));
    }

    @Test
    void feeAndTotalsRoundToCents() {
        // 15 percent off 1000 gives 850; a NaN discount leaves the price as it is, and 150 percent
        // clamps to 0.
        assertEquals(850.0, Money.applyDiscount(1000, 15));
        assertEquals(1000.0, Money.applyDiscount(1000, Double.NaN));
        assertEquals(0.0, Money.applyDiscount(1000, 150));
        // 0.333 × 3 = 0.999 rounds to 1.0 at cents, and a negative price gives 0.
        assertEquals(1.0, Money.totalOf(0.333, 3));
        assertEquals(0.0, Money.totalOf(-1, 3));
        assertTrue(Money.isSellAboveBuy(10, 20));   // sell 20 above buy 10: a loss trade
        assertTrue(!Money.isSellAboveBuy(20, 20));
        assertTrue(!Money.isSellAboveBuy(-1, 20));
    }

    @Test
    void pricesParseFromCommandsAndChat() {
        assertEquals(1500.0, NumberParser.parseAmount("1,500"));
        // Amounts round to cents, so 0.125 becomes 0.13.
        assertEquals(0.13, NumberParser.parseAmount("0.125"));
        assertEquals(-1.0, NumberParser.parseAmount("불가"));
        // Negative input counts as disabled (-1), the same as 불가.
        assertEquals(-1.0, NumberParser.parseAmount("-5"));
        assertTrue(Double.isNaN(NumberParser.parseAmount("abc")));
        // 2e12 gives NaN, the same result as text.
        assertTrue(Double.isNaN(NumberParser.parseAmount("2e12")));

        // Leading, trailing and repeated spaces are allowed, and '-' parses as a disabled sell
        // price of -1.
        PriceInput ok = PriceInput.parse(" 100  - ");
        assertEquals(PriceInput.ParseStatus.OK, ok.status);
        assertEquals(100.0, ok.buyPrice);
        assertEquals(-1.0, ok.sellPrice);
        assertEquals(PriceInput.ParseStatus.CANCEL, PriceInput.parse("CANCEL").status);
        assertEquals(PriceInput.ParseStatus.CANCEL, PriceInput.parse("취소").status);
        // A single price, or a second token that is not a price, is an error.
        assertEquals(PriceInput.ParseStatus.ERROR, PriceInput.parse("100").status);
        assertEquals(PriceInput.ParseStatus.ERROR, PriceInput.parse("100 x5").status);
    }

    @Test
    void slotsStayUniqueAndPagesFollowTheLastSlot() {
        // The duplicate 3 and the -1 move to the lowest free slots: the second 3 becomes 1 and -1
        // becomes 2.
        assertArrayEquals(new int[] {3, 1, 2, 0}, ShopSlots.assignUniqueSlots(new int[] {3, 3, -1, 0}));
        // The result is the larger of the given count and what the last slot needs: slot 50 at 45
        // per page needs 2 pages, and slot -1 needs none, so 3 stays.
        assertEquals(2, ShopSlots.pageCount(1, 50, 45));
        assertEquals(3, ShopSlots.pageCount(3, -1, 45));
        assertEquals(1, ShopSlots.clampPages(0));
        assertEquals(6400.0, ShopSlots.price64(100));
        // 9 rows clamp to 6, which leaves a 45-slot page.
        Shop shop = new Shop("a", "a", 9);
        assertEquals(6, shop.rows);
        assertEquals(45, shop.pageSize());
    }

    @Test
    void npcMarkersNeedKindKeyAndWorld() {
        // The marker's map form must round-trip; cacheKey joins the kind and the lowercased key.
        ShopMarker marker = new ShopMarker(null, "user", "Mart", null, "world", 1.5, 64, -3, 90f, 0f, "라벨");
        ShopMarker back = ShopMarker.fromMap(marker.toMap());
        assertEquals("user", back.kind);
        assertEquals("Mart", back.key);
        assertEquals("world", back.world);
        assertEquals("user:mart", back.cacheKey());
        // A map without a world is rejected as null.
        Map<String, Object> noWorld = new LinkedHashMap<>(marker.toMap());
        noWorld.remove("world");
        assertNull(ShopMarker.fromMap(noWorld));
    }
}
