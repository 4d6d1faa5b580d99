package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in of Bukkit's VehicleDamageEvent. */
public class VehicleDamageEvent extends Event implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Entity vehicle;
    private final Entity attacker;
    private double damage;

    public VehicleDamageEvent(Entity vehicle, Entity attacker, double damage) { this.vehicle = vehicle; this.attacker = attacker; this.damage = damage; }

    public Entity getVehicle() { return vehicle; }
    public Entity getAttacker() { return attacker; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
}
