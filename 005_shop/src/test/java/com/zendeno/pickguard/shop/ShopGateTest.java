/*
 * Tests that the dashboard heartbeat decides whether shops can be used. A bot_absent state keeps
 * them stopped with that reason. A ready state opens them, reports the server version and saves
 * ready to gate.yml, and cleared tokens stop them again. When the heartbeat gets no answer, a
 * saved ready gate keeps shops open across a restart only if it is under seven days old.
 */
package com.zendeno.pickguard.shop;

import static com.zendeno.pickguard.shop.ShopStand.has;
import static com.zendeno.pickguard.shop.ShopStand.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dashboard heartbeat gates the shop. */
class ShopGateTest {

    @Test
    void heartbeatOpensAndStopsTheShop(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.start(dir, "{\"enabled\":true,\"state\":\"bot_absent\",\"nextInMs\":5000}")) {
            s.console("join Steve");
            // The check is polled because the stopped reason appears only after the first
            // heartbeat answers.
            assertTrue(until(() -> has(s.cmd("Steve", "상점"), "상점이 지금 멈춰 있어요 (디스코드 서버에 픽가드 봇이 없어요)"), 5000));

            s.dashboard.command("set shop {\"state\":\"ready\"}");
            assertTrue(s.host.waitFor("상점을 켰어요", 10000));
            assertTrue(has(s.cmd("Steve", "상점"), "만들어진 상점이 아직 없어요"));
            assertTrue(has(s.dashboard.events, "\"mcVersion\":\"1.21.4\""));
            assertTrue(until(() -> {
                try { return s.file("gate.yml").contains("ready: true"); } catch (java.io.IOException e) { return false; }
            }, 2000));

            // Clearing the dashboard's tokens makes the next heartbeat end with a cancelled-token
            // verdict.
            s.dashboard.tokens.clear();
            assertTrue(s.host.waitFor("상점이 멈췄어요: 연결 토큰이 취소됐어요", 10000));
            assertTrue(has(s.cmd("Steve", "상점 목록"), "연결 토큰이 취소됐어요"));
        }
    }

    @Test
    void gateFileKeepsTheShopOpenForSevenDays(@TempDir Path dir) throws Exception {
        Path gate = dir.resolve("plugins/PickGuardShop/gate.yml");
        Files.createDirectories(gate.getParent());
        long day = 24L * 3600 * 1000;
        try (ShopStand s = ShopStand.prepare(dir, "{}")) {
            // Nothing answers at port 1: the heartbeat fails without a verdict and the saved state stands.
            s.writeLinkConfig("http://127.0.0.1:1/api/mc/v1");
            // The saved gate is 8 days old, past the 7-day limit, so with no answer the shop stays
            // unchecked.
            Files.writeString(gate, "ready: true\nat: " + (System.currentTimeMillis() - 8 * day) + "\n");
            s.startHost();
            s.console("join Steve");
            assertTrue(has(s.cmd("Steve", "상점"), "상점이 지금 멈춰 있어요 (아직 확인 전)"));
            s.host.stop();

            // The saved gate is 6 days old, within the limit, so shops open without any heartbeat
            // answer.
            Files.writeString(gate, "ready: true\nat: " + (System.currentTimeMillis() - 6 * day) + "\n");
            s.startHost();
            s.console("join Steve");
            assertTrue(has(s.cmd("Steve", "상점"), "만들어진 상점이 아직 없어요"));
        }
    }
}
