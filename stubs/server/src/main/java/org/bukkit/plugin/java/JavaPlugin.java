package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in of Bukkit's JavaPlugin: data folder, config.yml, resources, logger, commands. The host calls init and setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    public JavaPlugin() { }

    /** Host only: wires the plug-in to the host before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        final String prefix = "[" + description.getName() + "] ";
        // The prefix is always the plugin.yml name; Bukkit's plugin logger uses the plugin.yml
        // prefix entry instead when one is set.
        this.logger = new Logger(description.getName(), null) {
            @Override public void log(LogRecord record) { record.setMessage(prefix + record.getMessage()); super.log(record); }
        };
        logger.setParent(server.getLogger());
        logger.setLevel(Level.ALL);
    }

    /** Host only: enables (onEnable) or disables (onDisable) the plug-in. */
    public final void setEnabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return isEnabled; }
    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    protected final File getFile() { return file; }
    protected final ClassLoader getClassLoader() { return classLoader; }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream == null) return;
        newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream src = in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) Files.copy(src, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** Looks in the plug-in's own jar/folder first (the parent loader may hold other plug-ins' resources of the same name). */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader instanceof URLClassLoader ? ((URLClassLoader) classLoader).findResource(filename) : null;
            if (url == null) url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(java.util.Locale.ENGLISH);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) command = server.getPluginCommand(description.getName().toLowerCase(java.util.Locale.ENGLISH) + ":" + alias);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public String toString() { return description.getFullName(); }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Scans the loaded plug-ins for an instance of clazz; Bukkit instead asks the plug-in
        // class loader that loaded clazz and fails if clazz came from elsewhere.
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) if (clazz.isInstance(p)) return clazz.cast(p);
        throw new IllegalArgumentException(clazz + " is not a loaded plugin");
    }
}
