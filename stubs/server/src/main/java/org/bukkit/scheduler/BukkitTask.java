package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in of Bukkit's BukkitTask. */
public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
