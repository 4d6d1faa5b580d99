package org.bukkit.boss;

/** Stand-in of Bukkit's BarColor. */
public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
