/*
 * Drives the plugin inside a test server host, with a test dashboard behind it, through console
 * commands, and checks four login gates: kick mode for unlinked players, the alt-account limit,
 * join recording with a kick reply, and the bot-absent refusal. Each test first calls start and
 * pair from HostTest, then changes the dashboard's link reply with a set link command. The login
 * outcome is then read from the host's output.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Login gating in kick mode, join recording, bot absent. */
class GatingJobsTest extends HostTest {

    @Test
    void kickModeRefusesUnlinkedAndLetsLinkedAndBypassedIn() throws Exception {
        // The extra config lists Vip under bypass-players, so Vip gets in later without any
        // Discord link.
        start("bypass-players:\n  - Vip\n");
        // failOpen is false, so once the dashboard stops, an unlinked player is refused rather
        // than let in.
        d.command("set link {\"settings\":{\"unlinkedMode\":\"kick\",\"failOpen\":false}}");
        host.console("join Steve");
        // Steve has to be online to redeem a code. He quits afterwards, so his later join goes
        // through the login gate as a linked player.
        pair();
        redeem("Steve", "SteveDisc");
        host.console("quit Steve");

        host.console("join Alex");
        assertTrue(host.waitFor("[login refused] Alex: [픽가드] 디스코드 인증이 필요해요 — 디스코드 서버에서", 5000));
        // Opal is made an operator and never linked. The list check below expects operators to
        // pass the gate anyway.
        host.console("op Opal");
        for (String name : new String[] {"Steve", "Vip", "Opal"}) {
            host.console("join " + name);
        }
        host.console("list");
        // Exactly three online means Alex's refusal left him out of the list. Steve got in as
        // linked, Vip by bypass and Opal as an operator.
        assertTrue(printed("[list] 3/") && printed(": Steve, Vip, Opal"));

        // With the dashboard gone and failOpen false, Bob is refused with the unreachable-server
        // message. The wait is longer than in the other checks.
        d.stop();
        host.console("join Bob");
        assertTrue(host.waitFor("[login refused] Bob: [픽가드] 픽가드 서버와 통신이 안 돼요", 8000));
    }

    @Test
    void altLimitRefusesAltWhileFull() throws Exception {
        start("");
        // unlinkedMode is off, so only the alt rule can refuse. A count of 1 lets one account per
        // address in.
        d.command("set link {\"settings\":{\"unlinkedMode\":\"off\",\"altLimit\":{\"mode\":\"count\",\"value\":1}}}");
        pair();
        host.console("join Steve 10.0.0.9");
        assertTrue(waitUntil(() -> count("POST /join") == 1, 3000));
        host.console("join Bob 10.0.0.9");
        assertTrue(host.waitFor("[login refused] Bob: [픽가드] 지금 접속 인원이 많아 부계정은 들어올 수 없어요", 5000));
    }

    @Test
    void joinIsRecordedAndKickReplyKicks() throws Exception {
        start("");
        pair();
        host.console("join Steve 10.0.0.7");
        assertTrue(waitUntil(() -> d.events.stream().anyMatch(e -> e.startsWith("POST /join") && e.contains("\"Steve\"")
                && e.contains("10.0.0.7")), 3000));
        // Bob is not refused at login here. The line expected is a kick, so the block comes from
        // the dashboard's reply to his join.
        d.command("set link {\"botAbsent\":true,\"blockJoins\":true}");
        host.console("join Bob");
        assertTrue(host.waitFor("[Bob kick] [픽가드] 디스코드 서버에 픽가드 봇이 없어서 지금은 들어올 수 없어요", 5000));
    }

    @Test
    void botAbsentShowsInStatusAndRefusesJoinsWithInvite() throws Exception {
        start("");
        d.command("set link {\"botAbsent\":true,\"blockJoins\":true,"
                + "\"inviteUrl\":\"https://discord.com/oauth2/authorize?client_id=42\"}");
        pair();
        host.console("pickguard status");
        assertTrue(printed("[console] 디스코드 서버에 픽가드 봇이 없어요 ("));
        assertTrue(printed("[console] 봇 다시 초대하기: https://discord.com/oauth2/authorize?client_id=42"));
        host.console("join Alex");
        // The refusal carries the invite line from inviteUrl, and the next check shows the
        // bot-absent line was printed too.
        assertTrue(host.waitFor("[login refused] Alex: 봇 다시 초대하기: https://discord.com/oauth2/authorize?client_id=42", 5000));
        assertTrue(printed("[login refused] Alex: [픽가드] 디스코드 서버에 픽가드 봇이 없어서 지금은 접속할 수 없어요"));
    }
}
