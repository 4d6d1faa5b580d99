/*
 * Covers the plan side: each test seeds the dashboard with a plan from Stand.plan timed relative
 * to now, joins players from the console, and waits for host lines such as footer, boss bar,
 * title, kick and restart, or for dashboard records. Plan offsets are picked so the step under
 * test falls inside the waits: 64 s for the one-minute warning, 12 s for the final countdown and
 * restart, and 5 s for a maintenance plan. Set and cancel go through the dashboard, which raises
 * the revision; per-player opt-out is written to state.json.
 */
package com.zendeno.pickguard.reboot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** The plan countdown and what runs when it is due, the join notice, set/cancel, opt-out. */
class PlanJobsTest {

    /**
     * Read fresh on each call so plan times are measured from when each test builds its state.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void countdownWarnsAtOneMinuteWithFooterAndBossBar(@TempDir Path dir) throws Exception {
        // At 64 s out the boss bar first reads 01:0x, and about 4 s later the one-minute warning
        // crosses its threshold.
        Stand.run(dir, "{\"nextInMs\":5000,\"plan\":" + Stand.plan(now() + 64_000L, "reboot", "") + "}", (host, d) -> {
            host.console("join Steve");
            assertTrue(host.waitFor("[Steve footer] 🔄 다음 재부팅 ", 5000));
            assertTrue(host.waitFor("[Steve bossbar] 재부팅까지 01:0", 5000));
            assertTrue(host.waitFor("[Steve] [재부팅] 1분 뒤 서버가 재부팅돼요. 하던 일을 정리해 주세요.", 10000));
            assertTrue(host.waitFor("[Steve actionbar] ⚠ 1분 뒤 서버 재부팅", 2000));
            // The same warning is also logged on the server console under the plugin's name.
            assertTrue(host.waitFor("[INFO] [PickGuardReboot] [재부팅] 1분 뒤 서버가 재부팅돼요.", 1000));
        });
    }

    @Test
    void dueRebootSavesKicksEveryoneAndRestarts(@TempDir Path dir) throws Exception {
        // method: restart makes the due step end with the host's restart line rather than another
        // way of stopping.
        Stand.write(dir, "plugins/PickGuardReboot/config.yml", "method: restart\ntab-footer: true\ndebug: false\n");
        Stand.run(dir, "{\"nextInMs\":5000,\"plan\":" + Stand.plan(now() + 12_000L, "reboot", "") + "}", (host, d) -> {
            host.console("join Steve");
            // With the plan 12 s out, the on-screen title countdown reaches 10 well inside the 10
            // s wait.
            assertTrue(host.waitFor("[Steve title] 10", 10000));
            assertTrue(host.waitFor("[Steve subtitle] 서버가 곧 재부팅돼요", 1000));
            assertTrue(host.waitFor("예약한 재부팅 시각이에요 — 저장하고 모두 내보낸 뒤 다시 켜요 (restart)", 12000));
            // Player and world saves are each matched by their own host line before the kick and
            // restart are checked.
            assertTrue(host.waitFor("[server] saved players", 1000) && host.waitFor("[server] saved world world", 1000));
            assertTrue(host.waitFor("[Steve kick] 서버가 재부팅돼요.", 2000));
            assertTrue(host.waitFor("[server] restart", 6000));
        });
    }

    @Test
    void dueMaintenancePlanTurnsMaintenanceOnUntilItsEnd(@TempDir Path dir) throws Exception {
        // The plan's end becomes the maintenance until value, checked later in maintenance.yml.
        long end = now() + 3_600_000L;
        // Maintenance starts off at rev 1 with Alex allowed; a plan of kind maint, due in 5 s,
        // switches it on instead of restarting.
        Stand.run(dir, "{\"nextInMs\":5000,\"maintenance\":{\"on\":false,\"rev\":1,\"allow\":[\"Alex\"]},"
                + "\"plan\":" + Stand.plan(now() + 5_000L, "maint", "\"endAt\":" + end) + "}", (host, d) -> {
            host.console("join Steve");
            host.console("join Alex");
            assertTrue(host.waitFor("예약한 점검 시각이에요 — 서버는 켜 둔 채 점검 모드를 켜요 (", 10000));
            assertTrue(host.waitFor("[Steve] [재부팅] 예약한 서버 점검이 시작됐어요.", 2000));
            // Steve is not on the allow list, so he is kicked when the plan starts, while Alex
            // stays.
            assertTrue(host.waitFor("[Steve kick] 🛠 서버 점검 중", 2000));
            assertTrue(host.waitFor("[Alex] 점검 중이에요 — 허용 명단이라 들어왔어요", 2000));
            assertTrue(Stand.read(dir, "plugins/PickGuardReboot/maintenance.yml").contains("until: " + end));
            // Bob joins after the start and gets the refusal text, since this state carries no
            // custom message.
            host.console("join Bob");
            assertTrue(host.waitFor("서버 점검 중이에요. 잠시 후 다시 와 주세요.", 2000));
        });
    }

    @Test
    void joinShowsThePlanLinesAndQuitForgetsTheFooter(@TempDir Path dir) throws Exception {
        // The &e colour code in the info line is matched without it, both in the server log and in
        // the player's chat.
        Stand.run(dir, "{\"nextInMs\":5000,\"plan\":"
                + Stand.plan(now() + 3_600_000L, "reboot", "\"info\":[\"&e오늘 밤 재부팅해요\"]") + "}", (host, d) -> {
            assertTrue(host.waitFor("[INFO] [PickGuardReboot] 오늘 밤 재부팅해요", 5000));
            host.console("join Steve");
            assertTrue(host.waitFor("[Steve] 오늘 밤 재부팅해요", 4000));
            assertTrue(host.waitFor("[Steve footer] ", 2000));
            host.console("quit Steve");
            // Footers sent before the rejoin; if quit did not forget Steve's footer, the rejoin
            // would send none and the count would not grow.
            long footers = Stand.count(host, "[Steve footer] ");
            host.console("join Steve");
            assertTrue(Stand.until(() -> Stand.count(host, "[Steve footer] ") > footers, 3000), "footer sent again");
        });
    }

    @Test
    void opAndConsoleSetAndCancelThePlan(@TempDir Path dir) throws Exception {
        Stand.run(dir, "{\"nextInMs\":5000}", (host, d) -> {
            host.console("join Steve");
            host.console("join Alex");
            host.console("op Steve");
            // The word after the time becomes the reason, and the dashboard receives it as "정기
            // 점검".
            host.console("cmd Steve 재부팅 예약 30분 정기 점검");
            assertTrue(host.waitFor("[Steve] [재부팅] 픽가드에 보내는 중이에요…", 2000));
            assertTrue(host.waitFor("[Steve] [재부팅] 서버 재부팅이 예약됐어요: ", 5000));
            assertTrue(host.waitFor("(30분 뒤)", 1000));
            // The dashboard gives the first set rev 1; the later cancel shows rev 2.
            assertTrue(Stand.printed(d, "reboot: plan set by Steve rev 1", 1000));
            assertTrue(Stand.requested(d, "POST /reboot/plan", "\"reason\":\"정기 점검\"", 1000));
            host.console("재부팅 정보");
            assertTrue(host.waitFor("[console] 정기 점검", 2000));
            // 8 s leaves room for a later heartbeat, which must carry the new plan revision.
            assertTrue(Stand.requested(d, "POST /reboot/heartbeat", "\"planRev\":1", 8000), "later heartbeats carry it");

            host.console("cmd Alex 재부팅 취소");
            // Alex is not op, so set and cancel are refused for him.
            assertTrue(host.waitFor("[Alex] [재부팅] 예약 · 취소는 OP 와 콘솔만 할 수 있어요.", 2000));
            // A time that cannot be parsed is refused on the server, before anything is sent.
            host.console("재부팅 예약 언젠가");
            assertTrue(host.waitFor("[console] [재부팅] 시각을 알아보지 못했어요.", 2000));
            host.console("재부팅 취소");
            assertTrue(host.waitFor("[console] [재부팅] 재부팅 예약을 취소했어요.", 5000));
            // A cancel from the console is recorded under the name 콘솔.
            assertTrue(Stand.printed(d, "reboot: plan cancel by 콘솔 rev 2", 1000));
            // Players other than the canceller are also told that the plan was dropped.
            assertTrue(host.waitFor("[Alex] [재부팅] 재부팅 예약이 취소됐어요.", 3000));
        });
    }

    @Test
    void playersTurnTheirAlertsOffAndOn(@TempDir Path dir) throws Exception {
        // The opt-out list stores UUIDs, so Steve's offline UUID is what state.json must hold.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        Stand.run(dir, "{\"nextInMs\":5000}", (host, d) -> {
            host.console("join Steve");
            host.console("cmd Steve 재부팅알림 끄기");
            assertTrue(host.waitFor("[Steve] [재부팅] 재부팅 알림을 껐어요. 마지막 1분 알림은 그래도 보여요.", 2000));
            // The state file is written after the chat reply, so it is polled until Steve's UUID
            // shows up.
            assertTrue(Stand.until(() -> Stand.read(dir, "plugins/PickGuardReboot/state.json").contains("\"off\":[\"" + uuid + "\"]"), 2000));
            host.console("cmd Steve 재부팅알림 켜기");
            assertTrue(host.waitFor("[Steve] [재부팅] 재부팅 알림을 켰어요.", 2000));
            assertTrue(Stand.until(() -> Stand.read(dir, "plugins/PickGuardReboot/state.json").contains("\"off\":[]"), 2000));
        });
    }
}
