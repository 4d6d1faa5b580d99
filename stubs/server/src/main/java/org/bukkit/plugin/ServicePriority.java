package org.bukkit.plugin;

/** Stand-in of Bukkit's ServicePriority. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
