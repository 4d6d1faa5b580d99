package com.zendeno.pickguard.reboot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** Test fixture: the dashboard stand-in with this test's token, and the host with PickGuardReboot loaded. */
final class Stand {

    static final String TOKEN = "reboot_test_token_0123456789";

    private Stand() {
    }

    /** A dashboard that knows TOKEN and has run the given operator lines. */
    static Dashboard dashboard(String... lines) throws IOException {
        Dashboard d = Dashboard.start(0);
        d.command("token " + TOKEN);
        for (String line : lines) d.command(line);
        return d;
    }

    /** What a job test does with the started host and dashboard. */
    interface Job {
        void run(Host host, Dashboard d) throws Exception;
    }

    /** Starts the dashboard with `set reboot STATE` and the host in dir, runs the job, stops both. */
    static void run(Path dir, String state, Job job) throws Exception {
        Dashboard d = dashboard("set reboot " + state);
        Host host = start(dir, d.base());
        try {
            job.run(host, d);
        } finally {
            host.stop();
            d.stop();
        }
    }

    /** Writes PickGuardLink's config.yml (quoted, as PickGuardLink writes it) and starts the host. */
    static Host start(Path dir, String apiBase) throws Exception {
        write(dir, "plugins/PickGuardLink/config.yml", "api-base: \"" + apiBase + "\"\ntoken: \"" + TOKEN + "\"\n");
        return Host.start(dir, Path.of("target/classes"));
    }

    static void write(Path dir, String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The file's text, or "" while it does not exist. */
    static String read(Path dir, String path) {
        try {
            Path file = dir.resolve(path);
            return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Waits for a dashboard printed line containing fragment. */
    static boolean printed(Dashboard d, String fragment, long timeoutMs) throws InterruptedException {
        return until(() -> d.output().stream().anyMatch(l -> l.contains(fragment)), timeoutMs);
    }

    /** Waits for a recorded request with this route whose body contains fragment. */
    static boolean requested(Dashboard d, String route, String fragment, long timeoutMs) throws InterruptedException {
        return until(() -> d.events.stream().anyMatch(e -> e.startsWith(route) && e.contains(fragment)), timeoutMs);
    }

    /** How many printed host lines contain fragment. */
    static long count(Host host, String fragment) {
        return host.output().stream().filter(l -> l.contains(fragment)).count();
    }

    /** A plan (rev 1) in the heartbeat's wire form, with more fields if given. */
    static String plan(long at, String kind, String more) {
        return "{\"at\":" + at + ",\"rev\":1,\"kind\":\"" + kind + "\",\"by\":\"운영자\"" + (more.isEmpty() ? "" : "," + more) + "}";
    }
}
