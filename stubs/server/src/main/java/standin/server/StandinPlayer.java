package standin.server;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in of a player kept by the host (online or not): what it is sent is printed as {@code [Name kind] text}. */
public class StandinPlayer extends StandinEntity implements Player {
    final String name;
    private String displayName;
    InetSocketAddress address;
    volatile boolean op;
    volatile boolean online;
    final Map<String, Boolean> perms = new HashMap<>();
    final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    volatile InventoryView view;
    long firstPlayed, lastPlayed;
    private final Spigot spigot = new PlayerSpigot(this);

    /** Player.Spigot of the stand-in: components are sent as legacy text (chat or action bar). */
    public static final class PlayerSpigot extends Spigot {
        private final StandinPlayer player;
        PlayerSpigot(StandinPlayer player) { this.player = player; }
        @Override public void sendMessage(BaseComponent... components) { player.sendMessage(TextComponent.toLegacyText(components)); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) player.sendActionBar(TextComponent.toLegacyText(components)); else sendMessage(components);
        }
    }

    StandinPlayer(Host host, String name, UUID uuid) {
        super(host, uuid, EntityType.PLAYER, host.world.getSpawnLocation());
        this.name = name;
        this.displayName = name;
    }

    private void show(String kind, String text) { host.print("[" + name + (kind.isEmpty() ? "" : " " + kind) + "] " + (text == null ? "" : text)); }

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null ? this.name : name; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean hasPermission(String node) { return host.permitted(this, node); }
    @Override public Spigot spigot() { return spigot; }

    @Override public void sendMessage(String message) { host.tell(this, message); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !title.isEmpty()) show("title", title);
        if (subtitle != null && !subtitle.isEmpty()) show("subtitle", subtitle);
    }
    @Override public void resetTitle() { show("title", "(reset)"); }
    /** Paper's action bar (reached by reflection). */
    public void sendActionBar(String message) { show("actionbar", message); }
    @Override public void setPlayerListFooter(String footer) { show("footer", footer); }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { show("sound", sound); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { show("sound", sound.name()); }
    @Override public void kickPlayer(String message) { host.kick(this, message); }
    @Override public boolean performCommand(String command) { return host.dispatchCommand(this, command); }
    @Override public void chat(String message) { host.chat(this, message); }

    @Override
    public boolean teleport(Location to) {
        if (online) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
            host.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            to = event.getTo();
        }
        super.teleport(to);
        host.print(String.format(java.util.Locale.ROOT, "[%s teleport] %s %.1f %.1f %.1f", name, to.getWorld() == null ? null : to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
        return true;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    @Override public void setItemInHand(ItemStack item) { inventory.setItemInMainHand(item); }
    @Override public InventoryView getOpenInventory() { InventoryView v = view; return v != null ? v : new InventoryView(inventory, inventory, this, "Crafting"); }

    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        String title = inv instanceof StandinInventory ? ((StandinInventory) inv).title : "Chest";
        InventoryView v = new InventoryView(inv, inventory, this, title);
        if (inv instanceof StandinInventory) ((StandinInventory) inv).viewers.add(this);
        view = v;
        show("open", title);
        return v;
    }

    @Override
    public void closeInventory() {
        InventoryView v = view;
        view = null;
        if (v != null && v.getTopInventory() instanceof StandinInventory) ((StandinInventory) v.getTopInventory()).viewers.remove(this);
    }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}
