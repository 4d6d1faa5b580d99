// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML, parsed and written by SnakeYAML: block style, indent 2, Unicode (Korean) kept
 * as is. Nested maps load as sections; a map with the {@code ==} type key loads as its
 * {@link ConfigurationSerializable}, which is saved the same way.
 */
public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new YamlConstructor(loaderOptions), new YamlRepresenter(dumperOptions),
                dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        // Only the values are written here; Bukkit also writes the header from its options above
        // them.
        String dump = yaml.dump(getValues(false));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        // Only the values are read here; Bukkit also keeps the file's leading comment lines as the
        // header in its options.
        map.clear();
        if (input != null) convertMapsToSections((Map<?, ?>) input, this);
    }

    protected void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                convertMapsToSections((Map<?, ?>) entry.getValue(), section.createSection(key));
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    /** Loads file; a missing file gives an empty configuration, a broken one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ex) {
            // empty
        } catch (IOException | InvalidConfigurationException ex) {
            serverLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            serverLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** The host's log (Bukkit.getLogger()); outside a running host, the JDK's. */
    private static Logger serverLogger() {
        return Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("Minecraft");
    }

    /** Builds plain maps and lists; a map with the {@code ==} key becomes its object. */
    private static class YamlConstructor extends SafeConstructor {
        YamlConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    if (node.isTwoStepsConstruction()) {
                        throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                    }
                    Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                    if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                    Map<String, Object> typed = new LinkedHashMap<String, Object>();
                    for (Map.Entry<?, ?> e : raw.entrySet()) typed.put(e.getKey().toString(), e.getValue());
                    try {
                        return ConfigurationSerialization.deserializeObject(typed);
                    } catch (IllegalArgumentException ex) {
                        throw new YAMLException("Could not deserialize object", ex);
                    }
                }

                @Override
                public void construct2ndStep(Node node, Object object) {
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                }
            });
        }
    }

    /** Writes sections as their maps and a ConfigurationSerializable as {@code ==} plus serialize(). */
    private static class YamlRepresenter extends Representer {
        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            multiRepresenters.put(ConfigurationSerializable.class, data -> {
                Map<String, Object> values = new LinkedHashMap<String, Object>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                        ConfigurationSerialization.getAlias(((ConfigurationSerializable) data).getClass()));
                values.putAll(((ConfigurationSerializable) data).serialize());
                return representData(values);
            });
        }
    }
}
