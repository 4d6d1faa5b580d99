/*
 * Holds an entity's UUID, type, location, custom name and flags in plain fields, which the world's
 * entity list and the console describe line read back.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** Stand-in of a world entity (villager NPCs, dropped items…): location, custom name and the flags plug-ins set. */
public class StandinEntity implements LivingEntity {
    final Host host;
    final UUID uuid;
    final EntityType type;
    Location location;
    private String customName;
    private boolean customNameVisible, invulnerable, silent, persistent = true, ai = true, collidable = true, removeWhenFarAway;
    private final Set<String> tags = new LinkedHashSet<>();
    volatile boolean dead;

    StandinEntity(Host host, UUID uuid, EntityType type, Location location) {
        this.host = host; this.uuid = uuid; this.type = type; this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    /**
     * Without a custom name this falls back to the enum constant name such as VILLAGER, not the
     * readable type name Bukkit gives.
     */
    @Override public String getName() { return customName != null ? customName : type.name(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Server getServer() { return host; }
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public void remove() { dead = true; host.world.entities.remove(this); }
    @Override public boolean isDead() { return dead; }
    /**
     * Only removal makes this false here, whereas Bukkit also reports false when the entity is not
     * in a loaded chunk.
     */
    @Override public boolean isValid() { return !dead; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean flag) { silent = flag; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean flag) { persistent = flag; }
    @Override public boolean hasAI() { return ai; }
    @Override public void setAI(boolean flag) { ai = flag; }
    @Override public boolean isCollidable() { return collidable; }
    @Override public void setCollidable(boolean flag) { collidable = flag; }
    @Override public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    @Override public void setRemoveWhenFarAway(boolean flag) { removeWhenFarAway = flag; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean leaveVehicle() { return false; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e != this && Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    /** {@code 1a2b3c4d VILLAGER "name" x y z} plus the flags that differ from a plain mob. */
    String describe() {
        return uuid.toString().substring(0, 8) + " " + type + (customName != null ? " \"" + org.bukkit.ChatColor.stripColor(customName) + "\"" : "")
                + String.format(java.util.Locale.ROOT, " %.1f %.1f %.1f", location.getX(), location.getY(), location.getZ())
                + (invulnerable ? " invulnerable" : "") + (ai ? "" : " noAI") + (silent ? " silent" : "") + (collidable ? "" : " noCollide")
                + (tags.isEmpty() ? "" : " tags=" + tags);
    }

    @Override public String toString() { return "Standin" + type + "{" + uuid + "}"; }

    /** A dropped item. */
    static final class Dropped extends StandinEntity implements Item {
        private final ItemStack stack;
        Dropped(Host host, Location loc, ItemStack stack) { super(host, UUID.randomUUID(), EntityType.ITEM, loc); this.stack = stack; }
        @Override public ItemStack getItemStack() { return stack; }
    }
}
