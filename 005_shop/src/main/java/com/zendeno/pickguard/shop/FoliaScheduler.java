package com.zendeno.pickguard.shop;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Folia 감지와 전역 리전 스케줄러 (리플렉션 전용 — Folia API 없이 컴파일된다). */
public final class FoliaScheduler {

    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The first execute method taking this plugin's type and a Runnable is used. Any failure
     * returns false, and the caller decides what to do instead.
     */
    public static boolean scheduleGlobal(Server server, Plugin plugin, Runnable task) {
        try {
            Object scheduler = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            for (Method method : scheduler.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (method.getName().equals("execute") && params.length == 2
                        && params[0].isInstance(plugin) && params[1] == Runnable.class) {
                    method.setAccessible(true);
                    method.invoke(scheduler, plugin, task);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
