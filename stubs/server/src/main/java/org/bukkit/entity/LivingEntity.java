/*
 * Adds eye location, AI, collision and despawn settings.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in of Bukkit's LivingEntity. */
public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();
    boolean hasAI();
    void setAI(boolean ai);
    boolean isCollidable();
    void setCollidable(boolean collidable);
    boolean getRemoveWhenFarAway();
    void setRemoveWhenFarAway(boolean remove);
}
