package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

/** Stand-in of Bukkit's BossBar. */
public interface BossBar {
    String getTitle();
    void setTitle(String title);
    double getProgress();
    void setProgress(double progress);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
