package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in of Bukkit's Plugin. */
public interface Plugin extends TabExecutor {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    FileConfiguration getConfig();
    InputStream getResource(String filename);
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    void reloadConfig();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
}
