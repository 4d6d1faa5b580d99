/*
 * Drives admin shops end to end through player commands and console lines on a started server
 * whose shop has been opened by the heartbeat. The tests create, title, fill, reprice and remove
 * shop items and check shops.yml. They render the paged trade window, buy and sell through the
 * registered economy, and check the warning when a sell price is above the buy price. Each test
 * gets a fresh temp folder from ShopStand.ready, and cmd returns only the lines that one command
 * sent.
 */
package com.zendeno.pickguard.shop;

import static com.zendeno.pickguard.shop.ShopStand.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin shops, their window, trading in it and the loss warning. */
class AdminShopTest {

    @Test
    void adminCommandsEditShopsYml(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            // The trailing number is the row count, which the info line later shows as 3줄.
            assertTrue(has(s.cmd("Steve", "상점 생성 광물 3"), "상점 '광물' 을 만들었어요"));
            assertTrue(has(s.cmd("Steve", "상점 생성 광물"), "이미 있는 이름이에요"));
            assertTrue(has(s.cmd("Steve", "상점 제목 광물 &b반짝 광물"), "창 제목을 바꿨어요: 반짝 광물"));
            s.console("hold Steve DIAMOND 5");
            // A non-numeric price is rejected before anything is added, so the next add still
            // finds the held diamonds.
            assertTrue(has(s.cmd("Steve", "상점 추가 광물 열 5"), "가격은 숫자예요"));
            // The add command takes the held item as entry 1 and prints both prices with two
            // decimals.
            assertTrue(has(s.cmd("Steve", "상점 추가 광물 100 50"), "diamond 를 넣었어요 (번호 1). 구매 100.00 · 판매 50.00"));
            s.console("hold Steve STONE");
            // 불가 as the sell price disables selling; the stone becomes entry 2 and is removed
            // below.
            s.cmd("Steve", "상점 추가 광물 2 불가");
            // A thousands comma is accepted, so 1,200 is stored as 1200.0, which the yml check
            // below relies on.
            assertTrue(has(s.cmd("Steve", "상점 가격 광물 1 1,200 600"), "바꿨어요: 구매 1,200.00 · 판매 600.00"));
            assertTrue(has(s.cmd("Steve", "상점 제거 광물 2"), "stone 를 뺐어요"));
            List<String> info = s.cmd("Steve", "상점 정보 광물");
            assertTrue(has(info, "광물 | 제목 반짝 광물 · 3줄 · 물건 1개 · 1쪽"));
            assertTrue(has(info, "1. diamond 구매 1,200.00 판매 600.00"));
            String yml = s.file("shops.yml");
            assertTrue(yml.contains("&b반짝 광물"), yml);
            // The removed stone must be gone from the saved file, not only from the window.
            assertTrue(yml.contains("buy: 1200.0") && yml.contains("DIAMOND") && !yml.contains("STONE"), yml);
            // For the non-op player, 생성 is read as the name of a shop to open, so the reply says
            // no such shop exists.
            assertTrue(has(s.cmd("Alex", "상점 생성 몰래"), "'생성' 상점이 없어요"));
            assertTrue(has(s.cmd("Steve", "상점"), "상점 목록 | 광물"));
            assertTrue(has(s.cmd("Steve", "상점 리로드"), "설정과 상점을 다시 읽었어요. (상점 1개)"));
            assertTrue(has(s.cmd("Steve", "상점 삭제 광물"), "상점 '광물' 을 지웠어요"));
            assertTrue(!s.file("shops.yml").contains("DIAMOND"));
        }
    }

    @Test
    void shopWindowShowsPricesPagesAndBalance(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            // A '-' sell price disables selling, which the window shows as 판매 불가.
            s.diamondShop("100 -");
            s.console("hold Steve STONE");
            // Nine stone entries plus the diamond make ten items. A 2-row shop holds 9 per page,
            // so they spill onto page 2, with controls in the bottom row at slots 12 to 17.
            for (int i = 0; i < 9; i++) s.cmd("Steve", "상점 추가 광물 2 1");
            s.console("money Alex 1000");
            s.cmd("Alex", "상점 광물");
            List<String> inv = s.print("inv Alex");
            assertTrue(has(inv, "[Alex inv] ✦ 광물 ✦"));
            // The 64-stack price is 100 × 64 = 6,400.00.
            assertTrue(has(inv, "#0 DIAMOND x1 | ━━━━━━━━━━━━━━━━ | ▶ 구매 100.00 (64개 6,400.00) | "
                    + "  좌클릭 1개 · Shift+좌클릭 64개 |  | ✖ 판매 불가"), String.join("\n", inv));
            assertTrue(has(inv, "#13 PAPER x1 1 / 2 쪽"));
            assertTrue(has(inv, "#14 ARROW x1 다음 쪽 ▶"));
            assertTrue(has(inv, "#17 EMERALD x1 내 돈 | 1,000.00"));
            // The next-page arrow at slot 14 moves to page 2, where slot 12 becomes the
            // previous-page arrow.
            s.console("click Alex 14");
            inv = s.print("inv Alex");
            assertTrue(has(inv, "#0 STONE x1") && has(inv, "2 / 2 쪽") && has(inv, "#12 ARROW x1 ◀ 이전 쪽"));
        }
    }

    @Test
    void clicksBuyAndSellThroughTheEconomy(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            s.diamondShop("100 50");
            s.console("money Alex 1000");
            s.cmd("Alex", "상점 광물");
            s.console("click Alex 0 LEFT");
            // After one diamond at 100 the balance is 900, so shift-click buys 9 rather than 64
            // and empties the balance.
            s.console("click Alex 0 SHIFT_LEFT");
            assertTrue(has(s.host.received("Alex"), "구매 완료 | diamond x9 → 900.00"));
            s.console("click Alex 0 LEFT");
            assertTrue(has(s.host.received("Alex"), "돈이 모자라요 (필요 100.00)"));
            s.console("click Alex 0 RIGHT");
            // Right-click sells 1 for 50, then shift-right sells the other 9 for 450, leaving 500.
            s.console("click Alex 0 SHIFT_RIGHT");
            assertTrue(has(s.host.received("Alex"), "판매 완료 | diamond x9 → 450.00"));
            assertTrue(has(s.print("money Alex"), "[money] Alex 500.00"));
            assertTrue(has(s.print("inv Alex"), "#17 EMERALD x1 내 돈 | 500.00"));
            // Dragging inside the shop window is cancelled.
            assertTrue(has(s.print("drag Alex 0 1"), "cancelled"));

            // The item is repriced while the window is open, so the next click is refused and the
            // window is redrawn at 200.
            s.cmd("Steve", "상점 가격 광물 1 200 50");
            s.console("click Alex 0 LEFT");
            assertTrue(has(s.host.received("Alex"), "가격이나 물건이 바뀌었어요. 창을 새로 그렸어요."));
            assertTrue(has(s.print("inv Alex"), "▶ 구매 200.00"));

            // Unregistering the economy and reloading makes the next purchase report that no
            // economy plugin was found.
            Bukkit.getServicesManager().unregisterAll(Bukkit.getPluginManager().getPlugin("Vault"));
            s.cmd("Steve", "상점 리로드");
            s.cmd("Alex", "상점 광물");
            s.console("click Alex 0 LEFT");
            assertTrue(has(s.host.received("Alex"), "경제(Vault) 플러그인을 찾지 못했어요"));
        }
    }

    @Test
    void sellAboveBuyIsWarnedAtAddReloadAndStart(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            s.cmd("Steve", "상점 생성 광물");
            s.console("hold Steve DIAMOND");
            // The add reply warns about sell 20 above buy 10; the same pair is logged again at
            // reload and at a fresh start.
            assertTrue(has(s.cmd("Steve", "상점 추가 광물 10 20"), "판매가 20.00 > 구매가 10.00"));
            s.cmd("Steve", "상점 리로드");
            String warning = "[WARNING] [PickGuardShop] 판매가>구매가 (사고팔기 반복으로 돈이 생겨요): 상점 '광물' 1번 diamond — 구매 10.0 · 판매 20.0";
            assertTrue(s.host.waitFor(warning, 1000));
            // The restart reuses the same folder, so the warning must come from the saved
            // shops.yml.
            s.host.stop();
            s.startHost();
            assertTrue(s.host.waitFor(warning, 1000));
        }
    }
}
