/*
 * Runs the player verify command and the Discord invite command through the test host. It checks
 * success, a wrong or reused code, the cooldown, the unpaired case, a malformed code, and help
 * that depends on operator status. It also covers the admin lookup of a player's profile. Players
 * join with console commands, and codes come from the dashboard's verify-code command.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /인증, its help and the malformed code, the lookup, /디스코드. */
class VerifyJobsTest extends HostTest {

    @Test
    void verifyLinksPendsOrFailsWithSoundAndCooldown() throws Exception {
        start("");
        pair();
        host.console("join Steve");
        host.console("join Alex");
        host.console("join Bob");
        redeem("Steve", "SteveDisc");
        // A successful redeem shows the linked Discord name and plays a sound.
        assertTrue(got("Steve", "디스코드 계정: SteveDisc"));
        assertTrue(host.waitFor("[Steve sound]", 3000));

        // A wrong code gets a failure message and a sound but no title.
        host.console("cmd Alex 인증 000000");
        assertTrue(host.waitFor("[Alex] [픽가드] 인증하지 못했어요: 코드가 맞지 않거나 만료됐어요", 5000));
        assertTrue(host.waitFor("[Alex sound]", 3000));
        assertFalse(printed("[Alex title]"));
        // An immediate second attempt hits the cooldown, so only the seconds-left text is checked.
        host.console("cmd Alex 인증 111111");
        assertTrue(got("Alex", "초 뒤에 다시 시도해 주세요"));

        // A fresh code for SteveDisc is redeemed by Bob, and he is told the account already
        // belongs to Steve.
        host.console("cmd Bob 인증 " + d.command("verify-code SteveDisc"));
        assertTrue(host.waitFor("[Bob] [픽가드] 이 디스코드 계정은 이미 Steve 와 연결돼 있어요", 5000));
    }

    @Test
    void verifyWhenNotPairedSaysSo() throws Exception {
        start("");
        host.console("join Steve");
        // The server was never paired, so the command reports that instead of trying the code.
        host.console("cmd Steve 인증 123456");
        assertTrue(got("Steve", "이 서버는 아직 픽가드와 연결되지 않았어요"));
    }

    @Test
    void malformedCodeIsRefusedWithoutFreezing() throws Exception {
        start("");
        host.console("join Steve");
        // The server is never paired, yet the shape check answers with the six-digit rule, a sound
        // and no title.
        host.console("cmd Steve 인증 12ab");
        assertTrue(got("Steve", "코드는 숫자 6자리예요"));
        assertTrue(host.waitFor("[Steve sound]", 3000));
        assertFalse(printed("[Steve title]"));
    }

    @Test
    void helpShowsAdminLineOnlyToAdmins() throws Exception {
        start("");
        host.console("join Steve");
        // A plain player sees the usage line without the admin line. After op, the help subcommand
        // adds it.
        host.console("cmd Steve 인증");
        assertTrue(got("Steve", "디스코드에서 받은 6자리 코드를 /인증 <코드> 로 입력해 주세요"));
        assertFalse(got("Steve", "관리자:"));
        host.console("op Steve");
        host.console("cmd Steve 인증 도움");
        assertTrue(got("Steve", "관리자: /인증 조회 <이름|UUID>"));
    }

    @Test
    void lookupShowsProfile() throws Exception {
        start("");
        pair();
        host.console("join Steve 10.0.0.5");
        redeem("Steve", "SteveDisc");
        // Alex joins from Steve's address, and waiting for both joins to be recorded ensures the
        // lookup sees the shared address.
        host.console("join Alex 10.0.0.5");
        assertTrue(waitUntil(() -> count("POST /join") == 2, 3000));
        host.console("인증 조회 Steve");
        assertTrue(host.waitFor("── Steve 플레이어 정보 ──", 5000));
        // The profile lists the linked name, a join count of 1, the shared address and both
        // accounts seen on it.
        for (String line : new String[] {"디스코드: SteveDisc", "처음 확인: ", "마지막 접속: ", "접속 횟수: 1번",
                "- 10.0.0.5 (", "- Alex (", "- Steve ("}) {
            assertTrue(host.waitFor(line, 3000), line);
        }
        host.console("인증 조회 Nobody");
        assertTrue(host.waitFor("Nobody 플레이어 기록이 없어요", 5000));
    }

    @Test
    void discordSendsInviteLinkOrSaysNone() throws Exception {
        start("");
        // Before pairing, no invite exists. The invite URL only arrives with the paired link
        // reply.
        host.console("디스코드");
        assertTrue(printed("디스코드 초대 링크가 아직 없어요"));
        d.command("set link {\"settings\":{\"discordInvite\":\"https://discord.gg/pickguard\"}}");
        pair();
        host.console("join Steve");
        // A player gets a clickable button, while the console, in the next lines, gets the raw
        // URL.
        host.console("cmd Steve 디스코드");
        assertTrue(got("Steve", "[ 디스코드 입장 ]"));
        host.console("디스코드");
        assertTrue(printed("[console] https://discord.gg/pickguard"));
    }
}
