package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in of Bukkit's PlayerInteractEntityEvent. */
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    protected Entity clickedEntity;

    /**
     * Records no hand, unlike Bukkit's event, which also holds the hand used.
     */
    public PlayerInteractEntityEvent(Player who, Entity clickedEntity) { super(who); this.clickedEntity = clickedEntity; }

    public Entity getRightClicked() { return clickedEntity; }
}
