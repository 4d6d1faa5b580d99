package org.bukkit.plugin;

/** Stand-in of Bukkit's RegisteredServiceProvider. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service; this.provider = provider; this.priority = priority; this.plugin = plugin;
    }

    public Class<T> getService() { return service; }
    public Plugin getPlugin() { return plugin; }
    public T getProvider() { return provider; }
    public ServicePriority getPriority() { return priority; }
    @Override public int compareTo(RegisteredServiceProvider<?> other) { return other.priority.compareTo(priority); }
}
