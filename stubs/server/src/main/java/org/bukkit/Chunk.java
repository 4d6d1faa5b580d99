package org.bukkit;

import org.bukkit.entity.Entity;

/** Stand-in of Bukkit's Chunk. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
}
