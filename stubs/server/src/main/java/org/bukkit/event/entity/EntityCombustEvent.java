package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in of Bukkit's EntityCombustEvent. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private float duration;

    public EntityCombustEvent(Entity combustee, float duration) { super(combustee); this.duration = duration; }

    public float getDuration() { return duration; }
    public void setDuration(float duration) { this.duration = duration; }
}
