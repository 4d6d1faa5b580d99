package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** PickGuardLink in the server stand-in, talking to the dashboard stand-in. */
abstract class HostTest {

    @TempDir
    Path dir;
    Dashboard d;
    Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        if (d != null) d.stop();
    }

    Path config() {
        return dir.resolve("plugins/PickGuardLink/config.yml");
    }

    /** Dashboard on a free port, config.yml pointing at it (plus extra lines, {base} = its api base), host started. */
    Host start(String extraConfig) throws Exception {
        d = Dashboard.start(0);
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "api-base: " + d.base() + "\n" + extraConfig.replace("{base}", d.base()));
        host = Host.start(dir, Path.of("target/classes"));
        return host;
    }

    /** `pickguard link` with a fresh code from the dashboard, then the first heartbeat. */
    void pair() {
        host.console("pickguard link " + d.command("pair-code 테스트 길드"));
        assertTrue(host.waitFor("픽가드와 연결됐어요", 5000));
    }

    /** The player redeems a code the dashboard issued for the Discord name. */
    void redeem(String player, String discord) {
        host.console("cmd " + player + " 인증 " + d.command("verify-code " + discord));
        assertTrue(host.waitFor("[" + player + "] [픽가드] 인증됐어요", 5000));
    }

    long count(String event) {
        return d.events.stream().filter(e -> e.startsWith(event)).count();
    }

    boolean got(String player, String text) {
        return host.received(player).stream().anyMatch(l -> l.contains(text));
    }

    boolean printed(String text) {
        return host.output().stream().anyMatch(l -> l.contains(text));
    }

    static boolean waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
