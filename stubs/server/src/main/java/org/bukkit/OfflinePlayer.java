package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** Stand-in of Bukkit's OfflinePlayer. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOp();
    void setOp(boolean op);
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
}
