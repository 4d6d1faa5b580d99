package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** Stand-in of Bukkit's World. */
public interface World {
    String getName();
    UUID getUID();
    Location getSpawnLocation();
    List<Entity> getEntities();
    List<Player> getPlayers();
    Entity spawnEntity(Location loc, EntityType type);
    org.bukkit.entity.Item dropItemNaturally(Location loc, org.bukkit.inventory.ItemStack item);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    void save();
}
