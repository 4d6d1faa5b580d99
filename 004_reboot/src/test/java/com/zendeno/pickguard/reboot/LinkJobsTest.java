/*
 * Integration tests that run the plugin on a Stand host against a local Dashboard. They check that
 * heartbeat replies move the link state written to gate.json and that a settled state survives a
 * restart. They also check that the Link service's token starts heartbeats once paired, that
 * repeated 401 replies revoke a config token for good, and that a saved plan and maintenance state
 * are restored at start.
 */
package com.zendeno.pickguard.reboot;

import static com.zendeno.pickguard.reboot.Stand.TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** Heartbeat and link states, link resolution, restoring the saved files at start. */
class LinkJobsTest {

    private static final String GATE = "plugins/PickGuardReboot/gate.json";

    @Test
    void heartbeatMovesTheLinkStateAndKeepsGateJson(@TempDir Path dir) throws Exception {
        // A one-element array lets the lambda hand the dashboard base out for the restart after
        // run returns.
        String[] base = new String[1];
        // The dashboard begins with this reply, so the first heartbeat yields the not_connected
        // state.
        Stand.run(dir, "{\"state\":\"not_connected\",\"nextInMs\":5000}", (host, d) -> {
            base[0] = d.base();
            assertTrue(Stand.requested(d, "POST /reboot/heartbeat", "\"pluginVersion\":\"1.0.0\"", 5000));
            assertTrue(Stand.until(() -> Stand.read(dir, GATE).contains("\"state\":\"not_connected\""), 5000));
            host.console("재부팅 예약 30분");
            assertTrue(host.waitFor("[console] [재부팅] 픽가드 대시보드에서 마크 서버 연결 확인이 아직 안 끝났어요.", 2000));

            d.command("set reboot {\"state\":null,\"botAbsent\":true,\"inviteUrl\":\"https://discord.com/oauth2/authorize?client_id=1\"}");
            assertTrue(Stand.until(() -> Stand.read(dir, GATE).contains("\"inviteUrl\":\"https://discord.com/oauth2/authorize?client_id\\u003d1\""), 8000));

            d.command("set reboot {\"botAbsent\":false,\"update\":{\"required\":true}}");
            // An update-required reply is not a settled state, so gate.json is emptied rather than
            // rewritten.
            assertTrue(Stand.until(() -> Stand.read(dir, GATE).isEmpty(), 8000), "an unsettled state drops gate.json");
            host.console("재부팅 예약 30분");
            assertTrue(host.waitFor("[console] [재부팅] 이 플러그인은 너무 옛날 버전이에요.", 2000));

            d.command("set reboot {\"update\":{\"required\":false},\"enabled\":false}");
            assertTrue(Stand.until(() -> Stand.read(dir, GATE).contains("\"state\":\"disabled\""), 8000));
        });
        // restart with the dashboard gone: the saved settled state is restored and kept
        Host again = Stand.start(dir, base[0]);
        try {
            again.console("재부팅 예약 30분");
            assertTrue(again.waitFor("[console] [재부팅] 재부팅 예약 기능이 꺼져 있어요.", 2000));
            again.console("재부팅");
            assertTrue(again.waitFor("[console] 상태: 꺼짐(대시보드) (", 5000));
            assertTrue(Stand.read(dir, GATE).contains("\"state\":\"disabled\""));
        } finally {
            again.stop();
        }
    }

    @Test
    void pickGuardLinkServiceHandsOverItsTokenOncePaired(@TempDir Path dir) throws Exception {
        Dashboard d = Stand.dashboard("set reboot {\"nextInMs\":5000}");
        // The Link config has a blank token, which makes the host warn at start.
        Stand.write(dir, "plugins/PickGuardLink/config.yml", "api-base: \"" + d.base() + "\"\ntoken: \"\"\n");
        // Loading PickGuard's classes beside this module's puts a Link service on the host, so the
        // token comes from the service after pairing.
        Host host = Host.start(dir, Path.of("../001_pickguard/target/classes"), Path.of("target/classes"));
        try {
            assertTrue(host.waitFor("[WARNING] [PickGuardReboot] PickGuardLink 연결 토큰이 없어요", 2000));
            host.console("pickguard link " + d.command("pair-code"));
            // linkVersion 1.0.0 in the heartbeat shows the version was read from the Link service.
            assertTrue(Stand.requested(d, "POST /reboot/heartbeat", "\"linkVersion\":\"1.0.0\"", 5000),
                    "the service's token listener starts the heartbeat at once");
        } finally {
            host.stop();
            d.stop();
        }
    }

    @Test
    void twoUnauthorizedRepliesRevokeTheLink(@TempDir Path dir) throws Exception {
        Dashboard d = Dashboard.start(0); // TOKEN unknown: every heartbeat gets 401
        Stand.write(dir, "plugins/PickGuardReboot/maintenance.yml", "known: true\non: true\nrev: 1\n");
        Host host = Stand.start(dir, d.base());
        try {
            assertTrue(host.waitFor("서버 점검 모드가 켜져 있어요 (저장된 상태)", 2000));
            // The 12000 ms wait leaves room for two 401 heartbeats; after them the link is revoked
            // and maintenance is switched off and saved.
            assertTrue(host.waitFor("서버 점검 모드가 꺼졌어요", 12000), "revoked turns maintenance off");
            assertTrue(Stand.read(dir, "plugins/PickGuardReboot/maintenance.yml").contains("on: false"));
            host.console("재부팅");
            assertTrue(host.waitFor("[console] 상태: 연결 끊김", 2000));
            // The dashboard now accepts TOKEN, yet with the same token still in the config file no
            // heartbeat arrives during the 6000 ms wait.
            d.command("token " + TOKEN);
            Thread.sleep(6000);
            assertTrue(d.events.isEmpty(), "a revoked config token is not used again");
        } finally {
            host.stop();
            d.stop();
        }
    }

    @Test
    void startRestoresThePlanOptOutsAndMaintenance(@TempDir Path dir) throws Exception {
        // The plan is set one hour ahead so it is still pending when the host starts.
        long at = System.currentTimeMillis() + 3_600_000L;
        // The state file holds the token only as GateStore.hashToken output, never in plain form.
        Stand.write(dir, "plugins/PickGuardReboot/state.json", "{\"format\":1,\"at\":" + at + ",\"rev\":7,\"token\":\""
                + GateStore.hashToken(TOKEN) + "\",\"kind\":\"reboot\",\"info\":[\"복원된 안내\"],\"off\":[]}");
        Stand.write(dir, "plugins/PickGuardReboot/maintenance.yml",
                "known: true\non: true\nrev: 3\nuntil: 0\nlocal-off: false\nmessage: \"&e복원된 점검\"\nallow: \"alex\"\n");
        Stand.run(dir, "{\"nextInMs\":5000}", (host, d) -> {
            // planRev 7 in the heartbeat proves the saved plan revision was restored.
            assertTrue(Stand.requested(d, "POST /reboot/heartbeat", "\"planRev\":7", 5000));
            host.console("재부팅 정보");
            assertTrue(host.waitFor("[console] 복원된 안내", 2000));
            host.console("join Steve");
            assertTrue(host.waitFor("복원된 점검", 2000));
            // No line starting with [Steve] means Steve was kicked by the restored maintenance
            // message.
            assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[Steve]")));
            host.console("join Alex");
            // The allow list holds "alex" in lower case, yet Alex is let in, so the name match
            // ignores case.
            assertTrue(host.waitFor("[Alex] 점검 중이에요 — 허용 명단이라 들어왔어요", 5000));
        });
    }
}
