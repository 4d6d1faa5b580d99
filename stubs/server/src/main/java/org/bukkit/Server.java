package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's Server interface: the members the plug-ins call. */
public interface Server {
    String getName();
    java.util.logging.Logger getLogger();
    String getVersion();
    String getBukkitVersion();
    String getMotd();
    int getMaxPlayers();
    int getPort();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    Set<OfflinePlayer> getOperators();
    Entity getEntity(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
    PluginCommand getPluginCommand(String name);
    int broadcastMessage(String message);
    List<World> getWorlds();
    World getWorld(String name);
    File getWorldContainer();
    boolean isPrimaryThread();
    void savePlayers();
    void shutdown();
    BanList getBanList(BanList.Type type);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Inventory createInventory(InventoryHolder owner, int size);
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
