package org.bukkit.plugin;

import java.util.Collection;

/** Stand-in of Bukkit's ServicesManager. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    void unregister(Class<?> service, Object provider);
    void unregister(Object provider);
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
    boolean isProvidedFor(Class<?> service);
}
