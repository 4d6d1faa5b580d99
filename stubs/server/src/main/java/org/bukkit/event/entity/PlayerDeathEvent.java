package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** Stand-in of Bukkit's PlayerDeathEvent (an EntityDeathEvent of a player). */
public class PlayerDeathEvent extends EntityEvent {
    private String deathMessage;

    /**
     * Extends EntityEvent, not Bukkit's EntityDeathEvent, so there are no drops.
     */
    public PlayerDeathEvent(Player player, String deathMessage) { super(player); this.deathMessage = deathMessage; }

    @Override public Player getEntity() { return (Player) entity; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }
}
