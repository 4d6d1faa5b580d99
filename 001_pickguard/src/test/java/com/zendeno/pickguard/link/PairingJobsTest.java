/*
 * Runs the admin commands end to end against the test dashboard: pairing, status, unlink, reload
 * and help. It also covers settings and notices delivered by heartbeat, and the link service other
 * plugins read. Each test begins with start, and most pair through HostTest.pair. The effects are
 * checked in three places: host output, the config.yml and cache.json files on disk, and the
 * dashboard's token and event records.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Pairing, status, unlink, reload, help, heartbeat, the link service. */
class PairingJobsTest extends HostTest {

    @Test
    void linkPairsSavesTokenAndStartsHeartbeat() throws Exception {
        start("");
        // A code the dashboard never issued is rejected before the real pairing.
        host.console("pickguard link PG-AAAA-BBBB");
        assertTrue(host.waitFor("연결 코드가 맞지 않거나 이미 쓰였어요", 5000));
        pair();
        assertTrue(printed("디스코드 서버 '테스트 길드' 와 연결했어요"));
        // The dashboard holds exactly one token after pairing, and the same value must be saved,
        // quoted, in config.yml.
        String token = d.tokens.iterator().next();
        assertTrue(Files.readString(config()).contains("token: \"" + token + "\""));
        // Pairing sends exactly one heartbeat.
        assertEquals(1, count("POST /heartbeat"));
    }

    @Test
    void statusShowsPairingHeartbeatSettingsModeApiAndToken() throws Exception {
        start("");
        d.command("set link {\"settings\":{\"unlinkedMode\":\"freeze\",\"requireLink\":true}}");
        pair();
        host.console("pickguard status");
        // Freeze mode and requireLink from the link reply appear in the status lines, along with
        // the API base and the saved token.
        for (String line : new String[] {"연결됨 — 디스코드 서버: 테스트 길드", "마지막 통신: ", "인증: 켜짐 · 인증 필수: 켜짐",
                "미인증 처리: 인증 대기 · 대기 중: 0명", "API: " + d.base() + " · 토큰: 저장됨"}) {
            assertTrue(printed(line), line);
        }
    }

    @Test
    void unlinkClearsTokenAndCache() throws Exception {
        start("");
        d.command("set link {\"settings\":{\"unlinkedMode\":\"off\"}}");
        pair();
        // Pairing writes cache.json. Unlink removes it, blanks the token in config.yml and revokes
        // the token on the dashboard.
        assertTrue(Files.exists(dir.resolve("plugins/PickGuardLink/cache.json")));
        host.console("pickguard unlink");
        assertTrue(host.waitFor("[console] [픽가드] 픽가드 연결을 끊었어요", 5000));
        assertTrue(Files.readString(config()).contains("token: \"\""));
        assertFalse(Files.exists(dir.resolve("plugins/PickGuardLink/cache.json")));
        assertTrue(d.tokens.isEmpty());
    }

    @Test
    void reloadRereadsConfigAndRestartsLink() throws Exception {
        start("");
        pair();
        // The appended reload-ok overrides the reply text, proving config.yml is reread. The
        // second heartbeat shows the link restarted.
        Files.writeString(config(), Files.readString(config()) + "messages:\n  reload-ok: \"새 설정을 읽었어요\"\n");
        host.console("pickguard reload");
        assertTrue(printed("[console] 새 설정을 읽었어요"));
        assertTrue(waitUntil(() -> count("POST /heartbeat") == 2, 5000));
    }

    @Test
    void otherWordShowsHelp() throws Exception {
        start("");
        host.console("pickguard 뭐지");
        assertTrue(printed("pickguard link <코드> | status | unlink | reload"));
    }

    @Test
    void heartbeatAppliesSettingsAndNotices() throws Exception {
        start("");
        // Steve is online before pairing, so the notice queued for him is delivered on the first
        // heartbeat. The guild name from the same reply lands in cache.json.
        host.console("join Steve");
        d.command("set link {\"settings\":{\"guildName\":\"새 길드\",\"unlinkedMode\":\"off\"}}");
        d.command("notice Steve 오늘 밤 점검이 있어요");
        pair();
        assertTrue(host.waitFor("[Steve] [픽가드] 오늘 밤 점검이 있어요", 3000));
        assertTrue(Files.readString(dir.resolve("plugins/PickGuardLink/cache.json")).contains("새 길드"));
    }

    @Test
    void linkServiceGivesBaseAndTokenAndFiresOnPairAndUnpair() throws Exception {
        start("");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PickGuardLink");
        // The service interface is loaded through the plugin's own class loader and called by
        // reflection, since that loader owns the registered type.
        Class<?> type = Class.forName("com.zendeno.pickguard.api.PickGuardLinkApi", true,
                plugin.getClass().getClassLoader());
        Object api = Bukkit.getServicesManager().getRegistration(type).getProvider();
        AtomicInteger fired = new AtomicInteger();
        // The listener is added before pairing, so the pair itself must fire it.
        type.getMethod("addTokenListener", Runnable.class).invoke(api, (Runnable) fired::incrementAndGet);
        Method token = type.getMethod("token");
        pair();
        assertTrue(waitUntil(() -> fired.get() >= 1, 3000));
        assertEquals(d.base(), type.getMethod("apiBase").invoke(api));
        assertEquals(d.tokens.iterator().next(), token.invoke(api));
        int before = fired.get();
        host.console("pickguard unlink");
        // Unlink fires the listener again and leaves token() returning an empty string.
        assertTrue(waitUntil(() -> fired.get() > before, 3000));
        assertEquals("", token.invoke(api));
    }
}
