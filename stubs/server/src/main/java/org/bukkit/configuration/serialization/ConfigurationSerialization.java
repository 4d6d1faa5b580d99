// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the map saved under the {@code ==} type key back into its object. The type is a class name,
 * found through the host's loader and then the thread's context loader.
 */
public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private final Class<? extends ConfigurationSerializable> clazz;

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) {
        this.clazz = clazz;
    }

    protected Method getMethod(String name) {
        try {
            Method method = clazz.getDeclaredMethod(name, Map.class);
            return clazz.isAssignableFrom(method.getReturnType()) && Modifier.isStatic(method.getModifiers())
                    ? method : null;
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    protected Constructor<? extends ConfigurationSerializable> getConstructor() {
        try {
            return clazz.getConstructor(Map.class);
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    /** Tries deserialize(Map), then valueOf(Map), then the Map constructor; null (logged) when all fail. */
    public ConfigurationSerializable deserialize(Map<String, ?> args) {
        ConfigurationSerializable result = null;
        for (String name : new String[] {"deserialize", "valueOf"}) {
            Method method = getMethod(name);
            if (result == null && method != null) result = call(method, () -> method.invoke(null, args));
        }
        Constructor<? extends ConfigurationSerializable> constructor = getConstructor();
        if (result == null && constructor != null) result = call(constructor, () -> constructor.newInstance(args));
        return result;
    }

    private interface Call {
        Object run() throws Exception;
    }

    private ConfigurationSerializable call(Object member, Call call) {
        try {
            Object result = call.run();
            if (result != null) return (ConfigurationSerializable) result;
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                    "Could not call '" + member + "' of " + clazz + " for deserialization: it returned null");
        } catch (Throwable ex) {
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                    "Could not call '" + member + "' of " + clazz + " for deserialization",
                    ex instanceof InvocationTargetException ? ex.getCause() : ex);
        }
        return null;
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args,
            Class<? extends ConfigurationSerializable> clazz) {
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    /** @throws IllegalArgumentException when the map has no {@code ==} key or names no known class */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        if (!args.containsKey(SERIALIZED_TYPE_KEY)) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        String alias = (String) args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Cannot have null alias");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias);
        if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return deserializeObject(args, clazz);
    }

    /** The class named by alias (a class name), or null. */
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        // Only a class name resolves here. Bukkit first looks up aliases registered through
        // registerClass (such as @SerializableAs names) and only then tries a class name, so a
        // registered short alias gives null here and deserializeObject throws.
        for (ClassLoader loader : new ClassLoader[] {ConfigurationSerialization.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()}) {
            try {
                Class<?> found = Class.forName(alias, true, loader);
                if (ConfigurationSerializable.class.isAssignableFrom(found)) {
                    return found.asSubclass(ConfigurationSerializable.class);
                }
            } catch (ClassNotFoundException | LinkageError ex) {
                // try the next loader
            }
        }
        return null;
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        // This is always the class name here, while Bukkit returns the @SerializableAs value when
        // the class has one.
        return clazz.getName();
    }
}
