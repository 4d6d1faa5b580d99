/*
 * Covers the price editor and shop NPCs. The editor opens with a 설정 command; a slot click asks for
 * prices in chat, and the next chat line is read as two numbers or a cancel word. The new prices
 * are saved to shops.yml or usershops.yml and kept out of public chat. NPCs are made for admin and
 * player shops and open their shop on interaction. They refuse damage, can be moved or removed
 * only by permitted players, and come back after being killed once a chunk loads.
 */
package com.zendeno.pickguard.shop;

import static com.zendeno.pickguard.shop.ShopStand.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The price editor and shop NPCs. */
class ShopEditorNpcTest {

    @Test
    void editorTakesPricesFromChatAndSavesThem(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            s.diamondShop("10 5");
            // 설정 opens the editor window for the admin shop, showing the current prices.
            s.cmd("Steve", "상점 설정 광물");
            assertTrue(has(s.print("inv Steve"), "#0 DIAMOND x1 | ━━━━━━━━━━━━━━━━ | ▶ 구매 10.00"));
            s.console("click Steve 0");
            assertTrue(has(s.host.received("Steve"), "새 가격을 채팅으로 적어 주세요"));
            // A non-numeric word is rejected and the editor keeps waiting, so the next line is
            // still taken as prices.
            s.console("chat Steve 열두 6");
            assertTrue(has(s.host.received("Steve"), "가격은 숫자 두 개예요"));
            s.console("chat Steve 12 6");
            assertTrue(has(s.host.received("Steve"), "바꿨어요: 구매 12.00 · 판매 6.00"));
            // The redraw is polled because it may land a moment after the chat reply.
            assertTrue(ShopStand.until(() -> has(s.print("inv Steve"), "▶ 구매 12.00"), 2000));
            assertTrue(s.file("shops.yml").contains("buy: 12.0"));

            s.cmd("Alex", "유저상점 생성 잡화");
            s.console("hold Alex STONE 5");
            // Registers the 5 held stone at 3 / 1, so the editor shows a stock of 5.
            s.cmd("Alex", "유저상점 등록 잡화 3 1");
            s.cmd("Alex", "유저상점 설정 잡화");
            assertTrue(has(s.print("inv Alex"), "재고 5개"));
            s.console("click Alex 0");
            // 취소 ends the wait, so the editor must be reopened and clicked before new prices
            // count.
            s.console("chat Alex 취소");
            assertTrue(has(s.host.received("Alex"), "가격 바꾸기를 그만뒀어요"));
            s.cmd("Alex", "유저상점 설정 잡화");
            s.console("click Alex 0");
            s.console("chat Alex 4 2");
            assertTrue(has(s.host.received("Alex"), "바꿨어요: 구매 4.00 · 판매 2.00"));
            assertTrue(s.file("usershops.yml").contains("buy: 4.0"));
            // Price lines sent to the editor must never appear as broadcast chat.
            assertTrue(!has(s.host.output(), "<Steve> 12 6") && !has(s.host.output(), "<Alex> 4 2"), "price lines stay out of chat");
        }
    }

    @Test
    void npcsOpenTheirShopAndSurvive(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            s.cmd("Steve", "상점 생성 광물");
            assertTrue(has(s.cmd("Steve", "상점 npc 광물"), "'광물' NPC 를 만들었어요"));
            s.cmd("Alex", "유저상점 생성 잡화");
            // The player NPC is placed at the owner's position, which the entity listing shows as
            // 3 64 0.
            s.console("move Alex 3 64 0");
            assertTrue(has(s.cmd("Alex", "유저상점 npc 잡화"), "'잡화' NPC 를 만들었어요"));
            List<String> entities = s.print("entities");
            assertTrue(has(entities, "\"[상점] 광물\"") && has(entities, "\"[유저상점] 잡화 (Alex)\" 3.0 64.0 0.0 invulnerable"));

            s.console("join Bob");
            s.console("interact Bob 광물");
            assertTrue(s.host.waitFor("[Bob open] ✦ 광물 ✦", 1000));
            Thread.sleep(150); // clicks within 120 ms of the last one count as the same click
            s.console("interact Bob 잡화");
            assertTrue(s.host.waitFor("[Bob open] ✦ 잡화 (Alex)", 1000));
            // Damage to the NPC is cancelled.
            assertTrue(has(s.print("damage 잡화"), "cancelled"));

            // Bob may not remove Alex's NPC; Alex may.
            s.console("move Bob 3 64 0");
            // npc삭제 takes no shop name, so the player stands at the NPC's spot first; a non-owner
            // is refused.
            assertTrue(has(s.cmd("Bob", "유저상점 npc삭제"), "이 NPC 를 지울 권한이 없어요"));
            assertTrue(has(s.cmd("Alex", "유저상점 npc이동 잡화"), "상점 NPC 를 이 자리로 옮겼어요"));
            s.console("move Alex 20 64 20");
            assertTrue(has(s.cmd("Alex", "유저상점 npc이동 잡화"), "상점 NPC 를 이 자리로 옮겼어요"));
            assertTrue(has(s.print("entities"), "잡화 (Alex)\" 20.0 64.0 20.0"));

            // After the NPC is killed, loading a chunk brings it back at its saved place, 20 64
            // 20, from npcs.yml.
            s.console("kill 잡화");
            s.console("chunk load 1 1");
            assertTrue(ShopStand.until(() -> has(s.print("entities"), "잡화 (Alex)\" 20.0"), 3000));
            assertTrue(s.file("npcs.yml").contains("kind: user"));

            // Places the op player at 0 64 -1 before the nameless npc삭제 removes the admin NPC.
            s.console("move Steve 0 64 -1 0 0");
            assertTrue(has(s.cmd("Steve", "상점 npc삭제"), "상점 NPC 를 지웠어요"));
            assertTrue(!has(s.print("entities"), "광물"));
        }
    }
}
