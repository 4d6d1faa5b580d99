/*
 * Prints a one-time console banner listing every loaded plugin whose main class starts with the
 * shared `com.zendeno.pickguard.` prefix. `scheduleBanner` hands the work to the Folia global
 * scheduler or the Bukkit main-thread scheduler, and falls back to printing at once if scheduling
 * fails. `printBanner` claims a JVM-wide system property first, so only one caller across all of
 * these plugins prints. Rows come from `getPickGuardPlugins`, which sorts them by the alias table
 * and labels them through `getPluginAlias`.
 */
package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * PickGuard 플러그인 공동 시작 배너 — 가장 먼저 출력을 요청한 플러그인 하나만 콘솔에 실제로 출력한다.
 */
public final class ShopBanner {

    /**
     * ASCII art rows, printed in order, each tinted by the colour at the same index in
     * `BANNER_COLORS`.
     */
    private static final String[] BANNER_LINES = {
            " ____  _      _       ____                      _",
            "|  _ \\(_) ___| | __  / ___|_   _  __ _ _ __  __| |",
            "| |_) | |/ __| |/ / | |  _| | | |/ _` | '__|/ _` |",
            "|  __/| | (__|   <  | |_| | |_| | (_| | |  | (_| |",
            "|_|   |_|\\___|_|\\_\\  \\____|\\__,_|\\__,_|_|   \\__,_|"
    };

    /**
     * Looked up with `i % length`, so extra banner lines would cycle through these colours.
     */
    private static final ChatColor[] BANNER_COLORS = {
            ChatColor.AQUA,
            ChatColor.AQUA,
            ChatColor.DARK_AQUA,
            ChatColor.DARK_AQUA,
            ChatColor.BLUE
    };

    /**
     * Pairs of full plugin name and short label; a row's index also sets the plugin's place in the
     * sorted list.
     */
    private static final String[][] PLUGIN_ALIASES = {
            { "PickGuardLink", "Link" },
            { "PickGuardPunish", "Punish" },
            { "PickGuardChat", "Chat" },
            { "PickGuardReboot", "Reboot" },
            { "PickGuardShop", "Shop" },
            { "PickGuardAC", "AntiCheat" }
    };

    public static void scheduleBanner(final Plugin reporter) {
        // Swallows anything `printBanner` throws, so a broken banner cannot fail the scheduled
        // task or the caller.
        Runnable print = new Runnable() {
            public void run() {
                try {
                    printBanner(reporter);
                } catch (Throwable ignored) {
                }
            }
        };
        try {
            if (FoliaScheduler.isFolia()) {
                // When the Folia call reports false, the banner prints right away on the current
                // thread; the return keeps the Bukkit scheduler from also running it.
                if (!FoliaScheduler.scheduleGlobal(Bukkit.getServer(), reporter, print)) {
                    print.run();
                }
                return;
            }
            // On non-Folia servers the banner runs as a main-thread task on a later tick.
            Bukkit.getScheduler().runTask(reporter, print);
        } catch (Throwable ignored) {
            // Any exception while scheduling falls back to printing immediately.
            print.run();
        }
    }

    static void printBanner(Plugin reporter) {
        // System properties are shared by the whole JVM, so every plugin class loader sees this
        // key; `putIfAbsent` returns the earlier owner's name when someone already claimed it, and
        // only the first caller goes on.
        if (System.getProperties().putIfAbsent("pickguard.banner.shown", reporter.getName()) != null) {
            return;
        }

        CommandSender console = Bukkit.getConsoleSender();
        String topRule = repeatChar('=', 54);
        String bottomRule = repeatChar('-', 54);

        console.sendMessage("");
        for (int i = 0; i < BANNER_LINES.length; i++) {
            console.sendMessage("  " + BANNER_COLORS[i % BANNER_COLORS.length] + BANNER_LINES[i]);
        }
        console.sendMessage("");
        console.sendMessage("  " + ChatColor.DARK_GRAY + topRule);
        // `padRight` pads but never truncates, so an alias longer than 12 or a version longer than
        // 14 pushes the later columns right.
        for (Plugin plugin : getPickGuardPlugins()) {
            boolean enabled = plugin.isEnabled();
            console.sendMessage(
                    "   " + ChatColor.AQUA + "PG " + ChatColor.WHITE
                            + padRight(getPluginAlias(plugin.getName()), 12)
                            + ChatColor.GRAY + padRight("v" + plugin.getDescription().getVersion(), 14)
                            + (enabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED")
            );
        }
        console.sendMessage("  " + ChatColor.DARK_GRAY + bottomRule);
        console.sendMessage(
                "   " + ChatColor.GRAY + "Running on " + Bukkit.getName() + " " + getServerVersion()
                        + ChatColor.DARK_GRAY + "  |  " + ChatColor.AQUA
                        + "plugins.example"
        );
        console.sendMessage("  " + ChatColor.DARK_GRAY + topRule);
        console.sendMessage("");
    }

    static List<Plugin> getPickGuardPlugins() {
        List<Plugin> plugins = new ArrayList<Plugin>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String main = plugin.getDescription().getMain();
            // Plugins with no main class in their descriptor are skipped.
            if (main != null && main.startsWith("com.zendeno.pickguard.")) {
                plugins.add(plugin);
            }
        }
        // Sorted by alias-table index, names not in the table after all listed ones, ties by
        // case-insensitive name; e.g. `PickGuardShop` (4) before `PickGuardAC` (5) before an
        // unlisted plugin (6).
        Collections.sort(plugins, new Comparator<Object>() {
            public int comparePlugins(Plugin left, Plugin right) {
                int leftOrder = getPluginOrder(left.getName());
                int rightOrder = getPluginOrder(right.getName());
                if (leftOrder != rightOrder) {
                    // Plain subtraction cannot overflow, since both orders lie between 0 and the
                    // table length.
                    return leftOrder - rightOrder;
                }
                return left.getName().compareToIgnoreCase(right.getName());
            }

            public int compare(Object left, Object right) {
                return comparePlugins((Plugin) left, (Plugin) right);
            }
        });
        return plugins;
    }

    private static int getPluginOrder(String name) {
        for (int i = 0; i < PLUGIN_ALIASES.length; i++) {
            if (PLUGIN_ALIASES[i][0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        // Unknown names share the order one past the last table index.
        return PLUGIN_ALIASES.length;
    }

    static String getPluginAlias(String name) {
        for (String[] mapping : PLUGIN_ALIASES) {
            if (mapping[0].equalsIgnoreCase(name)) {
                return mapping[1];
            }
        }
        // Unlisted names lose the `PickGuard` prefix, e.g. `PickGuardFoo` gives `Foo`; the length
        // check keeps a name of exactly `PickGuard` unchanged.
        return name.startsWith("PickGuard") && name.length() > "PickGuard".length()
                ? name.substring("PickGuard".length())
                : name;
    }

    private static String getServerVersion() {
        return TextUtils.normalizeMcVersion(Bukkit.getBukkitVersion());
    }

    private static String padRight(String value, int width) {
        StringBuilder out = new StringBuilder(value);
        while (out.length() < width) {
            out.append(' ');
        }
        return out.toString();
    }

    private static String repeatChar(char value, int count) {
        StringBuilder out = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            out.append(value);
        }
        return out.toString();
    }
}
