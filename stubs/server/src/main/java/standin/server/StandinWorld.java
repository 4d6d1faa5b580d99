/*
 * Imitates a Bukkit world with a fixed spawn, chunks that always count as loaded, and an in-memory
 * entity list that online players are added to on each read.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in of the one world {@code world}: spawn 0,64,0, its entities; every chunk counts as loaded. */
public class StandinWorld implements World {
    private final Host host;
    private final String name;
    private final UUID uid;
    final List<StandinEntity> entities = new CopyOnWriteArrayList<>();

    StandinWorld(Host host, String name) {
        this.host = host; this.name = name; this.uid = UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public Chunk getChunkAt(int x, int z) { return new StandinChunk(x, z); }
    /**
     * Only prints a line, whereas Bukkit writes the world to disk.
     */
    @Override public void save() { host.print("[server] saved world " + name); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : host.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public Entity spawnEntity(Location loc, EntityType type) {
        StandinEntity e = new StandinEntity(host, UUID.randomUUID(), type, loc.clone());
        entities.add(e);
        return e;
    }

    @Override
    public Item dropItemNaturally(Location loc, ItemStack item) {
        // The item lands at the exact location given, without the random offset that Bukkit's
        // dropItemNaturally adds.
        StandinEntity.Dropped e = new StandinEntity.Dropped(host, loc.clone(), item.clone());
        entities.add(e);
        host.print(String.format(java.util.Locale.ROOT, "[drop] %s x%d at %.1f %.1f %.1f", item.getType(), item.getAmount(), loc.getX(), loc.getY(), loc.getZ()));
        return e;
    }

    @Override public String toString() { return "StandinWorld{name=" + name + "}"; }

    /** A 16x16 column of the world. */
    final class StandinChunk implements Chunk {
        private final int x, z;
        StandinChunk(int x, int z) { this.x = x; this.z = z; }
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandinWorld.this; }
        @Override public Entity[] getEntities() {
            List<Entity> out = new ArrayList<>();
            for (Entity e : StandinWorld.this.getEntities()) {
                Location l = e.getLocation();
                if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) out.add(e);
            }
            return out.toArray(new Entity[0]);
        }
        @Override public boolean equals(Object o) { return o instanceof StandinChunk && ((StandinChunk) o).x == x && ((StandinChunk) o).z == z; }
        @Override public int hashCode() { return 31 * x + z; }
        @Override public String toString() { return "Chunk{" + name + "," + x + "," + z + "}"; }
    }
}
