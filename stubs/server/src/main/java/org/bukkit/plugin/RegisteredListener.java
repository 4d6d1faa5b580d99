package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventException;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Stand-in of Bukkit's RegisteredListener: one handler of one event type. */
public class RegisteredListener {
    private final Class<? extends Event> type;
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;

    public RegisteredListener(Class<? extends Event> type, Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.type = type; this.listener = listener; this.executor = executor; this.priority = priority; this.plugin = plugin; this.ignoreCancelled = ignoreCancelled;
    }

    public Class<? extends Event> getEventType() { return type; }
    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }

    public void callEvent(Event event) throws EventException {
        // The event type is checked here; Bukkit's RegisteredListener keeps no event type and
        // leaves that check to the executor.
        if (!type.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) return;
        executor.execute(listener, event);
    }
}
