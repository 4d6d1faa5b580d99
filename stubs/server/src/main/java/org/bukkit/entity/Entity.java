/*
 * Declares the entity members the plug-ins use; Bukkit's Entity has many more.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/** Stand-in of Bukkit's Entity: the members the plug-ins call (some only by reflection). */
public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    Server getServer();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    void remove();
    boolean isDead();
    boolean isValid();
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    boolean isSilent();
    void setSilent(boolean flag);
    boolean isPersistent();
    void setPersistent(boolean flag);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean isInsideVehicle();
    boolean leaveVehicle();
}
