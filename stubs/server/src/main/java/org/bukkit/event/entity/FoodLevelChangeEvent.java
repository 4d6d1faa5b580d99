package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/** Stand-in of Bukkit's FoodLevelChangeEvent. */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private int level;

    public FoodLevelChangeEvent(HumanEntity what, int level) { super(what); this.level = level; }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public int getFoodLevel() { return level; }
    /**
     * Keeps any level as given, unlike Bukkit, which clamps it to 0 through 20.
     */
    public void setFoodLevel(int level) { this.level = level; }
}
