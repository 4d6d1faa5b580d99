package com.zendeno.pickguard.shop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.dashboard.Dashboard;
import standin.server.Host;

/** The server stand-in with PickGuardShop (target/classes) and the dashboard stand-in, linked by config file. */
final class ShopStand implements AutoCloseable {

    static final String TOKEN = "shop_test_token_0123456789";
    static final String READY = "{\"enabled\":true,\"state\":\"ready\",\"nextInMs\":5000}";

    final Path folder;
    final Dashboard dashboard;
    Host host;

    private ShopStand(Path folder, Dashboard dashboard) {
        this.folder = folder;
        this.dashboard = dashboard;
    }

    /** Dashboard answering {@code shopState} and PickGuardLink's config pointing at it; no host yet. */
    static ShopStand prepare(Path folder, String shopState) throws IOException {
        Dashboard d = Dashboard.start(0);
        d.command("token " + TOKEN);
        d.command("set shop " + shopState);
        ShopStand stand = new ShopStand(folder, d);
        stand.writeLinkConfig(d.base());
        return stand;
    }

    static ShopStand start(Path folder, String shopState) throws IOException {
        ShopStand stand = prepare(folder, shopState);
        stand.startHost();
        return stand;
    }

    void startHost() {
        host = Host.start(folder, Path.of("target/classes"));
    }

    /** Started and opened by the first heartbeat; Steve (op) and Alex are online. */
    static ShopStand ready(Path folder) throws IOException {
        return ready(folder, READY);
    }

    static ShopStand ready(Path folder, String shopState) throws IOException {
        ShopStand stand = start(folder, shopState);
        assertTrue(stand.host.waitFor("상점을 켰어요", 10000));
        stand.console("join Steve");
        stand.console("op Steve");
        stand.console("join Alex");
        return stand;
    }

    /** Steve's admin shop 광물 (2 rows) selling one diamond at {@code prices} ("buy sell"). */
    void diamondShop(String prices) {
        cmd("Steve", "상점 생성 광물 2");
        console("hold Steve DIAMOND");
        cmd("Steve", "상점 추가 광물 " + prices);
    }

    /** Alex's player shop 잡화 holding {@code stock} diamonds at 100 / 50. */
    void alexShop(int stock) {
        cmd("Alex", "유저상점 생성 잡화");
        console("hold Alex DIAMOND " + stock);
        cmd("Alex", "유저상점 등록 잡화 100 50");
    }

    void writeLinkConfig(String apiBase) throws IOException {
        Path link = folder.resolve("plugins/PickGuardLink/config.yml");
        Files.createDirectories(link.getParent());
        Files.writeString(link, "api-base: " + apiBase + "\ntoken: " + TOKEN + "\n", StandardCharsets.UTF_8);
    }

    void console(String line) {
        host.console(line);
    }

    /** Runs a command as the player and returns what the player was sent by it. */
    List<String> cmd(String player, String command) {
        int before = host.received(player).size();
        host.console("cmd " + player + " " + command);
        List<String> all = host.received(player);
        return all.subList(before, all.size());
    }

    /** Printed lines from a console word on (e.g. inv, money). */
    List<String> print(String line) {
        int before = host.output().size();
        host.console(line);
        List<String> all = host.output();
        return all.subList(before, all.size());
    }

    String file(String name) throws IOException {
        return Files.readString(folder.resolve("plugins/PickGuardShop/" + name), StandardCharsets.UTF_8);
    }

    static boolean has(List<String> lines, String fragment) {
        return lines.stream().anyMatch(l -> l.contains(fragment));
    }

    /** True once the check holds (polled), false at timeout. */
    static boolean until(java.util.function.BooleanSupplier check, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }

    @Override
    public void close() throws InterruptedException {
        if (host != null) host.stop();
        dashboard.stop();
        // A heartbeat already on the wire when the plug-in stopped may still save gate.yml.
        Thread.sleep(300);
    }
}
