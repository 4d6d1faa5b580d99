/*
 * Checks the dashboard side of player shops. A snapshot of player shops is sent some seconds after
 * changes, and queued close, delete and open actions in the dashboard's shop state are carried
 * out, logged and acknowledged. A snapshot longer than 16 KiB must still arrive whole. The shop
 * state is set through the dashboard's command interface while the server polls it.
 */
package com.zendeno.pickguard.shop;

import static com.zendeno.pickguard.shop.ShopStand.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

/** Dashboard actions on player shops, their acks and the player-shop snapshot. */
class DashboardActionsTest {

    @Test
    void actionsRunAreAckedAndSnapshotsFollowChanges(@TempDir Path dir) throws Exception {
        try (ShopStand s = ShopStand.ready(dir)) {
            // This object is polled repeatedly below without being fetched again, so updates must
            // show up in it.
            JsonObject shop = s.dashboard.state("shop");
            s.alexShop(3);
            // One snapshot about 5 s after the changes.
            assertTrue(until(() -> shop.has("snapshot"), 9000));
            JsonObject sent = shop.getAsJsonObject("snapshot").getAsJsonArray("shops").get(0).getAsJsonObject();
            assertEquals("잡화", sent.get("name").getAsString());
            assertEquals("Alex", sent.get("ownerName").getAsString());
            assertEquals(3, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("stock").getAsInt());
            // The id is taken from the snapshot because actions name shops only by id.
            String id = sent.get("id").getAsString();

            // A close action is logged on the server and reported to the shop's owner.
            s.dashboard.command("set shop {\"actions\":[{\"id\":\"a1\",\"type\":\"close\",\"shopId\":\"" + id + "\"}]}");
            assertTrue(s.host.waitFor("대시보드에서 유저상점 '잡화' 을 닫았어요.", 9000));
            assertTrue(s.host.received("Alex").stream().anyMatch(l -> l.contains("유저상점 '잡화' 을 닫았어요 (대시보드).")));

            // One set carries two actions: a delete of the real shop and an open of an unknown id,
            // which is skipped with a log line. The ids a1 to a3 together account for the three
            // acks.
            s.dashboard.command("set shop {\"snapshotWanted\":true,\"actions\":[{\"id\":\"a2\",\"type\":\"delete\",\"shopId\":\""
                    + id + "\"},{\"id\":\"a3\",\"type\":\"open\",\"shopId\":\"gone\"}]}");
            assertTrue(s.host.waitFor("대시보드에서 유저상점 '잡화' (Alex) 을 지웠어요. 돌려받을 물건 1묶음.", 9000));
            assertTrue(s.host.waitFor("유저상점 gone 이 없어요 (건너뛰어요)", 1000));
            assertTrue(until(() -> shop.has("acked") && shop.getAsJsonArray("acked").size() == 3, 9000), shop.toString());
            // Carried-out actions are cleared from the queue.
            assertEquals(0, shop.getAsJsonArray("actions").size());
            // snapshotWanted asks for a fresh snapshot, which must now list no shops.
            assertTrue(until(() -> shop.getAsJsonObject("snapshot").getAsJsonArray("shops").size() == 0, 9000));
        }
    }

    @Test
    void aSnapshotOverSixteenKibibytesIsSentWhole(@TempDir Path dir) throws Exception {
        // The dashboard state is set, but the server is not started yet, so the store file can be
        // written first.
        try (ShopStand s = ShopStand.prepare(dir, "{\"enabled\":true,\"state\":\"ready\",\"nextInMs\":5000,\"snapshotWanted\":true}")) {
            StringBuilder yml = new StringBuilder("shops:\n");
            // 120 shops, each with a distinct zero-padded owner UUID, make a snapshot longer than
            // 16384 characters.
            for (int i = 0; i < 120; i++) {
                yml.append("  shop").append(i).append(":\n    title: 가게").append(i)
                        .append("\n    ownerUuid: 00000000-0000-0000-0000-").append(String.format("%012d", i))
                        .append("\n    ownerName: Owner").append(i).append("\n    createdAt: 1\n");
            }
            Path store = dir.resolve("plugins/PickGuardShop/usershops.yml");
            Files.createDirectories(store.getParent());
            Files.writeString(store, yml, StandardCharsets.UTF_8);
            s.startHost();
            JsonObject shop = s.dashboard.state("shop");
            assertTrue(until(() -> shop.has("snapshot"), 9000));
            assertEquals(120, shop.getAsJsonObject("snapshot").getAsJsonArray("shops").size());
            assertTrue(shop.getAsJsonObject("snapshot").toString().length() > 16384);
        }
    }
}
