package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of Bukkit's static facade: every call goes to the current host (re-settable per host start). */
public final class Bukkit {
    private static volatile Server server;
    private Bukkit() { }

    public static Server getServer() { return server; }
    /**
     * Bukkit throws UnsupportedOperationException once a server is set; this stub replaces it on
     * every call, so a restarted host can install a new one.
     */
    public static void setServer(Server s) { server = s; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getMotd() { return server.getMotd(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static int getPort() { return server.getPort(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    @Deprecated public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static Set<OfflinePlayer> getOperators() { return server.getOperators(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static void savePlayers() { server.savePlayers(); }
    public static void shutdown() { server.shutdown(); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
}
