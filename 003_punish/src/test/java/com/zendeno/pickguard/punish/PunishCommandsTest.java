/*
 * Drives the punishment commands through Host's console and checks the replies printed back. Each
 * test is a script of command and reply pairs, and type() waits for a new matching line after each
 * command. Each test gets a fresh temp directory, dashboard and link token from PunishHostCase,
 * and the host is started here. The order inside a test matters, because later replies depend on
 * warning counts, ban numbers and pending confirm codes left by earlier lines.
 */
package com.zendeno.pickguard.punish;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The warn/ban commands typed at the console (or by an op player) against the dashboard stand-in. */
class PunishCommandsTest extends PunishHostCase {

    @BeforeEach
    void start() throws Exception {
        // Waits up to 10 s for the ready line, so no command is typed while the plugin is still
        // starting.
        startHost();
    }

    @Test
    void warnShowsCountEscalationAndTellsTarget() throws Exception {
        host.console("join Steve");
        type("pgwarn Steve 욕설", "Steve 님에게 경고를 줬어요 (경고 #1, 누적 1회)");
        // The escalation notice already comes with the first warning, and the third warning below
        // turns into ban #1, so the three warn lines only pass in this order.
        assertTrue(host.waitFor("[Steve] 경고가 3회가 되면 1일 차단 돼요.", 5000));
        assertTrue(host.received("Steve").contains("사유: 욕설"), host.received("Steve").toString());
        type("경고 Steve 도배", "(경고 #2, 누적 2회)");
        type("경고 Steve 또 욕설", "경고 3회가 쌓여 1일 차단했어요 (#1)");
    }

    @Test
    void unwarnCancelsLatestOrNamedWarningAndHistoryShowsIt() throws Exception {
        host.console("join Steve");
        type("pgwarn Steve 욕설", "(경고 #1, 누적 1회)");
        // A number that was never issued is refused without touching warning #1, which the next
        // line then cancels as the latest one.
        type("pgunwarn Steve #9", "Steve 님에게 경고 #9 가 없어요");
        type("경고취소 Steve", "Steve 님의 경고 #1 를 취소했어요 (누적 0회)");
        assertTrue(host.waitFor("[Steve] [경고] 경고 #1 가 취소됐어요. (누적 0회)", 5000));
    }

    @Test
    void historyListsWarningsAndBanState() throws Exception {
        type("pgwarn Alex 욕설", "(경고 #1, 누적 1회)");
        type("pgban Alex 핵", "Alex 님을 영구 차단했어요 (#1)");
        type("pgwarns Alex", "── Alex 님의 처벌 기록 ──");
        // The history lines follow the header, so each is awaited on its own instead of through
        // type().
        assertTrue(host.waitFor("차단: 영구 차단 (#1)", 5000));
        assertTrue(host.waitFor("경고: 1회 (만료 · 취소 포함 1회)", 5000));
        assertTrue(host.waitFor("#1 욕설 · 콘솔 · ", 5000));
    }

    @Test
    void tempbanKicksOnlineTargetAndSavesCache() throws Exception {
        host.console("join Steve 1.2.3.4");
        // 3x is not a duration, so nothing is banned and the next line's ban is still #1.
        type("pgtempban Steve 3x 도배", "기간을 알아보지 못했어요");
        type("임시차단 Steve 7일 도배", "Steve 님을 1주 동안 차단했어요 (#1, ");
        assertTrue(host.waitFor("[Steve kick] 임시 차단된 계정이에요", 5000));
        assertTrue(host.waitFor("남음)", 5000));
        Path cache = dir.resolve("plugins/PickGuardPunish/cache.json");
        // cache.json appears only after the ban is stored, so this polls up to 100 × 50 ms = 5 s
        // before reading it.
        for (int i = 0; i < 100 && !Files.exists(cache); i++) Thread.sleep(50);
        assertTrue(Files.readString(cache).contains("\"kind\":\"tempban\""));
    }

    @Test
    void banOfflinePlayerThenAlreadyBanned() throws Exception {
        type("pgban Alex 핵 사용", "Alex 님을 영구 차단했어요 (#1)");
        type("영구차단 Alex 핵", "Alex 님은 이미 영구 차단돼 있어요 (#1)");
        type("pgban .BedrockGuy 핵", "BedrockGuy 님은 이 서버에 들어온 적이 없어서 찾을 수 없어요");
    }

    @Test
    void sharedIpBanAsksConfirmThenIpOnlyUnbanExemptsOther() throws Exception {
        host.console("join Steve 1.2.3.4");
        host.console("join Bob 1.2.3.4");
        host.console("op Admin");
        host.console("join Admin");
        Thread.sleep(500); // the join sightings are recorded off-thread
        type("pgban Steve 핵", "같은 IP 로 접속한 계정 1개도 같이 막혀요: Bob");
        // code(null) takes the newest printed confirm code; confirming carries out the ban and
        // also kicks Bob, who shares the address.
        type("pgok " + code(null), "Steve 님을 영구 차단했어요 (#1)");
        assertTrue(host.waitFor("[Bob kick] 지금은 이 연결로 들어올 수 없어요", 5000));
        host.console("cmd Admin 차단해제 Bob");
        assertTrue(host.waitFor("Bob 님은 차단되지 않았어요. 다만 같은 IP 로 접속한 다른 계정의 차단(#1)", 5000));
        // The follow-up for an op player is printed on Admin's own lines, so the code is pulled
        // from that line with the same four-character pattern as CODE.
        assertTrue(host.waitFor("[Admin] 이 계정만 그 차단에서 빼려면 60초 안에 /처벌확인 ", 5000));
        String second = host.output().stream().filter(l -> l.contains("/처벌확인 ")).findFirst().orElseThrow();
        host.console("cmd Admin 처벌확인 " + second.replaceAll(".*/처벌확인 ([A-Z2-9]{4}).*", "$1"));
        assertTrue(host.waitFor("Bob 님을 차단 #1 의 같은 IP 막기에서 뺐어요", 5000), String.join("\n", host.output()));
        type("pgunban Steve 오해", "Steve 님의 차단을 풀었어요 (#1)");
    }

    @Test
    void opTargetNeedsConfirmCodeAndOnlyOpsWithinRateLimitMayUseIt() throws Exception {
        // A 1 s confirm lifetime makes sure the 10 s sleep below lets the second code expire.
        dashboard.command("set punish {\"confirmTtlSec\":1}");
        host.console("op Steve");
        host.console("join Steve");
        host.console("join Bob");
        type("pgban Steve 테스트", "Steve 님은 이 서버의 OP 예요.");
        String first = code(null);
        type("pgok ZZZZ", "확인할 처벌이 없거나 코드가 달라요");
        // Confirming the OP ban does not ban yet; it raises a second warning with a new code,
        // which code(first) waits for.
        type("pgok " + first, "잠깐만요! 이 차단은 다른 계정에도 영향을 줘요.");
        String second = code(first);
        // A second confirm right away is refused by the rate limit, so the second code is still
        // pending when it expires.
        type("pgok " + second, "너무 빨리 쓰고 있어요.");
        host.console("cmd Bob pgban Steve 테스트");
        assertTrue(host.waitFor("[Bob] 이 명령은 OP 만 쓸 수 있어요.", 5000));
        Thread.sleep(10_000);
        type("처벌확인 " + second, "확인 시간이 지났어요.");
        // No kick line anywhere shows that none of the confirm steps carried out the ban.
        assertFalse(host.output().stream().anyMatch(l -> l.contains("[Steve kick]")));
    }

    @Test
    void adminStatusSyncReload() throws Exception {
        type("pgpunish status", "── PickGuardPunish 1.0.0 ──");
        assertTrue(host.waitFor("상태: 준비됨", 5000));
        assertTrue(host.waitFor("이 서버 이름: 마크 서버", 5000));
        type("pgpunish sync", "픽가드에 지금 상태와 차단 목록을 다시 물어볼게요.");
        // The config is rewritten while the host runs, so the new server name can only come from
        // reload.
        Files.writeString(dir.resolve("plugins/PickGuardPunish/config.yml"), "server-name: \"테스트 서버\"\n");
        type("처벌플러그인 reload", "config.yml 을 다시 읽었어요.");
        type("pgpunish status", "이 서버 이름: 테스트 서버");
        // An unknown subcommand prints the usage line instead of doing anything.
        type("pgpunish restart", "사용법: /pgpunish <status | sync | reload>");
    }

    @Test
    void tabCompletesNamesDurationsCodesAndAdminWords() throws Exception {
        host.console("op Steve");
        host.console("join Steve");
        type("tab console pgtempban St", "[CONSOLE tab] Steve");
        // The English alias gives English duration labels and the Korean alias gives Korean ones,
        // chosen from the alias typed.
        type("tab console pgtempban Steve 1", "[CONSOLE tab] 1h, 12h, 1d");
        type("tab console 임시차단 Steve 1", "[CONSOLE tab] 1시간, 12시간, 1일");
        type("tab console pgpunish s", "[CONSOLE tab] status, sync");
        type("pgban Steve 테스트", "Steve 님은 이 서버의 OP 예요.");
        // Once the OP-target prompt is pending, its code is the only completion for the confirm
        // command.
        type("tab console pgok ", "[CONSOLE tab] " + code(null));
    }
}
