/*
 * Prints a coloured startup banner to the server console listing every loaded plugin whose main
 * class sits under the com.zendeno.pickguard package, with its version and enabled state.
 * scheduleBanner hands printBanner to the main thread, or on Folia to the global region scheduler
 * found by reflection, and otherwise runs it inline. A JVM-wide system property claimed with
 * putIfAbsent lets only the first caller print, so several plugins that share this class produce
 * one banner. getPickGuardPlugins, shortName and padRight shape each row.
 */
package com.zendeno.pickguard.link;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Prints a multi-line PickGuard ASCII banner listing every PickGuard plugin
 * on startup. The banner is emitted once per JVM via the console sender.
 */
public final class PickGuardBanner {

    /** ASCII art "PickGuard", five lines. */
    private static final String[] BANNER_LINES = {
        " ____  _      _       ____                      _",
        "|  _ \\(_) ___| | __  / ___|_   _  __ _ _ __  __| |",
        "| |_) | |/ __| |/ / | |  _| | | |/ _` | '__|/ _` |",
        "|  __/| | (__|   <  | |_| | |_| | (_| | |  | (_| |",
        "|_|   |_|\\___|_|\\_\\  \\____|\\__,_|\\__,_|_|   \\__,_|",
    };

    /** Per-line colours, aqua to blue. */
    private static final ChatColor[] BANNER_COLORS = {
        ChatColor.AQUA,
        ChatColor.AQUA,
        ChatColor.DARK_AQUA,
        ChatColor.DARK_AQUA,
        ChatColor.BLUE,
    };

    /** Plugin shortname mappings for display names in the banner. */
    private static final String[][] PLUGIN_ALIASES = {
        {"PickGuardLink", "Link"},
        {"PickGuardPunish", "Punish"},
        {"PickGuardChat", "Chat"},
        {"PickGuardReboot", "Reboot"},
        {"PickGuardShop", "Shop"},
        {"PickGuardAC", "AntiCheat"},
    };

    public static void scheduleBanner(final Plugin plugin) {
        // The runnable swallows every Throwable from printBanner, so a failure while printing
        // never propagates into the scheduler or the calling plugin.
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    printBanner(plugin);
                } catch (Throwable ignored) {
                    // Banner is decorative; never crash the plugin over it.
                }
            }
        };
        try {
            if (isFolia()) {
                // runOnGlobalRegion returns false when reflection fails or no matching execute
                // method exists, and then the banner prints immediately on the current thread.
                if (!runOnGlobalRegion(plugin, run)) {
                    run.run();
                }
            } else {
                // runTask queues the banner for the main thread on a later tick instead of
                // printing while the caller is still running.
                Bukkit.getScheduler().runTask(plugin, run);
            }
        } catch (Throwable ignored) {
            // If the scheduling call itself throws, the banner is printed on the current thread as
            // a last resort.
            run.run();
        }
    }

    static void printBanner(Plugin callingPlugin) {
        // putIfAbsent on the system properties is atomic and shared across plugin classloaders.
        // The first caller stores its plugin name and prints; any later call sees a non-null
        // previous value and returns.
        if (System.getProperties().putIfAbsent("pickguard.banner.shown",
                callingPlugin.getName()) != null) {
            return;
        }

        CommandSender console = Bukkit.getConsoleSender();
        String rule = repeatChar('=', 54);
        String divider = repeatChar('-', 54);

        console.sendMessage("");
        for (int i = 0; i < BANNER_LINES.length; i++) {
            // The modulo keeps the colour index in range if there are more lines than colours;
            // with five of each, line i simply gets colour i.
            ChatColor c = BANNER_COLORS[i % BANNER_COLORS.length];
            console.sendMessage("  " + c + BANNER_LINES[i]);
        }
        console.sendMessage("");
        console.sendMessage("  " + ChatColor.DARK_GRAY + rule);

        List<Plugin> plugins = getPickGuardPlugins();
        for (Plugin p : plugins) {
            boolean enabled = p.isEnabled();
            // Example: PickGuardLink at version 1.2 renders as "PG ", then "Link" padded to 12
            // columns, then "v1.2" padded to 14, then ENABLED or DISABLED. padRight never
            // truncates, so a longer name pushes the later columns right.
            console.sendMessage("   "
                    + ChatColor.AQUA + "PG "
                    + ChatColor.WHITE + padRight(shortName(p.getName()), 12)
                    + ChatColor.GRAY + padRight("v" + p.getDescription().getVersion(), 14)
                    + (enabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
        }

        console.sendMessage("  " + ChatColor.DARK_GRAY + divider);
        console.sendMessage("   "
                + ChatColor.GRAY + "Running on " + Bukkit.getName() + " "
                + getBukkitVersionShort()
                + ChatColor.DARK_GRAY + "  |  "
                + ChatColor.AQUA + "site.example");
        console.sendMessage("  " + ChatColor.DARK_GRAY + rule);
        console.sendMessage("");
    }

    static List<Plugin> getPickGuardPlugins() {
        List<Plugin> result = new ArrayList<Plugin>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String main = p.getDescription().getMain();
            // Plugins are matched by the package of their main class, not by their name. A plugin
            // under any name in that package is listed, while a PickGuard-named plugin in another
            // package is not.
            if (main != null && main.startsWith("com.zendeno.pickguard.")) {
                result.add(p);
            }
        }
        // Plugins in the alias table come first, in table order from Link to AntiCheat. All other
        // plugins share index 6 and are ordered by case-insensitive name.
        Collections.sort(result, new Comparator<Plugin>() {
            @Override
            public int compare(Plugin a, Plugin b) {
                int aIdx = aliasIndex(a.getName());
                int bIdx = aliasIndex(b.getName());
                if (aIdx != bIdx) {
                    return aIdx - bIdx;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    private static int aliasIndex(String name) {
        for (int i = 0; i < PLUGIN_ALIASES.length; i++) {
            if (PLUGIN_ALIASES[i][0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return PLUGIN_ALIASES.length;
    }

    static String shortName(String pluginName) {
        for (String[] pair : PLUGIN_ALIASES) {
            if (pair[0].equalsIgnoreCase(pluginName)) {
                return pair[1];
            }
        }
        // Unlisted names lose a leading "PickGuard", so PickGuardMaps becomes Maps, and the bare
        // name PickGuard (length 9) stays whole. This prefix check is case-sensitive, unlike the
        // alias lookup.
        return pluginName.startsWith("PickGuard") && pluginName.length() > 9
                ? pluginName.substring(9)
                : pluginName;
    }

    /**
     * Example: "1.20.4-R0.1-SNAPSHOT" is cut at the first dash to "1.20.4". Any ".build" suffix
     * still present after that cut is removed as well.
     */
    private static String getBukkitVersionShort() {
        String ver = Bukkit.getBukkitVersion();
        int dash = ver.indexOf('-');
        if (dash > 0) {
            ver = ver.substring(0, dash);
        }
        int dot = ver.indexOf(".build");
        if (dot > 0) {
            ver = ver.substring(0, dot);
        }
        return ver;
    }

    private static String padRight(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String repeatChar(char c, int times) {
        StringBuilder sb = new StringBuilder(times);
        for (int i = 0; i < times; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Folia is detected by whether its RegionizedServer class can be loaded. Any Throwable,
     * including a linkage error, counts as not Folia.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean runOnGlobalRegion(Plugin plugin, final Runnable run) {
        try {
            Server server = Bukkit.getServer();
            Method getGlobal = server.getClass().getMethod("getGlobalRegionScheduler");
            Object scheduler = getGlobal.invoke(server);
            // The scheduler is searched for a two-argument execute method whose first parameter
            // accepts this plugin and whose second is exactly Runnable, so no compile-time Folia
            // API is needed. The first match is invoked and reports success.
            for (Method method : scheduler.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (!method.getName().equals("execute") || params.length != 2) {
                    continue;
                }
                if (!params[0].isInstance(plugin) || params[1] != Runnable.class) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(scheduler, plugin, run);
                return true;
            }
        } catch (Throwable t) {
            // fall through
        }
        return false;
    }
}
