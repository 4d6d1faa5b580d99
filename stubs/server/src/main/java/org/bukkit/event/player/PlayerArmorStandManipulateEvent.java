package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerArmorStandManipulateEvent. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    /**
     * Holds no items or slot, unlike Bukkit's event.
     */
    public PlayerArmorStandManipulateEvent(Player who, Entity armorStand) { super(who, armorStand); }
}
