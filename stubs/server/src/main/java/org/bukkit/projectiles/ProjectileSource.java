package org.bukkit.projectiles;

/** Stand-in of Bukkit's ProjectileSource. */
public interface ProjectileSource { }
