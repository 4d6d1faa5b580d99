// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration;

/** The root section, with a second configuration whose values fill in missing paths. */
public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
