// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that a configuration saves as the map of {@link #serialize()} plus the {@code ==} type key.
 * It is read back through a {@code public static X deserialize(Map<String, Object>)} (or
 * {@code valueOf(Map)}, or a constructor taking the Map).
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
