/*
 * Drives the bridge both ways through the test host: player actions on the host must show up as
 * event lines, and inbox commands must turn into broadcasts, bans, kicks and console commands.
 * Both tests apply BRIDGE and then pair before acting.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The Discord bridge out (POST /events) and in (POST /inbox). */
class BridgeJobsTest extends HostTest {

    /**
     * Join is false and death and advancement are true; chat and quit aren't listed, and the first
     * test still expects both to arrive.
     */
    static final String BRIDGE = "set link {\"settings\":{\"unlinkedMode\":\"off\",\"bridge\":{\"enabled\":true,"
            + "\"events\":{\"join\":false,\"death\":true,\"advancement\":true}}}}";

    boolean dashboardGot(String text) throws InterruptedException {
        return waitUntil(() -> d.output().stream().anyMatch(l -> l.contains(text)), 5000);
    }

    @Test
    void bridgeSendsEachEnabledKindInBatches() throws Exception {
        start("");
        d.command(BRIDGE);
        pair();
        host.console("join Steve");
        host.console("chat Steve 안녕하세요");
        host.console("die Steve");
        host.console("advance Steve story/mine_stone 석기 시대");
        host.console("quit Steve");
        assertTrue(dashboardGot("event quit Steve"));
        assertTrue(dashboardGot("event chat Steve: 안녕하세요"));
        assertTrue(dashboardGot("event death Steve: Steve died"));
        assertTrue(dashboardGot("event advancement Steve: 석기 시대"));
        // Join must never be sent, since its toggle is false.
        assertFalse(d.output().stream().anyMatch(l -> l.startsWith("event join")));
        // The first event in the posted batch must be chat, so the earlier join never entered it.
        assertTrue(d.events.stream().anyMatch(e -> e.startsWith("POST /events {\"events\":[{\"type\":\"chat\"")));
    }

    @Test
    void inboxBroadcastsBansPardonsKicksAndRunsAllowedCommands() throws Exception {
        start("");
        d.command(BRIDGE);
        pair();
        host.console("join Steve");
        host.console("join Alex");
        d.command("inbox chat 민수 다들 안녕");
        assertTrue(host.waitFor("[Alex] [디스코드] 민수: 다들 안녕", 5000));
        d.command("inbox ban Steve 욕설");
        assertTrue(host.waitFor("[broadcast] Steve left the game", 5000));
        assertTrue(printed("[Steve kick] 서버에서 차단됐어요"));
        host.console("join Steve");
        // The ban outlasts the kick: rejoining is refused until the unban.
        assertTrue(printed("[login refused] Steve: You are banned from this server!"));
        d.command("inbox unban Steve");
        assertTrue(host.waitFor("Steve 님의 차단을 풀었어요", 5000));
        host.console("join Steve");
        // Exactly two join broadcasts: the first join and the one after the unban; the refused
        // attempt adds none.
        assertEquals(2, host.output().stream().filter(l -> l.equals("[broadcast] Steve joined the game")).count());
        d.command("inbox kick Alex 도배");
        assertTrue(host.waitFor("[Alex kick] 서버에서 내보내졌어요", 5000));

        d.command("inbox cmd pickguard status");
        assertTrue(host.waitFor("allow-remote-commands: true", 5000));
        // Without allow-remote-commands the inbox command prints the setting name and doesn't run
        // status.
        assertFalse(printed("[console] 연결됨 — 디스코드 서버"));
        // Appends the option to the config and reloads; the retry also has a leading slash and now
        // runs.
        Files.writeString(config(), Files.readString(config()) + "allow-remote-commands: true\n");
        host.console("pickguard reload");
        d.command("inbox cmd /pickguard status");
        assertTrue(host.waitFor("[console] 연결됨 — 디스코드 서버", 5000));
    }
}
