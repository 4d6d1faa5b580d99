/*
 * End-to-end tests that start a Dashboard and a Host loaded from target/classes, point the link
 * config at the Dashboard, and drive the chat plugin with console lines sent to the Host. Each
 * test then waits on output lines, checks what a player received, or polls a data file under
 * plugins/PickGuardChat. The Dashboard and Host fields are set by start and startHost and stopped
 * after every test. Each test also gets its own TempDir, so no files or state carry over between
 * tests.
 */
package com.zendeno.pickguard.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** One test per job of PickGuardChat, through the server and dashboard stand-ins. */
class ChatJobsTest {

    static final String TOKEN = "chat-test-token-0123456789";
    /**
     * Heartbeat reply that enables chat with empty settings, so config.yml values apply, and asks
     * for the next heartbeat in 5000 ms.
     */
    static final String READY = "{\"enabled\":true,\"state\":\"ready\",\"settings\":{},\"nextInMs\":5000}";

    @TempDir
    Path dir;
    Dashboard d;
    Host host;

    @AfterEach
    void stop() {
        // Either field may still be null when a test failed before starting it.
        if (host != null) host.stop();
        if (d != null) d.stop();
    }

    /** Dashboard with the token and `set chat JSON`, link config pointing at it, host started. */
    Host start(String chat) throws Exception {
        d = Dashboard.start(0);
        d.command("token " + TOKEN);
        // With null, no chat setting is sent to the Dashboard before the host starts.
        if (chat != null) d.command("set chat " + chat);
        return startHost(d.base());
    }

    Host startHost(String apiBase) throws Exception {
        // The link config is written before Host.start, so it is already in place when the server
        // comes up.
        Path link = dir.resolve("plugins/PickGuardLink/config.yml");
        Files.createDirectories(link.getParent());
        Files.writeString(link, "api-base: " + apiBase + "\ntoken: " + TOKEN + "\n");
        host = Host.start(dir, Path.of("target/classes"));
        return host;
    }

    Host startReady() throws Exception {
        start(READY);
        // Every startReady test waits here up to 5000 ms for the enable log line before sending
        // player commands.
        assertTrue(host.waitFor("채팅 채널을 켰어요", 5000));
        return host;
    }

    void steveAndFarBob() {
        host.console("join Steve");
        host.console("join Bob");
        host.console("move Bob 1000 64 0");
    }

    /**
     * Matches a substring over every line the player has received so far, without waiting, so
     * assertFalse(got(...)) is only meaningful after a waitFor on a related line.
     */
    boolean got(String player, String text) {
        return host.received(player).stream().anyMatch(l -> l.contains(text));
    }

    /** The data file's text once it holds the fragment (it is written just after the log line). */
    boolean saved(String file, String fragment) throws Exception {
        Path path = dir.resolve("plugins/PickGuardChat/" + file);
        // Makes up to 40 tries 100 ms apart, about 4 s; the sleep in the update clause runs after
        // each miss.
        for (int i = 0; i < 40; i++, Thread.sleep(100)) {
            if (Files.exists(path) && Files.readString(path).contains(fragment)) return true;
        }
        return false;
    }

    @Test
    void job1_gateFollowsHeartbeatAnd401ClearsPairing() throws Exception {
        startReady();
        assertTrue(saved("gate.yml", "ready: true"));
        // The first request the Dashboard recorded must carry the plugin version in its info
        // block.
        assertTrue(d.events.get(0).contains("\"pluginVersion\":\"1.0.0\""));
        // After the tokens are cleared, the next heartbeat is refused; the 9000 ms wait leaves
        // room past the 5000 ms interval READY asked for.
        d.tokens.clear();
        assertTrue(host.waitFor("채팅 플러그인이 멈췄어요: 연결 토큰이 취소됐어요", 9000));
        assertTrue(saved("gate.yml", "ready: false"));
        // The token is restored, but the plugin has already stopped, so heard fixes the request
        // count to show no heartbeat follows.
        d.command("token " + TOKEN);
        int heard = d.events.size();
        host.console("join Steve");
        host.console("chat Steve hi");
        assertTrue(host.waitFor("<Steve> hi", 2000));   // vanilla chat again
        host.console("채팅");
        assertTrue(host.waitFor("상태: 멈춤 — 연결 토큰이 취소됐어요", 2000));
        // Repeats the status command up to 20 times, 500 ms apart, until the status reports that
        // no link is configured.
        for (int i = 0; i < 20 && !host.output().toString().contains("PickGuardLink 연결이 없어요"); i++) {
            Thread.sleep(500);
            host.console("채팅");                // the next check finds the pairing cleared
        }
        assertTrue(host.waitFor("상태: 멈춤 — PickGuardLink 연결이 없어요", 1000));
        // Compared only after all the retries, so a single heartbeat sent during that time fails
        // the test.
        assertEquals(heard, d.events.size());   // and sent nothing
    }

    @Test
    void job2_lastGateRestoredAtStart() throws Exception {
        Path gate = dir.resolve("plugins/PickGuardChat/gate.yml");
        Files.createDirectories(gate.getParent());
        // A fresh timestamp and stored settings JSON whose global prefix is '?' instead of
        // config.yml's '!'.
        Files.writeString(gate, "ready: true\nat: " + System.currentTimeMillis()
                + "\nsettings: '{\"prefixGlobal\":\"?\"}'\n");
        int closed;
        // Binding port 0 and closing the socket yields a port that has just been released, so the
        // heartbeat has nowhere to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        startHost("http://127.0.0.1:" + closed + "/api/mc/v1");   // dashboard unreachable: state kept
        host.console("join Steve");
        host.console("join Alex");
        // '?hello' arriving as global chat shows both the ready gate and the saved prefix were
        // restored from gate.yml.
        host.console("chat Steve ?hello");
        assertTrue(host.waitFor("[Alex] [전체] Steve: hello", 3000));
    }

    @Test
    void job3_chatRouting() throws Exception {
        startReady();
        host.console("join Steve");
        host.console("join Alex");
        host.console("join Bob");
        host.console("move Bob 1000 64 0");
        host.console("chat Steve &chi");
        assertTrue(host.waitFor("[Alex] [지역] Steve: hi", 3000));
        assertTrue(host.waitFor("[console] [지역] Steve: hi", 3000));
        // The far player stands 1000 blocks away, outside the local radius; this runs after the
        // waits above, so the line would already have arrived.
        assertFalse(got("Bob", "Steve: hi"));
        host.console("chat Bob lonely");
        assertTrue(host.waitFor("[Bob] (반경 100칸 안에 아무도 없어요. 전체에 말하려면 앞에 ! 를 붙여요)", 3000));
        host.console("chat Steve !to all");
        assertTrue(host.waitFor("[Bob] [전체] Steve: to all", 3000));
        // A second global message within the 5 s cooldown gets the wait notice instead of being
        // sent.
        host.console("chat Steve !again");
        assertTrue(host.waitFor("[Steve] [전체] 채팅은 5초 뒤에 다시 보낼 수 있어요.", 3000));
        host.console("op Alex");
        // Two trade messages back to back; only the op, who holds the bypass permission, gets the
        // second through.
        host.console("chat Alex $sell");
        host.console("chat Alex $sell2");
        assertTrue(host.waitFor("[Bob] [거래] Alex: sell2", 3000));   // pgchat.bypass: no cooldown
        // A bare prefix parses to an empty message, which is rejected.
        host.console("chat Steve !");
        assertTrue(host.waitFor("[Steve] 보낼 내용이 없어요.", 3000));
    }

    @Test
    void job4_quitClearsCooldowns() throws Exception {
        startReady();
        host.console("join Steve");
        // Both global messages fall inside the cooldown, so the second arriving proves that
        // quitting cleared it.
        host.console("chat Steve !one");
        host.console("quit Steve");
        host.console("join Steve");
        host.console("chat Steve !two");
        assertTrue(host.waitFor("[Steve] [전체] Steve: two", 3000));
    }

    @Test
    void job5_channelCommandSwitchesDefault() throws Exception {
        startReady();
        steveAndFarBob();
        host.console("cmd Steve 전체");
        assertTrue(host.waitFor("[Steve] 이제 그냥 치면 [전체] 채팅으로 가요.", 3000));
        host.console("chat Steve hello");
        assertTrue(host.waitFor("[Bob] [전체] Steve: hello", 3000));
        // The new default channel is also written to data.yml.
        assertTrue(saved("data.yml", "channel: global"));
    }

    @Test
    void job6_channelCommandSendsOnce() throws Exception {
        startReady();
        steveAndFarBob();
        // A channel command with text sends once; the next plain chat still uses the local
        // default.
        host.console("cmd Steve 거래 다이아 팝니다");
        assertTrue(host.waitFor("[Bob] [거래] Steve: 다이아 팝니다", 3000));
        host.console("chat Steve after");
        assertTrue(host.waitFor("[Steve] [지역] Steve: after", 3000));
    }

    @Test
    void job7_status() throws Exception {
        startReady();
        host.console("채팅");
        assertTrue(host.waitFor("[console] 지역 · 전체 · 거래 채팅 플러그인이에요. 상태: 대시보드 설정", 3000));
        host.console("join Steve");
        host.console("cmd Steve 채팅");
        assertTrue(host.waitFor("[Steve] 내 채널: 지역  (전체 켜짐 · 거래 켜짐)", 3000));
        assertTrue(host.waitFor("[Steve] /지역 · /전체 · /거래 로 채널을 바꾸고, 앞에 !=전체 $=거래 를 붙이면 한 번만 보내요.", 3000));
        // The settings-source line is for ops only: it is absent before op and shown after.
        assertFalse(got("Steve", "설정 출처"));
        host.console("op Steve");
        host.console("cmd Steve 채팅");
        assertTrue(host.waitFor("[Steve] 설정 출처: 대시보드 설정", 3000));
    }

    @Test
    void job8_muteAndUnmuteChannel() throws Exception {
        startReady();
        host.console("join Steve");
        host.console("join Alex");
        host.console("cmd Steve 채팅 끄기 전체");
        assertTrue(host.waitFor("[Steve] [전체] 채팅을 껐어요. 이제 이 채널 글이 안 보여요.", 3000));
        host.console("chat Alex !one");
        host.console("chat Steve !mine");
        assertTrue(host.waitFor("[Steve] [전체] 채팅을 꺼 둔 상태예요. /채팅 켜기 전체 로 켜 주세요.", 3000));
        // The muted player sees neither the other player's global line nor their own send.
        assertFalse(got("Steve", "Alex: one"));
        // Local chat cannot be muted; the request gets the usage line.
        host.console("cmd Steve 채팅 끄기 지역");
        assertTrue(host.waitFor("[Steve] 사용법: /채팅 끄기 <전체|거래>  (지역은 끌 수 없어요)", 3000));
        host.console("cmd Steve 채팅 켜기 전체");
        // The other player is made op so the cooldown from '!one' does not block '!two'.
        host.console("op Alex");
        host.console("chat Alex !two");
        assertTrue(host.waitFor("[Steve] [전체] Alex: two", 3000));
    }

    @Test
    void job9_spyToggle() throws Exception {
        startReady();
        steveAndFarBob();
        host.console("cmd Steve 채팅 감시");
        assertTrue(host.waitFor("[Steve] 권한이 없어요.", 3000));
        // Spying needs a permission that op grants; the far player then sees local chat from
        // outside the radius.
        host.console("op Bob");
        host.console("cmd Bob 채팅 감시");
        assertTrue(host.waitFor("[Bob] 지역 채팅 감시를 켰어요. 반경 밖 대화도 보여요.", 3000));
        host.console("chat Steve secret");
        assertTrue(host.waitFor("[Bob] [감시:지역 world] Steve: secret", 3000));
        host.console("cmd Bob 채팅 감시");
        assertTrue(host.waitFor("[Bob] 지역 채팅 감시를 껐어요.", 3000));
    }

    @Test
    void job10_reloadWhilePaused() throws Exception {
        // With enabled false, the plugin starts paused; only the version banner line is awaited.
        start("{\"enabled\":false}");
        assertTrue(host.waitFor("PickGuardChat 1.0.0", 5000));
        Path config = dir.resolve("plugins/PickGuardChat/config.yml");
        // config.yml is edited while the server runs; the '?' shows up only after the console
        // reload.
        Files.writeString(config, Files.readString(config).replace("global: '!'", "global: '?'"));
        host.console("join Steve");
        host.console("cmd Steve 채팅 리로드");
        // Reload needs a permission the plain player lacks, while the console has it.
        assertTrue(host.waitFor("[Steve] 권한이 없어요.", 3000));
        host.console("cmd Steve 전체");
        assertTrue(host.waitFor("[Steve] 채팅 채널이 지금 멈춰 있어요", 3000));
        host.console("채팅 리로드");
        assertTrue(host.waitFor("[console] 설정을 다시 읽었어요.", 3000));
        host.console("cmd Steve 채팅");
        assertTrue(host.waitFor("앞에 ?=전체 $=거래 를 붙이면", 3000));
    }

    @Test
    void job11_bannerListsPluginsOnce() throws Exception {
        // Clears the property so a value left by an earlier test in this JVM does not affect this
        // run.
        System.clearProperty("pickguard.banner.shown");
        startReady();
        assertTrue(host.waitFor("PG Chat", 3000));
        List<String> out = host.output();
        // The "Running on" line must appear exactly once.
        assertEquals(1, out.stream().filter(l -> l.contains("Running on")).count());
        assertTrue(out.stream().anyMatch(l -> l.contains("PG Chat") && l.contains("v1.0.0") && l.contains("ENABLED")));
    }
}
