/*
 * Base for the host tests. Before each test, which in JUnit runs ahead of any subclass
 * @BeforeEach, it starts a Dashboard that knows the test token and writes a link config pointing
 * at it in a fresh temp directory. Helpers then start Host on this module's classes and poll its
 * console output or the dashboard's request log. When an expected line or request does not appear
 * in time, they fail with the full output.
 */
package com.zendeno.pickguard.punish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** The server stand-in with PickGuardPunish (target/classes) and the dashboard stand-in, in-process. */
abstract class PunishHostCase {

    static final String TOKEN = "punish_test_token_0123456789";
    /**
     * Four characters from A to Z and 2 to 9, printed after pgok.
     */
    static final Pattern CODE = Pattern.compile("pgok ([A-Z2-9]{4})");

    @TempDir
    Path dir;
    Dashboard dashboard;
    Host host;

    @BeforeEach
    void startDashboard() throws IOException {
        dashboard = Dashboard.start(0);
        dashboard.command("token " + TOKEN);
        linkToken(TOKEN);
    }

    @AfterEach
    void stopAll() {
        // host is null when a test never started one or set it to null after stopping it itself.
        if (host != null) host.stop();
        dashboard.stop();
    }

    /** Writes plugins/PickGuardLink/config.yml, the fallback PickGuardPunish reads without PickGuardLink. */
    void linkToken(String token) throws IOException {
        Path link = Files.createDirectories(dir.resolve("plugins/PickGuardLink"));
        Files.writeString(link.resolve("config.yml"), "api-base: \"" + dashboard.base() + "\"\ntoken: \"" + token + "\"\n");
    }

    void startHost(String ready) {
        // Stops any running host first, so a second call restarts over the same directory and its
        // data files.
        if (host != null) host.stop();
        host = Host.start(dir, Path.of("target/classes"));
        // Fails with the whole console output if the ready line doesn't show within 10 s.
        assertTrue(host.waitFor(ready, 10_000), String.join("\n", host.output()));
    }

    void startHost() {
        startHost("픽가드 경고 · 차단이 준비됐어요");
    }

    /** Types a console line and waits for a new printed line containing {@code expected}. */
    void type(String line, String expected) throws InterruptedException {
        // Counting before typing lets the same text repeat: only a new line passes, for example
        // going from 1 match to 2.
        long before = count(expected);
        host.console(line);
        // Polls at most 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && count(expected) == before; i++) Thread.sleep(20);
        assertTrue(count(expected) > before, "after " + line + ":\n" + String.join("\n", host.output()));
    }

    long count(String fragment) {
        return host.output().stream().filter(l -> l.contains(fragment)).count();
    }

    /** The newest confirm code printed (pgok CODE), waiting until it differs from {@code previous}. */
    String code(String previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String last = null;
            for (String line : host.output()) {
                Matcher m = CODE.matcher(line);
                // The last match over all lines is kept, so the newest printed code wins.
                if (m.find()) last = m.group(1);
            }
            // Passing the code just used skips it until a different one is printed, while null
            // accepts any code.
            if (last != null && !last.equals(previous)) return last;
            Thread.sleep(20);
        }
        // fail always throws; its generic return type only lets this method compile.
        return fail("no new confirm code:\n" + String.join("\n", host.output()));
    }

    /** Waits until the dashboard recorded a request containing every fragment. */
    void awaitRequest(long timeoutMs, String... fragments) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (String event : dashboard.events) {
                boolean all = true;
                // Once any fragment is missing, all stays false.
                for (String f : fragments) all &= event.contains(f);
                if (all) return;
            }
            Thread.sleep(50);
        }
        fail("no request with " + String.join(", ", fragments) + ":\n" + String.join("\n", dashboard.events));
    }
}
