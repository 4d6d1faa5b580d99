package org.bukkit.event;

/** Stand-in of Bukkit's Event. Handlers live in the host's {@link HandlerList} registry. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }
    public HandlerList getHandlers() { return HandlerList.ALL; }
}
