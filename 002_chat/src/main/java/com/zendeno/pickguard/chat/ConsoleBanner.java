/*
 * Prints a console banner at most once per JVM across the sibling plugins of this family. The
 * banner lists every loaded plugin whose main class lies under the family's package prefix, with
 * its version and enabled state. showBanner schedules printBanner on the main thread, or through
 * the global region scheduler found by reflection on a regionized server. If scheduling is not
 * possible, it runs printBanner directly. printBanner first claims a JVM-wide system property, so
 * only the first caller prints. getPickGuardPlugins orders the list by the alias table, and
 * shortName shortens the displayed names.
 */
package com.zendeno.pickguard.chat;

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
 * Prints one shared startup banner per JVM. It lists every plugin whose main class is in the
 * com.zendeno.pickguard package.
 */
public final class ConsoleBanner {
    /**
     * Each line is coloured by the bannerColors entry at the same index.
     */
    private static final String[] bannerLines = new String[]{
        " ____  _      _       ____                      _",
        "|  _ \\(_) ___| | __  / ___|_   _  __ _ _ __  __| |",
        "| |_) | |/ __| |/ / | |  _| | | |/ _` | '__|/ _` |",
        "|  __/| | (__|   <  | |_| | |_| | (_| | |  | (_| |",
        "|_|   |_|\\___|_|\\_\\  \\____|\\__,_|\\__,_|_|   \\__,_|",
    };
    private static final ChatColor[] bannerColors = new ChatColor[]{
        ChatColor.AQUA,
        ChatColor.AQUA,
        ChatColor.DARK_AQUA,
        ChatColor.DARK_AQUA,
        ChatColor.BLUE,
    };
    /**
     * Row order sets the listing order, and the second column is the display name.
     */
    private static final String[][] pluginAliases = new String[][]{
        {"PickGuardLink", "Link"},
        {"PickGuardPunish", "Punish"},
        {"PickGuardChat", "Chat"},
        {"PickGuardReboot", "Reboot"},
        {"PickGuardShop", "Shop"},
        {"PickGuardAC", "AntiCheat"},
    };

    public static void showBanner(final Plugin plugin) {
        // Swallows every Throwable so a failure while printing never reaches the scheduler or the
        // enabling plugin.
        final Runnable printTask = new Runnable() {
            public void run() {
                try {
                    ConsoleBanner.printBanner(plugin);
                } catch (Throwable ignored) {
                }
            }
        };
        try {
            // On a regionized server the classic scheduler is not used; if the global region
            // scheduler cannot be reached, the banner prints inline.
            if (isRegionizedServer()) {
                if (!runOnGlobalRegion(plugin, printTask)) {
                    printTask.run();
                }
                return;
            }
            // Defers printing to the next server tick on the main thread; if scheduling throws,
            // the catch below prints immediately instead.
            Bukkit.getScheduler().runTask(plugin, printTask);
        } catch (Throwable ex) {
            printTask.run();
        }
    }

    static void printBanner(Plugin plugin) {
        // System properties are shared by every class loader in the JVM, so this atomic
        // putIfAbsent lets only the first plugin print, even across separately loaded copies of
        // this class.
        Object previous = System.getProperties().putIfAbsent("pickguard.banner.shown", plugin.getName());
        if (previous != null) {
            return; // already printed by a sibling plugin
        }
        CommandSender console = Bukkit.getConsoleSender();
        String eq = repeatChar('=', 54);
        String dash = repeatChar('-', 54);
        console.sendMessage("");
        for (int i = 0; i < bannerLines.length; i++) {
            // The modulo keeps the colour lookup in range if there are ever more lines than
            // colours.
            console.sendMessage("  " + bannerColors[i % bannerColors.length] + bannerLines[i]);
        }
        console.sendMessage("");
        console.sendMessage("  " + ChatColor.DARK_GRAY + eq);
        for (Plugin pg : getPickGuardPlugins()) {
            boolean ok = pg.isEnabled();
            // padRight only pads, so a name longer than 12 characters or a version longer than 14
            // pushes the later columns right.
            console.sendMessage("   " + ChatColor.AQUA + "PG " + ChatColor.WHITE + padRight(shortName(pg.getName()), 12)
                + ChatColor.GRAY + padRight("v" + pg.getDescription().getVersion(), 14)
                + (ok ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
        }
        console.sendMessage("  " + ChatColor.DARK_GRAY + dash);
        console.sendMessage("   " + ChatColor.GRAY + "Running on " + Bukkit.getName() + " " + cleanBukkitVersion()
            + ChatColor.DARK_GRAY + "  |  " + ChatColor.AQUA + "plugins.example");
        console.sendMessage("  " + ChatColor.DARK_GRAY + eq);
        console.sendMessage("");
    }

    static List<Plugin> getPickGuardPlugins() {
        List<Plugin> result = new ArrayList<Plugin>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String main = p.getDescription().getMain();
            if (main != null && main.startsWith("com.zendeno.pickguard.")) {
                result.add(p);
            }
        }
        // Known aliases sort in table order, and unknown plugins get index 6 and come after all of
        // them, ordered by case-insensitive name among themselves.
        Collections.sort(result, new Comparator<Plugin>() {
            public int compare(Plugin a, Plugin b) {
                int ai = ConsoleBanner.aliasIndex(a.getName());
                int bi = ConsoleBanner.aliasIndex(b.getName());
                if (ai != bi) {
                    return ai - bi;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    private static int aliasIndex(String pluginName) {
        for (int i = 0; i < pluginAliases.length; i++) {
            if (pluginAliases[i][0].equalsIgnoreCase(pluginName)) {
                return i;
            }
        }
        return pluginAliases.length;
    }

    static String shortName(String pluginName) {
        for (String[] alias : pluginAliases) {
            if (alias[0].equalsIgnoreCase(pluginName)) {
                return alias[1];
            }
        }
        // Example: "PickGuardFoo" shows as "Foo", while a name that is exactly "PickGuard" is kept
        // whole.
        return pluginName.startsWith("PickGuard") && pluginName.length() > "PickGuard".length()
            ? pluginName.substring("PickGuard".length()) : pluginName;
    }

    private static String cleanBukkitVersion() {
        return Strings.toMcVersion(Bukkit.getBukkitVersion());
    }

    private static String padRight(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String repeatChar(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Detects a regionized server only by whether this class can be loaded; any failure counts as
     * not regionized.
     */
    private static boolean isRegionizedServer() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Looks up an execute(plugin-compatible type, Runnable) method by reflection; setAccessible
     * allows the invocation when the public method is declared on a non-public implementation
     * class. Any miss or error returns false so the caller prints directly.
     */
    private static boolean runOnGlobalRegion(Plugin plugin, Runnable task) {
        try {
            Server server = Bukkit.getServer();
            Object scheduler = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            for (Method method : scheduler.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (!method.getName().equals("execute") || params.length != 2 || !params[0].isInstance(plugin) || params[1] != Runnable.class) {
                    continue;
                }
                method.setAccessible(true);
                method.invoke(scheduler, plugin, task);
                return true;
            }
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }
}
