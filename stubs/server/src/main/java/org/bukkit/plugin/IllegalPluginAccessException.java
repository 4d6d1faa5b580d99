package org.bukkit.plugin;

/** Stand-in of Bukkit's IllegalPluginAccessException (e.g. scheduling for a disabled plug-in). */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
