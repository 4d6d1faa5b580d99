package org.bukkit.event;

/** Stand-in of Bukkit's EventPriority: handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
