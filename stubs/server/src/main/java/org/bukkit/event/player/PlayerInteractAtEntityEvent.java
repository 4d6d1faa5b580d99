package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerInteractAtEntityEvent. */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    /**
     * Has no clicked position, unlike Bukkit's event.
     */
    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity) { super(who, clickedEntity); }
}
