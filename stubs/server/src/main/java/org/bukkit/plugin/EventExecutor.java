package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Stand-in of Bukkit's EventExecutor. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
