package org.bukkit.event;

/** Stand-in of Bukkit's EventException. */
public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
    public EventException(String message) { super(message); }
}
