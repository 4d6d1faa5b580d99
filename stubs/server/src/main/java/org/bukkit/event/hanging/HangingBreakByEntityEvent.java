package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in of Bukkit's HangingBreakByEntityEvent. */
public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Entity hanging;
    private final Entity remover;

    /**
     * Extends Event directly; Bukkit's extends HangingBreakEvent, with a removal cause.
     */
    public HangingBreakByEntityEvent(Entity hanging, Entity remover) { this.hanging = hanging; this.remover = remover; }

    public Entity getEntity() { return hanging; }
    public Entity getRemover() { return remover; }
}
