package com.zendeno.pickguard.punish;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 시작 때 콘솔에 픽가드 배너와 설치된 PickGuard 플러그인 목록을 한 번 찍는다. 다른 플러그인의 시작 글
 * 뒤에 나오도록 스케줄러에 맡긴다.
 */
public final class PickGuardBanner {

    public static void scheduleBanner(final JavaPlugin plugin) {
        Runnable print = new Runnable() {
            @Override
            public void run() {
                try {
                    printBanner(plugin);
                } catch (RuntimeException ignored) {
                    // 배너 문제로 시작을 막지 않는다.
                }
            }
        };
        try {
            if (Reflection.isFoliaServer()) {
                if (!Reflection.scheduleGlobalTask(plugin.getServer(), plugin, print)) print.run();
                return;
            }
            Bukkit.getScheduler().runTask(plugin, print);
        } catch (RuntimeException ex) {
            print.run();
        }
    }

    private static void printBanner(Plugin plugin) {
        // JVM 공용 시스템 속성을 걸쇠로 써서, 여러 PickGuard 플러그인 중 처음 하나만 찍는다.
        if (System.getProperties().putIfAbsent("pickguard.banner.shown", plugin.getName()) != null) {
            return;
        }
        CommandSender out = Bukkit.getConsoleSender();
        out.sendMessage("§b==================== §fPickGuard §b====================");
        for (Plugin pg : Bukkit.getPluginManager().getPlugins()) {
            String main = pg.getDescription().getMain();
            if (main != null && main.startsWith("com.zendeno.pickguard.")) {
                out.sendMessage("  §bPG §f" + pg.getName() + " §7v" + pg.getDescription().getVersion()
                        + (pg.isEnabled() ? " §aENABLED" : " §cDISABLED"));
            }
        }
        out.sendMessage("  §7Running on " + Bukkit.getName() + " " + Bukkit.getBukkitVersion());
    }
}
