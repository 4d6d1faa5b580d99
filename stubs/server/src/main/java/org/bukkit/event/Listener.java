package org.bukkit.event;

/** Stand-in of Bukkit's Listener marker. */
public interface Listener { }
