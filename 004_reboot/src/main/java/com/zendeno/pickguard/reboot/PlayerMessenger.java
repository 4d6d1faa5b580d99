package com.zendeno.pickguard.reboot;

import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Best-effort, version-tolerant player messaging: action bar, tab footer, titles and the boss-fight
 * boss bar. Every method resolves its Bukkit member through {@link ReflectionUtil} (so it degrades to
 * a no-op or an older mechanism on servers that lack it) and absorbs {@link RuntimeException}.
 *
 * <p>{@code packetFailed} is {@code volatile} so the once-only "packet path failed" latch is safe if
 * it is read from another thread. The lazily created boss bar is guarded by synchronizing the
 * boss-bar methods.
 */
public final class PlayerMessenger {

    /** Set once the packet-based fallback fails, so it is never retried. */
    private volatile boolean packetFailed;

    /** Lazily created boss bar instance (type {@code org.bukkit.boss.BossBar}), or {@code null}. */
    private Object bossBar;
    /**
     * This is kept separate from bossBar so a failed creation, which leaves bossBar null, is not
     * retried on every call.
     */
    private boolean bossBarInitialized;

    /** {@code true} if this server exposes the {@code org.bukkit.boss.BossBar} API. */
    public static boolean isBossBarAvailable() {
        return ReflectionUtil.classExists("org.bukkit.boss.BossBar");
    }

    // ------------------------------------------------------------------ footer

    /** Sets the tab-list footer. Returns {@code true} if the footer was applied. */
    public static boolean setFooter(final Player player, final String footer) {
        // A null method means this server lacks the setter, and the caller gets false. Only
        // RuntimeException is absorbed on invoke.
        Method method = ReflectionUtil.getCachedMethod(player.getClass(), "setPlayerListFooter", String.class);
        if (method == null) {
            return false;
        }
        try {
            ReflectionUtil.invokeMethod(method, player, footer);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------ action bar

    /**
     * Sends {@code message} to the player's action bar. Cascades through progressively older
     * mechanisms — {@code Player#sendActionBar(String)}, the BungeeCord spigot ACTION_BAR chat
     * component, and finally a version-specific chat packet in the action-bar position.
     */
    public void sendActionBar(final Player player, final String message) {
        // 1) Player#sendActionBar(String)
        Method direct = ReflectionUtil.getCachedMethod(player.getClass(), "sendActionBar", String.class);
        if (direct != null) {
            try {
                ReflectionUtil.invokeMethod(direct, player, message);
                return;
            } catch (RuntimeException ignored) {
                // fall through to the next mechanism
            }
        }

        // 2) Spigot action bar via player.spigot().sendMessage(ChatMessageType.ACTION_BAR, components)
        try {
            Class<?> chatMessageType = Class.forName("net.md_5.bungee.api.ChatMessageType");
            // enumValue returns null when the constant is missing. The send below is then skipped
            // and the packet path runs.
            Object actionBarType = enumValue(chatMessageType, "ACTION_BAR");

            Player.Spigot spigot = player.spigot();
            BaseComponent[] components = TextComponent.fromLegacyText(message);
            Method send = ReflectionUtil.getCachedMethod(spigot.getClass(), "sendMessage", chatMessageType, BaseComponent[].class);
            if (send != null && actionBarType != null) {
                ReflectionUtil.invokeMethod(send, spigot, actionBarType, components);
                return;
            }
        } catch (ClassNotFoundException ignored) {
            // BungeeCord chat API not present -- fall through to the packet path.
        } catch (RuntimeException ignored) {
            // fall through to the packet path.
        }

        // 3) Last resort: a chat packet with the action-bar position.
        sendChatFallback(player, message);
    }

    private void sendChatFallback(final Player player, final String message) {
        // Once the packet path has failed, it is skipped for the rest of this instance's life, so
        // each call does not repeat a failing reflective lookup.
        if (packetFailed) {
            return;
        }
        sendPackets(player, message);
    }

    private void sendPackets(final Player player, final String message) {
        try {
            // The version is the last segment of the server implementation's package, for example
            // "org.bukkit.craftbukkit.v1_8_R3" gives "v1_8_R3". Without a version segment the
            // class lookups below fail and latch packetFailed.
            String version = getPackageVersion();
            String nmsPrefix = "net.minecraft.server." + version + ".";

            // CraftPlayer#getHandle() -> EntityPlayer
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            // EntityPlayer#playerConnection (public field)
            Object connection = handle.getClass().getField("playerConnection").get(handle);

            Class<?> chatBase = Class.forName(nmsPrefix + "IChatBaseComponent");
            Class<?> serializer = Class.forName(nmsPrefix + "IChatBaseComponent$ChatSerializer");
            // JsonPrimitive escapes quotes and backslashes, so the message lands as a valid JSON
            // string literal. For example, hi"x becomes "hi\"x".
            Object component = serializer.getMethod("a", String.class)
                    .invoke(null, "{\"text\":" + new JsonPrimitive(message).toString() + "}");

            // position byte 2 = action bar
            Class<?> packetClass = Class.forName(nmsPrefix + "PacketPlayOutChat");
            Object packet = packetClass.getConstructor(chatBase, byte.class).newInstance(component, (byte) 2);

            Class<?> packetInterface = Class.forName(nmsPrefix + "Packet");
            connection.getClass().getMethod("sendPacket", packetInterface).invoke(connection, packet);
        } catch (Throwable error) {
            // Any failure, including a class missing on newer servers, turns the packet path off
            // for good on this instance.
            packetFailed = true;
        }
    }

    private static String getPackageVersion() {
        String name = Bukkit.getServer().getClass().getPackage().getName();
        int lastDot = name.lastIndexOf('.');
        return name.substring(lastDot + 1);
    }

    // ------------------------------------------------------------------ titles

    /** Shows a brief title/subtitle (best-effort; absorbs failures). */
    public static void sendTitle(final Player player, final String title, final String subtitle) {
        Method fancy = ReflectionUtil.getCachedMethod(player.getClass(), "sendTitle", String.class, String.class, int.class, int.class, int.class);
        try {
            if (fancy != null) {
                // Timings are in ticks: fade-in 0, stay 25 (1.25 s at 20 TPS), fade-out 5.
                ReflectionUtil.invokeMethod(fancy, player, title, subtitle, 0, 25, 5);
                return;
            }
            // The two-argument overload leaves timings to the server.
            Method basic = ReflectionUtil.getCachedMethod(player.getClass(), "sendTitle", String.class, String.class);
            if (basic != null) {
                ReflectionUtil.invokeMethod(basic, player, title, subtitle);
            }
        } catch (RuntimeException ignored) {
            // best-effort
        }
    }

    // ------------------------------------------------------------------ boss bar

    /**
     * Get-or-create the boss bar. Returns {@code null} when the server lacks the boss-bar API.
     * Creation is attempted only once.
     */
    public synchronized Object getOrCreateBossBar() {
        if (bossBarInitialized) {
            return bossBar;
        }
        // The flag is set before the attempt, so it means "creation attempted", not "succeeded". A
        // failure is never retried.
        bossBarInitialized = true;
        try {
            Class<?> barColor = Class.forName("org.bukkit.boss.BarColor");
            Class<?> barStyle = Class.forName("org.bukkit.boss.BarStyle");
            Class<?> barFlag = Class.forName("org.bukkit.boss.BarFlag");
            Server server = Bukkit.getServer();
            Method create = ReflectionUtil.getCachedMethod(
                    server.getClass(), "createBossBar", String.class, barColor, barStyle, Array.newInstance(barFlag, 0).getClass());
            if (create != null) {
                bossBar = ReflectionUtil.invokeMethod(create, server,
                        "", enumValue(barColor, "RED"), enumValue(barStyle, "SOLID"), Array.newInstance(barFlag, 0));
            }
        } catch (Throwable ignored) {
            bossBar = null;
        }
        return bossBar;
    }

    /** Shows/updates the boss bar to {@code player}. */
    public synchronized void updateBossBar(final Player player, final String title, final double progress) {
        Object bar = getOrCreateBossBar();
        if (bar == null) {
            return;
        }
        invokeReflective(bar, "setTitle", new Class[] {String.class}, title);
        invokeReflective(bar, "setProgress", new Class[] {double.class}, progress);
        // The player is added only if not already shown the bar. When getPlayers is unavailable,
        // isPlayerInBar is false and addPlayer is attempted every call.
        if (!isPlayerInBar(bar, player)) {
            invokeReflective(bar, "addPlayer", new Class[] {Player.class}, player);
        }
    }

    /** Removes {@code player} from the boss bar without touching other shown players. */
    public synchronized void removeFromBossBar(final Player player) {
        // The flag is read directly so that removal never creates a bar just to remove someone
        // from it.
        Object bar = bossBarInitialized ? bossBar : null;
        if (bar != null && isPlayerInBar(bar, player)) {
            invokeReflective(bar, "removePlayer", new Class[] {Player.class}, player);
        }
    }

    /** Removes every shown player from the bar. */
    public synchronized void clearBossBar() {
        Object bar = bossBarInitialized ? bossBar : null;
        if (bar != null) {
            invokeReflective(bar, "removeAll", new Class[0]);
        }
    }

    private static boolean isPlayerInBar(final Object bar, final Player player) {
        Object players = invokeReflective(bar, "getPlayers", new Class[0]);
        // A missing or failing getPlayers yields null, which counts as "not in the bar".
        return players instanceof Collection && ((Collection<?>) players).contains(player);
    }

    // -------------------------------------------------- boss-fight detection

    /**
     * Returns {@code true} when {@code player} is participating in a raid, Ender Dragon, or Wither
     * boss fight. Resolved at runtime (no hard link to version-specific entity classes) and
     * best-effort: thrown {@link RuntimeException}s are absorbed and treated as "not fighting".
     */
    public static boolean isBossFightActive(final Player player) {
        try {
            World world = player.getWorld();

            // Ender Dragon fight whose boss bar includes this player.
            Object battle = invokeReflective(world, "getEnderDragonBattle", new Class[0]);
            if (battle != null) {
                Object dragonBar = invokeReflective(battle, "getBossBar", new Class[0]);
                if (containsPlayer(dragonBar, player)) {
                    return true;
                }
            }

            // Wither fight: a nearby Wither without a boss bar, or whose boss bar includes this player.
            for (Entity entity : player.getNearbyEntities(64, 64, 64)) {
                // The type is compared by name rather than by enum constant, so the check does not
                // link to a specific EntityType member.
                if ("WITHER".equals(entity.getType().name())) {
                    Object witherBar = invokeReflective(entity, "getBossBar", new Class[0]);
                    // A Wither whose bar cannot be read (method absent or failed) counts as an
                    // active fight, so the check errs toward "fighting".
                    if (witherBar == null || containsPlayer(witherBar, player)) {
                        return true;
                    }
                }
            }

            // Raid nearby; an unknown status counts as ongoing.
            Object raid = invokeReflective(world, "locateNearestRaid",
                    new Class[] {Location.class, int.class}, player.getLocation(), 96);
            if (raid != null) {
                Object status = invokeReflective(raid, "getStatus", new Class[0]);
                // String.valueOf on an enum gives its name. A raid returns false only when its
                // status is known and is not ONGOING. A null status counts as ongoing.
                if (status != null && !"ONGOING".equals(String.valueOf(status))) {
                    return false;
                }
                return true;
            }
        } catch (RuntimeException ignored) {
            // best-effort detection
        }
        // This is also the result when a RuntimeException aborts detection partway through.
        return false;
    }

    private static boolean containsPlayer(final Object bossBar, final Player player) {
        if (bossBar == null) {
            return false;
        }
        Object players = invokeReflective(bossBar, "getPlayers", new Class[0]);
        return players instanceof Collection && ((Collection<?>) players).contains(player);
    }

    private static Object invokeReflective(final Object target, final String methodName,
            final Class<?>[] paramTypes, final Object... args) {
        if (target == null) {
            return null;
        }
        // Null means the class has no public method with exactly these parameter types.
        Method method = ReflectionUtil.getCachedMethod(target.getClass(), methodName, paramTypes);
        if (method == null) {
            return null;
        }
        try {
            return ReflectionUtil.invokeMethod(method, target, args);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(final Class<?> enumClass, final String name) {
        try {
            // The raw cast is needed because enumClass is Class<?>. A missing constant or a
            // non-enum class throws IllegalArgumentException, which becomes null.
            return Enum.valueOf((Class) enumClass, name);
        } catch (RuntimeException notFound) {
            return null;
        }
    }
}
