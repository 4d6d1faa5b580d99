/*
 * Drives player-run shops end to end through the ShopStand harness. Chat commands run as named
 * players, and console lines fake joins, quits, money, held items and inventory clicks. The tests
 * then check the messages each player received, printed state and the saved usershops.yml. Every
 * test opens a fresh stand in its own temporary folder with the same settings, so no shop or money
 * carries over from one test to the next.
 */
package com.zendeno.pickguard.shop;

import static com.zendeno.pickguard.shop.ShopStand.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player shops, trading in them and the owner's news. */
class UserShopTest {

    /**
     * One shop per player makes the second create fail, and a 10 percent fee means a 100.00
     * purchase pays the owner 90.00.
     */
    private static final String SETTINGS = "{\"enabled\":true,\"state\":\"ready\",\"nextInMs\":5000,"
            + "\"settings\":{\"userShops\":{\"maxPerPlayer\":1,\"feePercent\":10}}}";

    @Test
    void ownerCommandsKeepStockAndPendingItems(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir, SETTINGS)) {
            assertTrue(has(s.cmd("Alex", "유저상점 생성 잡화"), "유저상점 '잡화' 을 만들었어요"));
            assertTrue(has(s.cmd("Alex", "유저상점 생성 둘째"), "한 사람이 만들 수 있는 유저상점은 1개까지예요"));
            s.console("hold Alex DIAMOND 10");
            // Arguments are shop, buy price 100 and sell price 50; all 10 held diamonds go in as
            // entry 1.
            assertTrue(has(s.cmd("Alex", "유저상점 등록 잡화 100 50"), "diamond 10개를 넣었어요 (번호 1, 재고 10)"));
            assertTrue(has(s.cmd("Alex", "유저상점 꺼내기 잡화 1 3"), "diamond 3개를 꺼냈어요. (남은 재고 7)"));
            assertTrue(has(s.cmd("Alex", "유저상점 정보 잡화"), "1. diamond 구매 100.00 판매 50.00 재고 7"));
            assertTrue(has(s.cmd("Alex", "유저상점 닫기 잡화"), "'잡화' 을 닫았어요"));
            assertTrue(has(s.cmd("Steve", "유저상점"), "유저상점 목록 | 잡화 (Alex · 닫힘)"));
            assertTrue(s.file("usershops.yml").contains("closed: true"));
            assertTrue(has(s.cmd("Alex", "유저상점 열기 잡화"), "'잡화' 을 다시 열었어요"));
            // The 7 diamonds still in stock (10 listed, 3 taken out) become one pending bundle for
            // the owner.
            assertTrue(has(s.cmd("Alex", "유저상점 삭제 잡화"), "남은 재고 1묶음은 주인의 돌려받을 물건함으로 갔어요"));
            assertTrue(s.file("usershops.yml").contains("DIAMOND"));
            assertTrue(has(s.cmd("Alex", "유저상점 돌려받기"), "물건 7개를 돌려받았어요"));
            // 10 in hand: the 3 taken out earlier plus the 7 just returned.
            assertTrue(has(s.print("pinv Alex"), "DIAMOND x10"));
            assertTrue(has(s.cmd("Alex", "유저상점 돌려받기"), "돌려받을 물건이 없어요"));
        }
    }

    @Test
    void customersTradeWithTheOwnersMoneyAndStock(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir, SETTINGS)) {
            s.alexShop(10);
            s.console("join Bob");
            s.console("money Bob 1000");
            s.console("hold Bob DIAMOND 5");
            s.cmd("Bob", "유저상점 잡화");
            s.console("click Bob 0 LEFT");
            // Bob's left click buys one diamond at 100; after the 10 percent fee Alex gets 90 and
            // stock falls from 10 to 9.
            assertTrue(has(s.host.received("Alex"), "판매됨 | [잡화] Bob 님이 diamond x1 → +90.00 (재고 9)"));
            // The owner holds 90: one sale at 50 is all the owner can pay.
            s.console("click Bob 0 SHIFT_RIGHT");
            assertTrue(has(s.host.received("Bob"), "판매 완료 | diamond x1 → 50.00"));
            // Alex: 90 received minus 50 paid out; Bob: 1000 - 100 + 50 = 950.
            assertTrue(has(s.print("money Alex"), "[money] Alex 40.00"));
            assertTrue(has(s.print("money Bob"), "[money] Bob 950.00"));
            // Bob's sold diamond puts the stock back from 9 to 10.
            assertTrue(has(s.print("inv Bob"), "재고 10개"));

            s.cmd("Alex", "유저상점 잡화");
            s.console("click Alex 0 LEFT");
            assertTrue(has(s.host.received("Alex"), "내 상점에서는 사고팔 수 없어요"));
            s.cmd("Alex", "유저상점 닫기 잡화");
            assertTrue(has(s.cmd("Bob", "유저상점 잡화"), "'잡화' 은 지금 닫혀 있어요."));
            s.cmd("Alex", "유저상점 열기 잡화");

            // While Alex is offline, the sale is queued as news and shown only when Alex joins
            // again.
            s.console("quit Alex");
            s.cmd("Bob", "유저상점 잡화");
            s.console("click Bob 0 LEFT");
            s.console("join Alex");
            List<String> news = s.host.received("Alex");
            assertTrue(has(news, "자리를 비운 동안 유저상점 소식 1건이 있어요:"));
            assertTrue(has(news, "판매됨 | [잡화] Bob 님이 diamond x1 → +90.00 (재고 9)"));
        }
    }

    @Test
    void joinShowsQueuedNewsAndPendingItems(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir, SETTINGS)) {
            s.alexShop(10);
            s.console("quit Alex");
            // Steve, not the owner, deletes the absent owner's shop; Alex should get both the
            // deletion news and the pending-bundle reminder on join.
            assertTrue(has(s.cmd("Steve", "유저상점 삭제 잡화"), "남은 재고 1묶음은"));
            // Only messages sent from the join onward are checked, so earlier sale or shop
            // messages cannot satisfy the assertions.
            int before = s.host.received("Alex").size();
            s.console("join Alex");
            List<String> shown = s.host.received("Alex").subList(before, s.host.received("Alex").size());
            assertTrue(has(shown, "자리를 비운 동안 유저상점 소식 1건이 있어요:"));
            assertTrue(has(shown, "유저상점 '잡화' 이 지워졌어요 (Steve). 남은 재고는 /유저상점 돌려받기 로 받아요."));
            assertTrue(has(shown, "돌려받을 물건 1묶음이 있어요. /유저상점 돌려받기"));
        }
    }
}
