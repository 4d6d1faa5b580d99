package org.bukkit.event;

/** Stand-in of Bukkit's Cancellable. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
