/*
 * Prints a console banner with a status table of the installed family plugins, at most once per
 * JVM. The scheduled task runs printBanner, which claims a JVM-wide system property before drawing
 * anything; later callers find the property taken and return. The plugin list comes from the
 * plugin manager, filtered by main-class package and sorted by the alias table's order. Scheduling
 * uses the Bukkit scheduler, or reflection on the global region scheduler when region threading is
 * detected, and falls back to printing at once.
 */
package com.zendeno.pickguard.reboot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * The colored ASCII banner PickGuard prints to the console on startup, plus the list of the
 * installed PickGuard plugins.
 *
 * <p>The banner is printed once per JVM: all PickGuard plugins render the identical list, so only
 * the first one to deliver its message performs the compare-and-set; the rest no-op. Delivery is
 * deferred to the scheduler so the banner appears after other plugins' startup messages.
 */
public final class PickGuardBanner {

    private static final String[] BANNER_LINES = new String[] {
            " ____  _      _       ____                      _",
            "|  _ \\(_) ___| | __  / ___|_   _  __ _ _ __  __| |",
            "| |_) | |/ __| |/ / | |  _| | | |/ _` | '__|/ _` |",
            "|  __/| | (__|   <  | |_| | |_| | (_| | |  | (_| |",
            "|_|   |_|\\___|_|\\_\\  \\____|\\__,_|\\__,_|_|   \\__,_|"
    };

    /** Gradient per banner line: cyan to blue. */
    private static final ChatColor[] BANNER_COLORS = new ChatColor[] {
            ChatColor.AQUA,
            ChatColor.AQUA,
            ChatColor.DARK_AQUA,
            ChatColor.DARK_AQUA,
            ChatColor.BLUE
    };

    /** The modules, in display order: {@code [pluginName, short display name]}. */
    private static final String[][] PLUGIN_ALIASES = new String[][] {
            {"PickGuardLink", "Link"},
            {"PickGuardPunish", "Punish"},
            {"PickGuardChat", "Chat"},
            {"PickGuardReboot", "Reboot"},
            {"PickGuardShop", "Shop"},
            {"PickGuardAC", "AntiCheat"}
    };

    /**
     * Schedules the banner to be printed by the scheduler. Safe to call from any PickGuard plugin's
     * {@code onEnable}; only the first print in the JVM has any effect.
     */
    public static void scheduleBanner(final Plugin plugin) {
        // Every Throwable is swallowed so a failing print can never escape into the scheduler or
        // into the caller's onEnable.
        final Runnable print = () -> {
            try {
                printBanner(plugin);
            } catch (Throwable ignored) {
            }
        };

        try {
            // On Folia, the global region scheduler is used in place of the Bukkit scheduler; if
            // no usable execute method is found, the banner prints immediately on the calling
            // thread.
            if (isFolia()) {
                if (!runOnGlobalRegion(plugin, print)) {
                    print.run();
                }
                return;
            }
            // If the scheduling call itself throws, the catch below prints synchronously instead,
            // so the banner is still attempted.
            Bukkit.getScheduler().runTask(plugin, print);
        } catch (Throwable ignored) {
            print.run();
        }
    }

    static void printBanner(Plugin plugin) {
        // System properties are one map shared by every class loader in the JVM, unlike a static
        // field of this class. putIfAbsent on that Hashtable is atomic, so exactly one caller
        // stores its plugin name and proceeds.
        if (System.getProperties().putIfAbsent("pickguard.banner.shown", plugin.getName()) != null) {
            return;
        }

        CommandSender out = Bukkit.getConsoleSender();
        String rule = repeat('=', 54);
        String rule2 = repeat('-', 54);

        out.sendMessage("");
        for (int i = 0; i < BANNER_LINES.length; i++) {
            // The modulo keeps the color index in range if banner lines ever outnumber colors;
            // with five of each it maps line i to color i.
            out.sendMessage("  " + BANNER_COLORS[i % BANNER_COLORS.length] + BANNER_LINES[i]);
        }
        out.sendMessage("");
        out.sendMessage("  " + ChatColor.DARK_GRAY + rule);

        List<Plugin> plugins = getPickGuardPlugins();
        for (Plugin pg : plugins) {
            boolean enabled = pg.isEnabled();
            String status = enabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED";
            // padRight only pads and never truncates, so "Link" becomes "Link" plus 8 spaces, but
            // a name over 12 characters pushes the version and status columns right.
            out.sendMessage("   " + ChatColor.AQUA + "PG " + ChatColor.WHITE
                    + padRight(getDisplayName(pg.getName()), 12)
                    + ChatColor.GRAY + padRight("v" + pg.getDescription().getVersion(), 14)
                    + status);
        }

        out.sendMessage("  " + ChatColor.DARK_GRAY + rule2);
        out.sendMessage("   " + ChatColor.GRAY + "Running on " + Bukkit.getName() + " "
                + getServerVersion()
                + ChatColor.DARK_GRAY + "  |  " + ChatColor.AQUA + "guard.vendor.example");
        out.sendMessage("  " + ChatColor.DARK_GRAY + rule);
        out.sendMessage("");
    }

    static List<Plugin> getPickGuardPlugins() {
        List<Plugin> result = new ArrayList<>();
        for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
            // "Is ours": match the family package the plugin's main class lives in.
            String main = pl.getDescription().getMain();
            // A plugin counts as part of the family only when its declared main class sits under
            // this package prefix; a null main is skipped.
            if (main != null && main.startsWith("com.zendeno.pickguard.")) {
                result.add(pl);
            }
        }
        // Known names sort by their alias-table index (0 to 5); any other name gets 6 and lands
        // after them, ordered case-insensitively. Subtraction cannot overflow with these small
        // indexes.
        Collections.sort(result, (first, second) -> {
            int ra = getPluginOrder(first.getName());
            int rb = getPluginOrder(second.getName());
            if (ra != rb) {
                return ra - rb;
            }
            return first.getName().compareToIgnoreCase(second.getName());
        });
        return result;
    }

    private static int getPluginOrder(String name) {
        for (int i = 0; i < PLUGIN_ALIASES.length; i++) {
            if (PLUGIN_ALIASES[i][0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return PLUGIN_ALIASES.length;
    }

    static String getDisplayName(String name) {
        for (String[] row : PLUGIN_ALIASES) {
            if (row[0].equalsIgnoreCase(name)) {
                return row[1];
            }
        }
        // Fallback for names missing from the table: a name of the nine-character family prefix
        // plus "Foo" yields "Foo", while the bare prefix (length 9) is returned unchanged.
        if (name.startsWith("PickGuard") && name.length() > 9) {
            return name.substring(9);
        }
        return name;
    }

    private static String getServerVersion() {
        // Bukkit API only: "1.21.1-R0.1-SNAPSHOT" -> "1.21.1"
        // "1.21.4.build.7-alpha" -> "1.21.4"
        String version = Bukkit.getBukkitVersion();
        int dash = version.indexOf('-');
        // Requiring dash > 0 keeps a string that starts with a dash intact. The dash is cut first,
        // so the ".build" check then sees only the part before it.
        if (dash > 0) {
            version = version.substring(0, dash);
        }
        int build = version.indexOf(".build");
        if (build > 0) {
            version = version.substring(0, build);
        }
        return version;
    }

    private static String padRight(final String text, final int len) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String repeat(final char c, final int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isFolia() {
        try {
            // Only the presence of this class is tested; any loading error counts as a non-Folia
            // server.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean runOnGlobalRegion(final Plugin plugin, final Runnable task) {
        try {
            Server server = Bukkit.getServer();
            // Reflection is used so this class compiles and loads against plain Bukkit, where
            // getGlobalRegionScheduler does not exist.
            Object scheduler = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            for (Method method : scheduler.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                // The first public execute taking a type that accepts the plugin plus a Runnable
                // is picked.
                if (method.getName().equals("execute")
                        && params.length == 2
                        && params[0].isInstance(plugin)
                        && params[1] == Runnable.class) {
                    // setAccessible lets a public method reached through a possibly non-public
                    // implementation class be invoked without an access error.
                    method.setAccessible(true);
                    method.invoke(scheduler, plugin, task);
                    return true;
                }
            }
            // false tells scheduleBanner to print directly.
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
