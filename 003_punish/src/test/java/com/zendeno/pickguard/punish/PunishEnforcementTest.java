/*
 * Checks what the plugin does without commands: it refuses logins from cached or live ban data,
 * applies bans, unbans and announcements from sync, and reacts to heartbeat states and token
 * changes. It also reports sightings and blocked logins as events. Tests that need dashboard
 * settings in place from the start set them with set punish JSON before calling startHost. The
 * remaining steps drive Host's console and wait on its output or on the dashboard's recorded
 * requests. Several tests restart the host over the same temp directory to check what survives in
 * the plugin's data files.
 */
package com.zendeno.pickguard.punish;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.server.Host;

/** Login check, ban sync, heartbeat states, sightings, events and token changes. */
class PunishEnforcementTest extends PunishHostCase {

    /**
     * Files in the plugin's data folder under this test's temp server directory.
     */
    Path data(String file) {
        return dir.resolve("plugins/PickGuardPunish/" + file);
    }

    @Test
    void loginRefusesBannedAccountAndSameIpButNotOpsAndReportsBlocked() throws Exception {
        dashboard.command("set punish {\"settings\":{\"needsOnlineCheck\":true}}");
        startHost();
        host.console("join Steve 1.2.3.4");
        host.console("quit Steve");
        // Steve has already quit, so the ban only reaches the plugin through sync; the 1 IP reply
        // shows the address seen at his join was attached to the ban.
        assertTrue(dashboard.command("ban Steve 핵").contains("1 IP"));
        // Gives sync time to deliver the ban before any login is tried.
        Thread.sleep(1000);
        // A new address is still refused by account, while Alt on Steve's old address is refused
        // by the IP match.
        type("join Steve 5.6.7.8", "[login refused] Steve: 영구 차단된 계정이에요");
        type("join Alt 1.2.3.4", "[login refused] Alt: 지금은 이 연결로 들어올 수 없어요");
        assertTrue(host.waitFor("차단된 계정 Alt 의 접속을 막았어요 (#1, 같은 IP)", 5000));
        host.console("op Mod");
        // An op on the banned address gets in, because IP matches skip ops.
        type("join Mod 1.2.3.4", "Mod joined the game");
        type("pgtempban Bob 1d 도배", "Bob 님을 1일 동안 차단했어요");
        type("join Bob", "[login refused] Bob: 임시 차단된 계정이에요");
        assertTrue(host.waitFor("에 풀려요 (1일 남음)", 5000));
        // The blocked report reaches the dashboard later than the refusal, so this waits up to 12
        // s for one request holding all three fragments.
        awaitRequest(12_000, "POST /punish/events", "\"type\":\"blocked\"", "\"name\":\"Alt\"", "\"match\":\"ip\"");
    }

    @Test
    void onlineCheckRefusesOnCacheMissAndFailsOpen() throws Exception {
        // With sync refused by 403 the cache stays empty, so refusing Steve below can only come
        // from the online check.
        dashboard.command("set punish {\"fail\":{\"sync\":403},\"settings\":{\"needsOnlineCheck\":true}}");
        startHost();
        assertTrue(host.waitFor("동기화 권한 거부 (HTTP 403)", 5000));
        dashboard.command("ban Steve 핵");
        type("join Steve", "[login refused] Steve: 영구 차단된 계정이에요");
        // Once the check endpoint answers 503 the same login is let in: a failing online check
        // allows the player.
        dashboard.command("set punish {\"fail\":{\"check\":503}}");
        type("join Steve", "Steve joined the game");
    }

    @Test
    void joinRecordsSightingsAndSendsSeenEvents() throws Exception {
        dashboard.command("set punish {\"settings\":{\"wantSeen\":true}}");
        startHost();
        host.console("join Steve 1.2.3.4");
        // The event must carry a pk key, the form in which the address is sent.
        awaitRequest(12_000, "POST /punish/events", "\"type\":\"seen\"", "\"name\":\"Steve\"", "\"pk\":\"");
        host.stop();
        // Nulling host keeps stopAll from stopping it a second time.
        host = null;
        String seen = Files.readString(data("seen.json"));
        // Steve's offline-mode uuid, with the HMAC key of his address (never the address itself).
        assertTrue(seen.contains("5627dd98-e6be-3c21-b8a8-e92344183641") && seen.contains("\"pk\":")
                && !seen.contains("1.2.3.4"), seen);
    }

    @Test
    void syncBringsBansRemovalsAndAnnouncementsAndCacheSurvivesRestart() throws Exception {
        startHost();
        host.console("join Steve");
        host.console("join Bob");
        dashboard.command("ban Alex 욕설");
        dashboard.command("ban Steve 핵");
        // The synced ban kicks Steve while he is online.
        assertTrue(host.waitFor("[Steve kick] 영구 차단된 계정이에요", 5000));
        dashboard.command("announce 오늘 밤 점검이 있어요");
        dashboard.command("unban Alex");
        assertTrue(host.waitFor("[Bob] 오늘 밤 점검이 있어요", 5000));
        type("join Alex", "Alex joined the game");
        // Two lines (the log line and Bob's) show that later syncs did not repeat the
        // announcement.
        assertEquals(2, count("오늘 밤 점검이 있어요"), "announced once: the log line and Bob's");
        // Counts sync requests so the loop below can tell when the restarted plugin has started
        // its own sync.
        java.util.function.LongSupplier syncs = () -> dashboard.events.stream().filter(e -> e.startsWith("POST /punish/sync")).count();
        long before = syncs.getAsLong();
        // Restarting over the same directory must load the one ban still active, Alex's having
        // been lifted, from the saved cache.
        startHost("저장된 차단 목록 1개를 불러왔어요");
        // The restarted plug-in's first sync is waiting.
        for (int i = 0; i < 200 && syncs.getAsLong() <= before; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        dashboard.command("announce 내일은 쉬어요");
        assertTrue(host.waitFor("내일은 쉬어요", 5000));
        // The restarted host's output has none of the old announcement, so it was not shown again
        // after the restart.
        assertEquals(0, count("오늘 밤 점검이 있어요"), "no old announcement after a restart");
    }

    @Test
    void heartbeatStatesPauseCommandsButKeepBans() throws Exception {
        startHost();
        dashboard.command("ban Alex 핵");
        // Alex's ban, made before the state changes, is checked again below to show bans keep
        // working while commands are paused.
        dashboard.command("set punish {\"botAbsent\":true,\"inviteUrl\":\"https://discord.com/oauth2/authorize?client_id=1\"}");
        type("pgpunish sync", "봇 다시 초대하기: https://discord.com/oauth2/authorize?client_id=1");
        type("pgwarn Bob 욕설", "디스코드 서버에 픽가드 봇이 없어서 지금은 쓸 수 없어요.");
        type("pgpunish status", "상태: 봇 없음 — 모두 멈춤");
        dashboard.command("set punish {\"botAbsent\":false,\"state\":\"disabled\"}");
        type("pgpunish sync", "디스코드 서버에 픽가드 봇이 다시 들어왔어요");
        type("pgwarn Bob 욕설", "마인크래프트 경고 및 차단 시스템이 꺼져 있어요.");
        dashboard.command("set punish {\"state\":\"not_connected\"}");
        type("pgpunish sync", "마크 서버 연결 확인이 아직 안 끝났어요 — 명령과 차단 확인(접속 막기)을 쉬어요.");
        dashboard.command("set punish {\"state\":\"ok\",\"update\":{\"required\":true}}");
        type("pgpunish sync", "너무 옛날 버전이라 명령을 받지 않아요");
        type("pgwarn Bob 욕설", "이 플러그인은 너무 옛날 버전이에요.");
        // Even in the outdated state the cached ban still refuses Alex.
        type("join Alex", "[login refused] Alex: 영구 차단된 계정이에요");
        dashboard.command("set punish {\"fail\":{\"heartbeat\":503}}");
        // A failing heartbeat keeps enforcement on the saved list, whose size (1) appears in the
        // reply.
        type("pgpunish sync", "픽가드 서버에 연결할 수 없어요 — 저장된 차단 목록(1개)으로 계속 막아요");
        type("pgwarn Bob 욕설", "급하면 /kick 으로 먼저 내보내 주세요.");
    }

    @Test
    void secondUnauthorizedHeartbeatRevokesAndWipesCache() throws Exception {
        startHost();
        dashboard.command("ban Alex 핵");
        // Polls up to 5 s so the cache file exists before the token is withdrawn.
        for (int i = 0; i < 100 && !Files.exists(data("cache.json")); i++) Thread.sleep(50);
        // The dashboard no longer accepts the token, so the sync below reports it and deletes
        // cache.json, and Alex then gets in.
        dashboard.command("untoken " + TOKEN);
        type("pgpunish sync", "픽가드가 이 서버의 연결 토큰을 받지 않아요");
        assertFalse(Files.exists(data("cache.json")));
        type("pgpunish status", "상태: 연결 끊김");
        type("join Alex", "Alex joined the game");
    }

    @Test
    void newTokenWipesOldCacheAndRelinkReloadsIt() throws Exception {
        startHost();
        dashboard.command("ban Alex 핵");
        for (int i = 0; i < 100 && !Files.exists(data("cache.json")); i++) Thread.sleep(50);
        // An empty token leaves the plugin unlinked, so Alex's ban is not enforced until the token
        // returns.
        linkToken("");
        type("pgpunish reload", "PickGuardLink 의 연결 토큰을 찾지 못했어요");
        type("join Alex", "Alex joined the game");
        host.console("quit Alex");
        // Sync is refused before relinking, so refusing Alex after the reload must come from the
        // cache saved for this token.
        dashboard.command("set punish {\"fail\":{\"sync\":403}}");
        linkToken(TOKEN);
        type("pgpunish reload", "픽가드 토큰이 바뀌었어요: CONFIG");
        type("join Alex", "[login refused] Alex: 영구 차단된 계정이에요");
        // Switching to a different token must not reuse the old token's cache; sync is allowed
        // again with fail 0.
        dashboard.command("token other_punish_token_0123456789");
        dashboard.command("set punish {\"fail\":{\"sync\":0}}");
        linkToken("other_punish_token_0123456789");
        host.console("pgpunish reload");
        assertTrue(host.waitFor("픽가드 경고 · 차단이 준비됐어요", 5000));
        // Passes when cache.json is gone or no longer mentions Alex.
        assertFalse(Files.exists(data("cache.json")) && Files.readString(data("cache.json")).contains("Alex"));
        type("join Alex", "Alex joined the game");
    }

    @Test
    void housekeepingWhitelistsTunnelKeysAndIgnoresExpiredTempbans() throws Exception {
        startHost();
        // Five accounts seen on one address; the restart below reports that address as a tunnel
        // address.
        for (String name : new String[] {"Acc1", "Acc2", "Acc3", "Acc4", "Acc5"}) host.console("join " + name + " 1.2.3.4");
        Thread.sleep(500);
        startHost("이 서버는 터널 · 프록시 주소로 접속을 받는 것 같아요");
        type("pgpunish status", "IP 막기: 터널 주소라 IP 는 막지 않아요 (1개)");
        // The confirm prompt still lists the other four accounts, yet Acc2 joins afterward because
        // the tunnel address is never IP-blocked.
        type("pgtempban Acc1 1d 도배", "같은 IP 로 접속한 계정 4개도 같이 막혀요");
        type("pgok " + code(null), "Acc1 님을 1일 동안 차단했어요");
        type("join Acc2 1.2.3.4", "Acc2 joined the game");
        // Moves the dashboard's clock ahead by 2 × 86 400 000 ms (48 h), past the end of the 1-day
        // tempban.
        dashboard.command("set punish {\"now\":" + (System.currentTimeMillis() + 2 * 86_400_000L) + "}");
        type("pgpunish sync", "다시 물어볼게요");
        Thread.sleep(1000);
        // The tempban has ended, so Acc1 gets in even while cache.json may still hold it.
        type("join Acc1 1.2.3.4", "Acc1 joined the game");
        assertTrue(awaitFile(data("cache.json"), true, 10), "the tempban was saved");
        // 80 s leaves room past the 60 s housekeeping interval named in the message.
        assertTrue(awaitFile(data("cache.json"), false, 80), "the 60 s housekeeping dropped the expired tempban");
    }

    /** Waits until cache.json does (or no longer does) hold a tempban. */
    static boolean awaitFile(Path cache, boolean tempban, int seconds) throws Exception {
        // seconds × 4 rounds of 250 ms; for example 10 gives 40 checks.
        for (int i = 0; i < seconds * 4; i++) {
            if (Files.exists(cache) && Files.readString(cache).contains("tempban") == tempban) return true;
            Thread.sleep(250);
        }
        return false;
    }

    @Test
    void pickGuardLinkServiceIsUsedAndPickedUpWhenEnabledAgain() throws Exception {
        // The link plugin's classes are loaded next to this plugin's, so the token comes from its
        // service rather than from the config file.
        host = Host.start(dir, Path.of("target/classes"), Path.of("../001_pickguard/target/classes"));
        assertTrue(host.waitFor("픽가드 토큰: SERVICE (PickGuardLink ", 10_000), String.join("\n", host.output()));
        assertTrue(host.waitFor("픽가드 경고 · 차단이 준비됐어요", 10_000), String.join("\n", host.output()));
        type("pgpunish status", "연결: 서비스 (PickGuardLink ");
        // Disabling the link plugin falls back to its config.yml token, and enabling it again
        // switches back to the service.
        type("plugin disable PickGuardLink", "픽가드 토큰이 바뀌었어요: CONFIG (plugins/PickGuardLink/config.yml)");
        type("plugin enable PickGuardLink", "픽가드 토큰이 바뀌었어요: SERVICE (PickGuardLink ");
    }
}
