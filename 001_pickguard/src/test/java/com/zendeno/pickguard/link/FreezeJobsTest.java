/*
 * Exercises spawn setting, the freeze preview, freeze mode for unlinked players, the link watchdog
 * and sound choices through console commands on the test host. Tests that need freeze mode apply
 * FREEZE_MODE and then pair. Each test asserts on printed host lines such as titles, teleports,
 * cancelled moves and sounds, waiting with timeouts where the result arrives later.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Setspawn, freeze-test, freeze mode, the link watchdog, sounds. */
class FreezeJobsTest extends HostTest {

    /**
     * The waiting spot is x 100, y 64, z 100 in world with yaw and pitch 0, and spawn is the only
     * extra command allowed.
     */
    static final String FREEZE_MODE = "set link {\"settings\":{\"unlinkedMode\":\"freeze\",\"freeze\":{"
            + "\"spawn\":{\"world\":\"world\",\"x\":100,\"y\":64,\"z\":100,\"yaw\":0,\"pitch\":0},\"allowCommands\":[\"spawn\"]}}}";

    @Test
    void setspawnRemembersSavesAndSyncs() throws Exception {
        start("");
        host.console("pickguard setspawn");
        // From the console setspawn is refused because it needs a player.
        assertTrue(printed("[console] [픽가드] 게임 안에서만 쓸 수 있어요"));
        host.console("join Steve");
        host.console("op Steve");
        host.console("move Steve 10 70 20");
        host.console("cmd Steve pickguard setspawn");
        assertTrue(got("Steve", "대기 장소를 world (10, 70, 20) 로 정했어요"));
        // Before pairing the spot is only written to the local config, as world, x, y, z, yaw,
        // pitch.
        assertTrue(host.waitFor("[Steve] 픽가드와 연결되지 않아 이 서버에만 저장했어요", 3000));
        assertTrue(Files.readString(config()).contains("freeze-spawn: \"world, 10, 70, 20, 0, 0\""));
        pair();
        host.console("move Steve 11 70 20");
        host.console("cmd Steve pickguard setspawn");
        assertTrue(host.waitFor("[Steve] [픽가드] 대시보드에도 저장했어요", 5000));
        // After pairing the new spot at x 11 is also sent in a POST /spawn.
        assertTrue(d.events.stream().anyMatch(e -> e.startsWith("POST /spawn") && e.contains("\"x\":11.0")));
    }

    @Test
    void freezeTestTogglesAndReturnsThePlayer() throws Exception {
        start("");
        host.console("join Steve");
        host.console("op Steve");
        host.console("move Steve 5 64 5");
        host.console("cmd Steve pickguard freeze-test");
        assertTrue(got("Steve", "인증 대기 화면 미리보기를 켰어요"));
        assertTrue(printed("[Steve title] 디스코드 인증이 필요해요"));
        // The preview moves Steve to 0.5, 64.0, 0.5 and cancels movement; turning it off sends him
        // back to 5.0, 64.0, 5.0, where he stood.
        assertTrue(printed("[Steve teleport] world 0.5 64.0 0.5"));
        host.console("move Steve 8 64 8");
        assertTrue(printed("[Steve move] cancelled"));
        host.console("cmd Steve pickguard freeze-test");
        assertTrue(host.waitFor("[Steve] [픽가드] 인증 대기 화면 미리보기를 껐어요", 3000));
        assertTrue(printed("[Steve teleport] world 5.0 64.0 5.0"));
    }

    @Test
    void freezeModeHoldsUnlinkedPlayerUntilVerified() throws Exception {
        start("");
        d.command(FREEZE_MODE);
        pair();
        host.console("join Alex");
        assertTrue(host.waitFor("[Alex title] 디스코드 인증이 필요해요", 5000));
        // An unlinked join goes to the FREEZE_MODE spot, and a later move is cancelled back to
        // exactly 100, 64, 100.
        assertTrue(printed("[Alex teleport] world 100.0 64.0 100.0"));
        assertTrue(host.waitFor("[Alex actionbar] 디스코드에서 받은 코드를", 3000));
        host.console("move Alex 110 64 110");
        assertTrue(printed("[Alex move] cancelled 100.0 64.0 100.0"));
        host.console("cmd Alex help");
        // While waiting, other commands, chat and clicks are all refused.
        assertTrue(got("Alex", "인증 전에는 /인증 과 /디스코드 만 쓸 수 있어요"));
        host.console("cmd Alex 디코");
        assertTrue(got("Alex", "디스코드 초대 링크가 아직 없어요"));
        host.console("chat Alex 안녕");
        assertTrue(got("Alex", "인증 전에는 채팅할 수 없어요"));
        host.console("click Alex 0");
        assertTrue(printed("[Alex click] 0 LEFT cancelled"));

        redeem("Alex", "AlexDisc");
        assertTrue(printed("[Alex title] 인증 완료!"));
        // Once verified, Alex is released to 0.0, 64.0, 0.0.
        assertTrue(host.waitFor("[Alex teleport] world 0.0 64.0 0.0", 3000));

        d.command("notice Alex 디스코드 연결이 풀렸어요 unlinked");
        host.console("pickguard reload");
        // After the notice and a reload Alex gets the unlinked title again.
        assertTrue(host.waitFor("[Alex title] 디스코드 인증이 해제됐어요", 5000));
    }

    @Test
    void watchdogReleasesLinkedAndFreezesUnlinked() throws Exception {
        start("");
        d.command(FREEZE_MODE);
        pair();
        host.console("join Alex");
        assertTrue(host.waitFor("[Alex title] 디스코드 인증이 필요해요", 5000));
        // Alex links from elsewhere (another server of the guild).
        String uuid = d.events.stream().filter(e -> e.startsWith("POST /join")).findFirst().orElseThrow()
                .replaceAll(".*\"uuid\":\"([^\"]+)\".*", "$1");
        // Posts /redeem directly with the first entry of d.tokens as bearer token, so no command
        // on this host is involved.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(d.base() + "/redeem"))
                .header("Authorization", "Bearer " + d.tokens.iterator().next())
                .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + uuid + "\",\"name\":\"Alex\",\"code\":\""
                        + d.command("verify-code AlexDisc") + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode());
        // The host must then pick up the verification on its own within 8000 ms.
        assertTrue(host.waitFor("[Alex title] 인증 완료!", 8000));

        d.command("unlink Alex");
        // After the unlink the host must react within 15000 ms and then play the anvil sound.
        assertTrue(host.waitFor("[Alex title] 디스코드 인증이 해제됐어요", 15000));
        assertTrue(host.waitFor("[Alex sound] block.anvil.land", 3000));
    }

    @Test
    void soundsFollowConfigAndVersion() throws Exception {
        // Overrides only the verified sound; the other sounds asserted below are not configured
        // here.
        start("sounds:\n  verified:\n    sound: \"ui.toast.challenge_complete\"\n");
        pair();
        host.console("join Steve");
        host.console("join Bob");
        redeem("Steve", "SteveDisc");
        assertTrue(host.waitFor("[Steve sound] ui.toast.challenge_complete", 3000));
        // Bob enters Steve's code and gets entity.experience_orb.pickup, while Alex's 12ab gets
        // block.note_block.bass.
        host.console("cmd Bob 인증 " + d.command("verify-code SteveDisc"));
        assertTrue(host.waitFor("[Bob sound] entity.experience_orb.pickup", 5000));
        host.console("join Alex");
        host.console("cmd Alex 인증 12ab");
        assertTrue(host.waitFor("[Alex sound] block.note_block.bass", 3000));
        // entity.player.levelup must never play for Steve, whose verified sound was set in the
        // config.
        assertFalse(printed("[Steve sound] entity.player.levelup"));
    }
}
