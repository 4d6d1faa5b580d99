/*
 * Runs the plugin end to end against a dashboard whose reboot state carries a maintenance block at
 * rev 2 that allows Alex. The checks use host console lines and the dashboard's printed and
 * recorded traffic: joins are refused or let in, the server-list text changes, the status words
 * report, and the console switches maintenance off locally. Stand.run gives each test its own temp
 * directory and stops host and dashboard even when an assertion fails.
 */
package com.zendeno.pickguard.reboot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** Remote maintenance at the door and in the server list; the /재부팅 status words. */
class MaintenanceJobsTest {

    /**
     * Spliced into each test's state JSON; rev 2 is the revision the status word later echoes, and
     * the message's &e colour code is left out of every text match.
     */
    private static final String MAINTENANCE = "\"maintenance\":{\"on\":true,\"rev\":2,\"message\":\"&e정기 점검 중이에요\",\"allow\":[\"Alex\"]}";

    @Test
    void maintenanceRefusesJoinsReportsThemAndChangesTheMotd(@TempDir Path dir) throws Exception {
        // Offline-mode UUID for Steve (a name-based UUID of "OfflinePlayer:" plus the name), so
        // the dashboard's blocked-join line can be matched in full.
        String steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        Stand.run(dir, "{\"nextInMs\":5000," + MAINTENANCE + "}", (host, d) -> {
            assertTrue(host.waitFor("서버 점검 모드가 켜졌어요 — 모든 접속을 막아요", 5000));
            host.console("join Steve");
            assertTrue(host.waitFor("정기 점검 중이에요", 2000));
            // A refused join must never reach the point of printing chat lines prefixed with
            // Steve's name.
            assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[Steve]")));
            host.console("join Alex");
            assertTrue(host.waitFor("[Alex] 점검 중이에요 — 허용 명단이라 들어왔어요", 4000));
            host.console("ping");
            // The server-list ping shows the maintenance text instead of the normal MOTD.
            assertTrue(host.waitFor("🛠 서버 점검 중 — 잠시 후 다시 와 주세요", 2000));
            assertTrue(Stand.printed(d, "reboot: blocked join Steve " + steve, 8000));
            // Only Alex counts as online; the trailing comma keeps 1 from also matching 10 or
            // more.
            assertTrue(Stand.requested(d, "POST /reboot/heartbeat", "\"onlinePlayers\":1,", 1000), "Alex is online");
        });
    }

    @Test
    void statusInfoAndMaintenanceWordsAndConsoleOnlyOff(@TempDir Path dir) throws Exception {
        // The plan is due two hours ahead, so the countdown shows hours, and its info field feeds
        // the /재부팅 정보 line.
        Stand.run(dir, "{\"nextInMs\":5000," + MAINTENANCE + ",\"plan\":"
                + Stand.plan(System.currentTimeMillis() + 7_200_000L, "reboot", "\"info\":[\"점검 안내\"]") + "}", (host, d) -> {
            assertTrue(host.waitFor("서버 점검 모드가 켜졌어요", 5000));
            host.console("재부팅");
            assertTrue(host.waitFor("[console] [재부팅] 다음 재부팅 ", 2000));
            assertTrue(host.waitFor(" · 2시간 남음", 1000));
            assertTrue(host.waitFor("[console] 상태: 준비됨 · /재부팅 · /재부팅 정보", 1000));
            host.console("재부팅 정보");
            assertTrue(host.waitFor("[console] 점검 안내", 2000));
            // The 점검 word reports the on state with the revision taken from the dashboard.
            host.console("재부팅 점검");
            assertTrue(host.waitFor("[console] [재부팅] 점검 모드 켜짐 (rev 2)", 2000));

            host.console("join Alex");
            // Being on the allow list does not let a player switch maintenance off; only the
            // console may.
            host.console("cmd Alex 재부팅 점검 끄기");
            assertTrue(host.waitFor("[Alex] [재부팅] 점검 모드는 서버 콘솔에서만 끌 수 있어요.", 2000));
            // The console's off is local only: it is saved as local-off in maintenance.yml while
            // the dashboard state still says on.
            host.console("재부팅 점검 끄기");
            assertTrue(host.waitFor("[console] 점검 모드를 이 서버에서만 껐어요 (로컬로 끔).", 2000));
            assertTrue(Stand.read(dir, "plugins/PickGuardReboot/maintenance.yml").contains("local-off: true"));
            host.console("재부팅 점검 상태");
            assertTrue(host.waitFor("[console] [재부팅] 점검 모드 꺼짐 (콘솔에서 로컬로 끔 — 대시보드는 아직 켜짐)", 2000));
            // With the local off in force, any line prefixed with Steve's name proves the join was
            // let in.
            host.console("join Steve");
            assertTrue(host.waitFor("[Steve] ", 3000), "joins are let in again");
        });
    }
}
