package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Stand-in of Bukkit's HandlerList: one registry of every registered listener (the host sorts by priority). */
public class HandlerList {
    static final HandlerList ALL = new HandlerList();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public static HandlerList getAll() { return ALL; }
    /**
     * Appends unsorted with no duplicate check; Bukkit throws if the listener is already
     * registered at that priority.
     */
    public void register(RegisteredListener listener) { listeners.add(listener); }
    public RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }
    public void unregister(Listener listener) { listeners.removeIf(r -> r.getListener() == listener); }
    public void unregister(Plugin plugin) { listeners.removeIf(r -> r.getPlugin() == plugin); }
    public static void unregisterAll(Listener listener) { ALL.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { ALL.unregister(plugin); }
    public static void unregisterAll() { ALL.listeners.clear(); }
}
