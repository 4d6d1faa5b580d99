/*
 * Runs the plug-ins in one process with no network and no game: players, chat and actions come
 * only from console lines, there is a single world, and everything shown to players or the console
 * is printed to standard output and kept in memory, where a real server would send it to clients.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in of the Minecraft server (host), not a rebuilt server: loads the plug-ins, runs a main thread that ticks
 * 20 times a second, keeps players, one world and a Vault economy, and reads console lines (see {@link #console}).
 * Everything sent to players or the console is printed as one line each and kept for tests ({@link #output}).
 */
public class Host implements Server {
    final Path folder;
    final Logger logger = Logger.getAnonymousLogger();
    final StandinWorld world = new StandinWorld(this, "world");
    final StandinPlugins plugins = new StandinPlugins(this);
    final StandinEconomy economy = new StandinEconomy(this);
    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "Standin async");
        t.setDaemon(true);
        return t;
    });
    final StandinScheduler scheduler = new StandinScheduler(this, pool);
    private final List<String> out = new ArrayList<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<UUID, StandinPlayer> known = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<BanList.Type, Bans> bans = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final ConsoleCommandSender console = new Console();
    private final String motd = "A Minecraft Server";
    private final int maxPlayers = 20;

    Host(Path folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        Handler handler = new Handler() {
            private final Formatter f = new java.util.logging.SimpleFormatter();
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + r.getLevel().getName() + "] ", f.formatMessage(r));
                if (r.getThrown() != null) print(r.getThrown().toString());
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        handler.setLevel(Level.INFO);
        logger.addHandler(handler);
    }

    // ------------------------------------------------------------------ harness

    /** Starts a host in {@code folder} (server root) with the given plug-ins (jar files or class folders holding plugin.yml). */
    public static Host start(Path folder, Path... pluginPaths) {
        Host host = new Host(folder.toAbsolutePath());
        Bukkit.setServer(host);
        HandlerList.unregisterAll();
        host.mainThread.start();
        host.onMain(() -> {
            Vault vault = new Vault();
            host.plugins.add(vault, new PluginDescriptionFile(new ByteArrayInputStream(
                    "name: Vault\nversion: 1.7.3-standin\nmain: standin.server.Host$Vault\n".getBytes(StandardCharsets.UTF_8))), Host.class.getClassLoader(), null);
            host.plugins.enablePlugin(vault);
            host.plugins.register(Economy.class, host.economy, vault, ServicePriority.Normal);
            host.plugins.load(Arrays.asList(pluginPaths));
            for (org.bukkit.plugin.Plugin p : host.plugins.getPlugins()) host.plugins.enablePlugin(p);
            host.print("[server] Done");
        });
        return host;
    }

    /** The Vault plug-in of the stand-in (it provides {@link StandinEconomy}). */
    public static final class Vault extends JavaPlugin { }

    /** Every printed line so far, colour codes stripped. */
    public List<String> output() { synchronized (out) { return new ArrayList<>(out); } }

    /** The text lines player {@code name} was sent (chat and messages). */
    public List<String> received(String name) { return new ArrayList<>(received.getOrDefault(name, List.of())); }

    /** True once a printed line contains {@code fragment}; false at timeout. */
    public boolean waitFor(String fragment, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            if (output().stream().anyMatch(l -> l.contains(fragment))) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** {@code java -cp … standin.server.Host [folder]}: loads folder/plugins/*.jar, reads console lines until stop/EOF. */
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args.length > 0 ? args[0] : ".");
        Files.createDirectories(folder.resolve("plugins"));
        Path[] jars;
        try (Stream<Path> s = Files.list(folder.resolve("plugins"))) { jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toArray(Path[]::new); }
        Host host = start(folder, jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.running.get() && (line = in.readLine()) != null) {
            if (!line.isBlank()) host.console(line);
        }
        host.stop();
    }

    /** Disables the plug-ins (reverse order) and stops the threads. */
    public void stop() {
        if (running.get()) {
            onMain(() -> {
                if (!running.get()) return;
                List<org.bukkit.plugin.Plugin> list = new ArrayList<>(plugins.plugins);
                java.util.Collections.reverse(list);
                for (StandinPlayer p : online) quit(p, null);
                for (org.bukkit.plugin.Plugin p : list) plugins.disablePlugin(p);
                print("[server] Stopped");
                running.set(false);
            });
        }
        if (Thread.currentThread() != mainThread) {
            try { mainThread.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            pool.shutdownNow();
        }
    }

    // ------------------------------------------------------------------ main thread

    private void loop() {
        long nextTick = System.currentTimeMillis() + 50;
        while (running.get()) {
            try {
                long now = System.currentTimeMillis();
                if (now >= nextTick) {
                    scheduler.tick();
                    nextTick = Math.max(nextTick + 50, now - 1000);
                    continue;
                }
                Runnable job = inbox.poll(nextTick - now, TimeUnit.MILLISECONDS);
                if (job != null) job.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception on the main thread", t);
            }
        }
        Runnable left;
        while ((left = inbox.poll()) != null) left.run();
    }

    /** Runs {@code job} on the main thread and waits for it. */
    void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) { job.run(); return; }
        FutureTask<Void> f = new FutureTask<>(job, null);
        inbox.add(f);
        while (true) {
            try {
                f.get(100, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                if (!mainThread.isAlive() && !f.isDone()) { f.run(); return; }
            } catch (ExecutionException e) {
                logger.log(Level.SEVERE, "Console line failed", e.getCause());
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ------------------------------------------------------------------ printing

    /** Prints each line of {@code text} behind {@code prefix}, colour codes stripped. */
    void print(String prefix, String text) {
        for (String line : String.valueOf(text).split("\n", -1)) print(prefix + line);
    }

    void print(String line) {
        String s = ChatColor.stripColor(line);
        synchronized (out) { out.add(s); }
        System.out.println(s);
    }

    void tell(StandinPlayer p, String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) {
            print("[" + p.name + "] " + line);
            received.computeIfAbsent(p.name, k -> new CopyOnWriteArrayList<>()).add(ChatColor.stripColor(line));
        }
    }

    private void deliver(Collection<? extends Player> to, String text) {
        for (Player p : to) for (String line : text.split("\n", -1))
            received.computeIfAbsent(p.getName(), k -> new CopyOnWriteArrayList<>()).add(ChatColor.stripColor(line));
    }

    /** The console sender: prints {@code [console] text}, has every permission. */
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { if (message != null) print("[console] ", message); }
        @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public Server getServer() { return Host.this; }
    }

    // ------------------------------------------------------------------ console

    /** One console line (first word, see README); any other line is a console command. Returns once the main thread handled it. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        String word = w[0].toLowerCase(Locale.ROOT);
        try {
            if (word.equals("join") && w.length > 1) join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
            else if (word.equals("chat") && w.length > 2) { StandinPlayer p = onlinePlayer(w[1]); if (p != null) chat(p, rest(line, 2)); }
            else if (word.equals("stop")) stop();
            else onMain(() -> word(w, line));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Console line failed: " + line, e);
        }
    }

    /** The text after the first {@code n} words of {@code line}. */
    private static String rest(String line, int n) {
        String s = line.replaceFirst("^\\s+", "");
        for (int i = 0; i < n; i++) s = s.replaceFirst("^\\S+\\s?", "");
        return s;
    }

    private StandinPlayer onlinePlayer(String name) {
        for (StandinPlayer p : online) if (p.name.equalsIgnoreCase(name)) return p;
        print("[error] " + name + " is not online");
        return null;
    }

    private StandinEntity entity(String ref) {
        String r = ref.toLowerCase(Locale.ROOT);
        for (StandinEntity e : world.entities) if (e.uuid.toString().startsWith(r)) return e;
        for (StandinEntity e : world.entities)
            if (e.getCustomName() != null && ChatColor.stripColor(e.getCustomName()).toLowerCase(Locale.ROOT).contains(r)) return e;
        print("[error] no entity " + ref);
        return null;
    }

    private static String state(Cancellable c) { return c.isCancelled() ? "cancelled" : "allowed"; }

    private void word(String[] w, String line) {
        String word = w[0].toLowerCase(Locale.ROOT);
        StandinPlayer p = null;
        if (w.length > 1 && Set.of("quit", "cmd", "move", "die", "hold", "inv", "pinv", "click", "drag", "interact", "break", "advance").contains(word)) {
            p = onlinePlayer(w[1]);
            if (p == null) return;
        }
        switch (word) {
            case "quit": quit(p, "\u00A7e" + p.name + " left the game"); break;
            case "cmd": {
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + rest(line, 2).replaceFirst("^/", ""));
                plugins.callEvent(e);
                if (!e.isCancelled()) dispatchCommand(p, e.getMessage().substring(1));
                break;
            }
            case "op": case "deop": {
                OfflinePlayer o = getOfflinePlayer(w[1]);
                o.setOp(word.equals("op"));
                print("[console] " + (word.equals("op") ? "Made " + w[1] + " a server operator" : "Made " + w[1] + " no longer a server operator"));
                break;
            }
            case "perm": {
                StandinPlayer o = (StandinPlayer) getOfflinePlayer(w[1]);
                o.perms.put(w[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(w[3]));
                print("[console] " + o.name + ": " + w[2] + " = " + Boolean.parseBoolean(w[3]));
                break;
            }
            case "move": {
                Location from = p.getLocation();
                Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        w.length > 6 ? Float.parseFloat(w[5]) : from.getYaw(), w.length > 6 ? Float.parseFloat(w[6]) : from.getPitch());
                PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
                plugins.callEvent(e);
                if (!e.isCancelled()) p.location = e.getTo().clone();
                print(String.format(Locale.ROOT, "[%s move] %s %.1f %.1f %.1f", p.name, state(e), p.location.getX(), p.location.getY(), p.location.getZ()));
                break;
            }
            case "die": {
                PlayerDeathEvent e = new PlayerDeathEvent(p, p.name + " died");
                plugins.callEvent(e);
                if (e.getDeathMessage() != null && !e.getDeathMessage().isEmpty()) broadcastMessage(e.getDeathMessage());
                // The player goes straight to spawn with no respawn step, so no PlayerRespawnEvent
                // is called, unlike a real server.
                p.location = world.getSpawnLocation();
                break;
            }
            case "ping": {
                ServerListPingEvent e = new ServerListPingEvent(InetAddress.getLoopbackAddress(), motd, online.size(), maxPlayers);
                plugins.callEvent(e);
                print("[ping] ", e.getMotd());
                print("[ping] players " + online.size() + "/" + e.getMaxPlayers());
                break;
            }
            case "hold": {
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                p.setItemInHand(item);
                print("[" + p.name + " hold] " + item.getType() + " x" + item.getAmount());
                break;
            }
            case "inv": case "pinv": {
                StandinInventory inv = word.equals("inv") && p.view != null && p.view.getTopInventory() instanceof StandinInventory
                        ? (StandinInventory) p.view.getTopInventory() : p.inventory;
                print("[" + p.name + " " + word + "] " + inv.title);
                for (String s : inv.describe()) print("[" + p.name + " " + word + "] " + s);
                break;
            }
            case "click": {
                InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2]),
                        w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                plugins.callEvent(e);
                print("[" + p.name + " click] " + w[2] + " " + e.getClick() + " " + state(e));
                break;
            }
            case "drag": {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 2; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
                InventoryDragEvent e = new InventoryDragEvent(p.getOpenInventory(), slots);
                plugins.callEvent(e);
                print("[" + p.name + " drag] " + slots + " " + state(e));
                break;
            }
            case "break": {
                BlockBreakEvent e = new BlockBreakEvent(p);
                plugins.callEvent(e);
                print("[" + p.name + " break] " + state(e));
                break;
            }
            case "advance":
                plugins.callEvent(new PlayerAdvancementDoneEvent(p, new StandinAdvancement(w[2], w.length > 3 ? rest(line, 3) : null)));
                break;
            case "plugin": {
                org.bukkit.plugin.Plugin target = plugins.getPlugin(w[2]);
                if (target == null) { print("[error] no plugin " + w[2]); return; }
                if (w[1].equalsIgnoreCase("enable")) plugins.enablePlugin(target); else plugins.disablePlugin(target);
                print("[server] " + (target.isEnabled() ? "enabled " : "disabled ") + target.getName());
                break;
            }
            case "entities":
                if (world.entities.isEmpty()) print("[entity] none");
                for (StandinEntity e : world.entities) print("[entity] " + e.describe());
                break;
            case "interact": {
                StandinEntity target = entity(w[2]);
                if (target == null) return;
                PlayerInteractEntityEvent e = new PlayerInteractEntityEvent(p, target);
                plugins.callEvent(e);
                PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, target);
                plugins.callEvent(at);
                print("[" + p.name + " interact] " + target.describe() + " " + state(e) + "/" + state(at));
                break;
            }
            case "damage": {
                StandinEntity target = entity(w[1]);
                if (target == null) return;
                StandinPlayer by = w.length > 2 ? onlinePlayer(w[2]) : null;
                EntityDamageEvent e = by != null ? new EntityDamageByEntityEvent(by, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1)
                        : new EntityDamageEvent(target, EntityDamageEvent.DamageCause.CUSTOM, 1);
                // Only the event is called here; no damage is applied afterwards, whether the
                // event ends allowed or cancelled.
                plugins.callEvent(e);
                print("[damage] " + target.describe() + " " + state(e));
                break;
            }
            case "kill": {
                StandinEntity target = entity(w[1]);
                if (target == null) return;
                target.remove();
                print("[kill] " + target.describe());
                break;
            }
            case "chunk": {
                int x = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                plugins.callEvent(new ChunkLoadEvent(world.getChunkAt(x, z), false));
                print("[chunk] load " + x + " " + z);
                break;
            }
            case "money": {
                OfflinePlayer o = getOfflinePlayer(w[1]);
                if (w.length > 2) economy.balances.put(o.getUniqueId(), Double.parseDouble(w[2]));
                print("[money] " + w[1] + " " + economy.format(economy.getBalance(o)));
                break;
            }
            case "list":
                print("[list] " + online.size() + "/" + maxPlayers + ": " + online.stream().map(x -> x.name).collect(Collectors.joining(", ")));
                break;
            case "tab": {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? console : onlinePlayer(w[1]);
                if (sender == null) return;
                String[] parts = rest(line, 2).replaceFirst("^/", "").split(" ", -1);
                Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> got = null;
                if (c instanceof PluginCommand && c.testPermissionSilent(sender))
                    got = ((PluginCommand) c).tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                if (got == null) {
                    String last = parts[parts.length - 1].toLowerCase(Locale.ROOT);
                    got = online.stream().map(x -> x.name).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).collect(Collectors.toList());
                }
                print("[" + sender.getName() + " tab] " + String.join(", ", got));
                break;
            }
            default:
                dispatchCommand(console, line.trim().replaceFirst("^/", ""));
        }
    }

    // ------------------------------------------------------------------ players

    /** The kept record of a player (online or not), made on first use. */
    private StandinPlayer record(String name, UUID id) {
        StandinPlayer p = known.computeIfAbsent(id, k -> new StandinPlayer(this, name, k));
        if (p.name == null && name != null) {
            StandinPlayer named = new StandinPlayer(this, name, id);
            named.op = p.op;
            named.perms.putAll(p.perms);
            known.put(id, named);
            return named;
        }
        return p;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, String ip) {
        // A second join under an online name is refused here, whereas a real server disconnects
        // the existing session and lets the new one in.
        if (online.stream().anyMatch(p -> p.name.equalsIgnoreCase(name))) { print("[login refused] " + name + ": already online"); return; }
        UUID id = offlineUuid(name);
        InetAddress addr;
        try { addr = InetAddress.getByName(ip); } catch (java.net.UnknownHostException e) { print("[error] bad address " + ip); return; }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, addr, id);
        if (Thread.currentThread() == mainThread) {
            try { pool.submit(() -> plugins.callEvent(pre)).get(); } catch (Exception e) { throw new IllegalStateException(e); }
        } else {
            plugins.callEvent(pre);
        }
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) { print("[login refused] " + name + ": ", pre.getKickMessage()); return; }
        onMain(() -> {
            StandinPlayer p = record(name, id);
            p.address = new InetSocketAddress(addr, 50000 + (int) (Math.random() * 10000));
            PlayerLoginEvent login = new PlayerLoginEvent(p, addr);
            // Only the name ban list is checked; a real server also refuses banned IP addresses
            // and players missing from an active whitelist.
            Bans b = bans.get(BanList.Type.NAME);
            if (b != null && b.isBanned(name)) login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server!\nReason: " + b.reason(name));
            else if (online.size() >= maxPlayers) login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
            plugins.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) { print("[login refused] " + name + ": ", login.getKickMessage()); return; }
            p.online = true;
            p.lastPlayed = System.currentTimeMillis();
            if (p.firstPlayed == 0) p.firstPlayed = p.lastPlayed;
            online.add(p);
            PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game");
            plugins.callEvent(e);
            if (e.getJoinMessage() != null && !e.getJoinMessage().isEmpty()) broadcastMessage(e.getJoinMessage());
        });
    }

    void quit(StandinPlayer p, String message) {
        if (!online.contains(p)) return;
        p.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, message);
        plugins.callEvent(e);
        online.remove(p);
        p.online = false;
        p.lastPlayed = System.currentTimeMillis();
        for (StandinBossBar bar : bossBars) bar.players.remove(p);
        if (e.getQuitMessage() != null && !e.getQuitMessage().isEmpty()) broadcastMessage(e.getQuitMessage());
    }

    void kick(StandinPlayer p, String reason) {
        if (!online.contains(p)) return;
        print("[" + p.name + " kick] ", reason == null ? "" : reason);
        // No PlayerKickEvent is called before the quit event, unlike a real server, where plug-ins
        // can cancel a kick or change its message.
        quit(p, "\u00A7e" + p.name + " left the game");
    }

    /** Chat: AsyncPlayerChatEvent (async off the main thread), then the formatted line to its recipients unless cancelled. */
    void chat(StandinPlayer p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(Thread.currentThread() != mainThread, p, text, new LinkedHashSet<>(online));
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        String line = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
        print(line);
        deliver(e.getRecipients(), line);
    }

    /** Explicit permission (also through a parent's children), else the plugin.yml default, else op. */
    boolean permitted(StandinPlayer p, String node) {
        Boolean v = explicit(p, node.toLowerCase(Locale.ROOT), 0);
        return v != null ? v : byDefault(p, node.toLowerCase(Locale.ROOT), 0);
    }

    private Boolean explicit(StandinPlayer p, String node, int depth) {
        Boolean v = p.perms.get(node);
        if (v != null || depth > 8) return v;
        for (Map.Entry<String, Boolean> parent : plugins.parentsOf(node).entrySet()) {
            Boolean pv = explicit(p, parent.getKey().toLowerCase(Locale.ROOT), depth + 1);
            if (pv != null) return pv == parent.getValue();
        }
        return null;
    }

    private boolean byDefault(StandinPlayer p, String node, int depth) {
        Object d = plugins.declaredDefault(node);
        if (d != null) {
            String s = String.valueOf(d).toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
            if (s.equals("true")) return true;
            if (s.equals("false")) return false;
            if (s.equals("!op") || s.equals("notop") || s.equals("!operator") || s.equals("notoperator")) return !p.op;
            // Any other declared value counts as op here, while Bukkit rejects an unknown default
            // value when it loads the permission.
            return p.op;
        }
        if (depth < 8) for (Map.Entry<String, Boolean> parent : plugins.parentsOf(node).entrySet())
            if (plugins.declaredDefault(parent.getKey()) != null && byDefault(p, parent.getKey(), depth + 1)) return parent.getValue();
        return p.op;
    }

    // ------------------------------------------------------------------ commands

    void registerCommand(String pluginName, PluginCommand c) {
        String prefix = pluginName.toLowerCase(Locale.ROOT) + ":";
        commands.put(prefix + c.getName().toLowerCase(Locale.ROOT), c);
        commands.putIfAbsent(c.getName().toLowerCase(Locale.ROOT), c);
        for (String a : c.getAliases()) {
            commands.put(prefix + a.toLowerCase(Locale.ROOT), c);
            commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
        }
    }

    void unregisterCommands(org.bukkit.plugin.Plugin plugin) {
        commands.values().removeIf(c -> c.getPlugin() == plugin);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] args = line.split(" ");
        String label = args[0].toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(label);
        if (c != null) {
            c.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
            return true;
        }
        // Only plug-in commands are registered, so of the built-in server commands just stop and
        // restart from the console work here, and restart only stops.
        if (sender == console && (label.equals("stop") || label.equals("restart"))) {
            print("[server] " + label);
            new Thread(this::stop, "Standin stop").start();
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    // ------------------------------------------------------------------ Server

    @Override public String getName() { return "Paper"; }
    @Override public Logger getLogger() { return logger; }
    @Override public String getVersion() { return "1.21.4-standin (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public String getMotd() { return motd; }
    @Override public int getMaxPlayers() { return maxPlayers; }
    @Override public int getPort() { return 25565; }
    /**
     * Always offline mode, so each player's UUID is the name-based one from offlineUuid, matching
     * what a real server in offline mode assigns.
     */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * Returns a copy taken now, whereas a real server returns a live read-only view that changes
     * as players join and leave.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }
    @Override public Player getPlayer(UUID id) { StandinPlayer p = known.get(id); return p != null && p.online ? p : null; }
    @Override public Player getPlayerExact(String name) { for (StandinPlayer p : online) if (p.name.equalsIgnoreCase(name)) return p; return null; }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        return online.stream().filter(p -> p.name.toLowerCase(Locale.ROOT).startsWith(lower))
                .min((a, b) -> Integer.compare(a.name.length(), b.name.length())).orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandinPlayer p : known.values()) if (name.equalsIgnoreCase(p.name)) return p;
        return record(name, offlineUuid(name));
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) { return record(null, id); }
    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().stream().filter(StandinPlayer::hasPlayedBefore).toArray(OfflinePlayer[]::new); }
    @Override public Set<OfflinePlayer> getOperators() { return known.values().stream().filter(p -> p.op).collect(Collectors.toCollection(HashSet::new)); }

    @Override
    public Entity getEntity(UUID id) {
        for (Entity e : world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] ", message);
        // Every online player gets the message, without the bukkit.broadcast.user permission check
        // that a real server's broadcast applies.
        deliver(online, message);
        return online.size();
    }

    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * World names match case-sensitively here; a real server looks worlds up ignoring case.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public File getWorldContainer() { return folder.toFile(); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Only prints a line; no player data is written to disk as a real server would.
     */
    @Override public void savePlayers() { print("[server] saved players"); }

    @Override
    public void shutdown() {
        print("[server] shutdown");
        new Thread(this::stop, "Standin stop").start();
    }

    @Override public BanList getBanList(BanList.Type type) { return bans.computeIfAbsent(type, t -> new Bans()); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandinInventory(owner, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size) { return createInventory(owner, size, "Chest"); }

    /** Ban list kept in memory: target (lower case) → reason and expiry. */
    private static final class Bans implements BanList {
        /**
         * Bans live only in memory and are lost at stop, while a real server stores them in its
         * ban list files.
         */
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
        @Override public Object addBan(String target, String reason, Date expires, String source) {
            Object[] e = {reason, expires, source};
            entries.put(target.toLowerCase(Locale.ROOT), e);
            return e;
        }
        @Override public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
        @Override public boolean isBanned(String target) {
            Object[] e = entries.get(target.toLowerCase(Locale.ROOT));
            return e != null && (e[1] == null || ((Date) e[1]).after(new Date()));
        }
        String reason(String target) { Object[] e = entries.get(target.toLowerCase(Locale.ROOT)); return e == null || e[0] == null ? "Banned by an operator." : String.valueOf(e[0]); }
    }

    // ------------------------------------------------------------------ boss bars

    private final List<StandinBossBar> bossBars = new CopyOnWriteArrayList<>();

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are ignored, and the bar is never shown to anyone; it only
        // prints lines.
        StandinBossBar bar = new StandinBossBar(title);
        bossBars.add(bar);
        return bar;
    }

    /** A boss bar: prints {@code [Name bossbar] title} when a player is added and when the title changes. */
    public final class StandinBossBar implements BossBar {
        private String title;
        private double progress = 1.0;
        final List<Player> players = new CopyOnWriteArrayList<>();

        StandinBossBar(String title) { this.title = title; }

        @Override public String getTitle() { return title; }
        @Override public void setTitle(String title) {
            boolean changed = !java.util.Objects.equals(this.title, title);
            this.title = title;
            if (changed) for (Player p : players) print("[" + p.getName() + " bossbar] " + title);
        }
        @Override public double getProgress() { return progress; }
        /**
         * Accepts any value, while Bukkit's setProgress throws for a value outside 0.0 to 1.0.
         */
        @Override public void setProgress(double progress) { this.progress = progress; }
        @Override public void addPlayer(Player p) { if (!players.contains(p)) { players.add(p); print("[" + p.getName() + " bossbar] " + title); } }
        @Override public void removePlayer(Player p) { if (players.remove(p)) print("[" + p.getName() + " bossbar] (removed)"); }
        @Override public void removeAll() { for (Player p : players) removePlayer(p); }
        @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    }
}
