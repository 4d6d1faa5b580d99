/*
 * Replaces ordinary server chat with local, global and trade channels, but only while a
 * periodically checked link reports the chat as ready. A single daemon scheduler thread runs
 * checkLinkStatus, which sends a heartbeat and turns the reply into enabled, statusText and
 * linkSettings through applyLinkState. It then saves them to gate.yml and schedules the next
 * check; at startup loadCachedGate can turn the channels on from that file before the first check.
 * The async chat event and the channel commands read those volatile fields, parse each message
 * into a channel, and hand it to dispatchChat. dispatchChat checks permission, self-mute and
 * cooldown, then sends the formatted line to receivers chosen by canReceive.
 */
package com.zendeno.pickguard.chat;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PickGuardChat 플러그인 진입점. PickGuardLink 에 연결해 주기적으로 상태를 보내고,
 * 대시보드 설정을 받으면 지역 · 전체 · 거래 채팅 채널을 켠다.
 */
public final class PickGuardChatPlugin extends JavaPlugin implements Listener {

    /**
     * Replaced as a whole by rebuildParser and never changed in place; volatile because the
     * scheduler thread, the async chat thread and the main thread all read it.
     */
    private volatile ChatConfig settings;
    private volatile MessageParser parser;
    /**
     * Created once in reloadState and kept across reloads, so each player's channel, mute and spy
     * choices survive a config reload.
     */
    private volatile PlayerDataStore data;

    /**
     * Holds the last send time per player and channel; onQuit drops a player's entries.
     */
    private final CooldownTracker cooldowns = new CooldownTracker();

    /** 대시보드에서 받은 채팅 설정. null 이면 받은 설정이 없다. */
    private volatile LinkProtocol.ChatSettings linkSettings;

    /** 채팅 채널이 켜져 있는가. 확인 스레드와 채팅 처리 스레드가 함께 읽는다. */
    private volatile boolean enabled;
    /**
     * When stopped, this starts with the "멈춤 — " marker, which onCommand strips before showing the
     * reason.
     */
    private volatile String statusText = "아직 확인 전";

    /** 마지막으로 확인한 상태를 저장하는 로컬 캐시. */
    private File gateFile;

    /**
     * Read once at startup and handed to LinkClient through a Supplier.
     */
    private volatile String linkVersion;
    private ScheduledExecutorService scheduler;
    private LinkClient linkClient;
    private HeartbeatClient heartbeatClient;
    /**
     * Only the single scheduler thread touches this, so it needs no volatile; any heartbeat that
     * returns without an exception resets it to zero.
     */
    private int failureCount;

    @Override
    public void onEnable() {
        ConsoleBanner.showBanner(this);
        // Order matters: config is loaded before reloadState builds ChatConfig, and gateFile is
        // set before the cache is read and before the first check can call saveCachedGate. The
        // cached state is restored before listeners register, so the first chat already sees it.
        saveDefaultConfig();
        reloadState();
        gateFile = new File(getDataFolder(), "gate.yml");
        loadCachedGate();
        Bukkit.getPluginManager().registerEvents(this, this);
        startLinkClient();
        getLogger().info("PickGuardChat " + getDescription().getVersion() + " — 지역 · 전체 · 거래 채팅");
    }

    @Override
    public void onDisable() {
        if (scheduler != null) {
            // shutdownNow interrupts a running check and drops pending ones; a check that tries to
            // reschedule afterwards hits the catch in scheduleCheck.
            scheduler.shutdownNow();
        }
    }

    /** 설정 재독파(기동·`/채팅 리로드`). 정책은 서버가 넘기므로 손대지 않는다. */
    private void reloadState() {
        reloadConfig();
        // The store is built only on first call, so reloads keep the same instance and its player
        // data.
        if (data == null) {
            data = new PlayerDataStore(new File(getDataFolder(), "data.yml"));
        }
        rebuildParser();
    }

    private void rebuildParser() {
        // Merges the local config with the dashboard settings (null when none have been received);
        // the parser takes its prefixes from the same cfg, so the two stay consistent.
        ChatConfig cfg = new ChatConfig(getConfig(), linkSettings);
        this.parser = new MessageParser(cfg.localPrefix, cfg.globalPrefix, cfg.tradePrefix);
        this.settings = cfg;
    }

    private void startLinkClient() {
        final AtomicInteger threadCounter = new AtomicInteger();
        // One thread means checks never overlap, so failureCount and the link client are used by
        // one check at a time; daemon threads do not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable,
                        "PickGuardChat-" + threadCounter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        this.linkVersion = findLinkVersion();
        // LinkClient gets a callback to findLinkApi instead of an API object, plus the path of the
        // link plugin's config.yml in the sibling folder next to this plugin's data folder.
        this.linkClient = new LinkClient(new LinkClient.LinkApiSource() {
            @Override
            public Object getApi() {
                return findLinkApi();
            }
        }, new File(getDataFolder().getParentFile(), "PickGuardLink" + File.separator + "config.yml"),
                new Supplier<String>() {
                    @Override
                    public String get() {
                        return linkVersion;
                    }
                }, getLogger());
        linkClient.setScheduler(scheduler);
        linkClient.setActive(true);
        final ApiClient api = new ApiClient(getDescription().getVersion(), Bukkit.getName(), getLogger());
        api.setPairing(linkClient, false);
        this.heartbeatClient = new HeartbeatClient(api);
        // The first check runs at once; each run of checkLinkStatus schedules the next, forming a
        // chain rather than a fixed-rate timer.
        scheduleCheck(0L);
    }

    private void scheduleCheck(long delayMs) {
        try {
            // Negative delays are clamped to zero by Math.max.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    checkLinkStatus();
                }
            }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // 이미 종료되었으면 무시한다.
        }
    }

    /**
     * 하트비트를 보내고 받은 설정을 적용한다. 실패하면 실패 횟수에 따라 지연을 두고 다시 시도하고,
     * 연결이 취소됐으면 연결 정보를 지운다.
     */
    private void checkLinkStatus() {
        try {
            if (!linkClient.isLinked()) {
                // Without a link, any received settings are cleared and the channels stop.
                applyLinkState(false, "PickGuardLink 연결이 없어요", null);
                // 연결이 없으면 1분 뒤 다시 본다.
                scheduleCheck(60_000L);
                return;
            }
            // Built fresh on each check, so the online count and versions are current.
            final LinkProtocol.ClientInfo info = new LinkProtocol.ClientInfo();
            info.pluginVersion = getDescription().getVersion();
            info.software = Bukkit.getName();
            info.mcVersion = Strings.toMcVersion(Bukkit.getBukkitVersion());
            info.folia = ServerPlatform.isFolia();
            info.onlinePlayers = Bukkit.getOnlinePlayers().size();
            info.linkVersion = linkClient.getLinkVersion();
            final LinkProtocol.HeartbeatResponse result = heartbeatClient.heartbeat(info);
            failureCount = 0;
            // All four conditions must hold; a null enabled counts as false. For example, enabled
            // true with state "not_connected" is rejected and yields the connection message.
            final boolean accept = result != null && Boolean.TRUE.equals(result.enabled)
                    && result.settings != null && "ready".equals(result.state);
            final String message;
            if (accept) {
                message = "";
            } else if (result == null) {
                message = "응답이 없어요";
            } else if (Boolean.TRUE.equals(result.botAbsent) || "bot_absent".equals(result.state)) {
                message = "디스코드 서버에 픽가드 봇이 없어요";
            } else if ("not_connected".equals(result.state)) {
                message = "대시보드에서 마크 서버 연결 확인이 안 끝났어요";
            } else {
                message = "대시보드에서 꺼져 있어요";
            }
            // Settings are passed only when accepted, so any rejection clears linkSettings.
            applyLinkState(accept, message, accept ? result.settings : null);
            // The next delay comes from the server's nextInMs through Backoff, or from null when
            // there was no response.
            scheduleCheck(Backoff.resolveInterval(result == null ? null : result.nextInMs, false));
        } catch (ApiException e) {
            failureCount++;
            // 연결이 취소됐으면 연결 정보를 지우고 PickGuardLink 재연결을 안내한다.
            if (e.isUnpaired()) {
                // Only an unpaired error changes state here; other ApiExceptions and runtime
                // failures leave enabled and linkSettings as they were and only retry with a
                // growing delay.
                linkClient.clearPairing();
                applyLinkState(false, "연결 토큰이 취소됐어요 — PickGuardLink 를 다시 연결해 주세요", null);
            }
            // 실패 횟수에 따라 지연을 두고 다시 시도한다. 난수로 지연을 흩뜨린다.
            scheduleCheck(Backoff.computeDelay(failureCount, Math.random()));
        } catch (RuntimeException ex) {
            failureCount++;
            scheduleCheck(Backoff.computeDelay(failureCount, Math.random()));
        }
    }

    /** 상태와 받은 설정을 반영한다. 켜짐·꺼짐이 바뀌면 로그로 알린다. */
    private void applyLinkState(boolean ready, String message, LinkProtocol.ChatSettings settings) {
        // changed is true when exactly one of the old and new settings is null, or when both exist
        // and their JSON differs. null→null does not rebuild; null→settings does. linkSettings
        // must be assigned first, because rebuildParser reads it.
        final boolean before = enabled;
        this.statusText = ready ? "대시보드 설정" : "멈춤 — " + message;
        final boolean changed = (settings == null) != (linkSettings == null)
                || (settings != null && !sameSettings(settings, linkSettings));
        this.linkSettings = settings;
        this.enabled = ready;
        if (changed) {
            rebuildParser();
        }
        if (before != ready) {
            if (ready) {
                getLogger().info("채팅 채널을 켰어요 (대시보드 설정).");
            } else {
                getLogger().warning("채팅 플러그인이 멈췄어요: " + message + " — 채팅은 원래대로 돌아가요.");
            }
        }
        // Saved on every call, even when nothing changed, so "at" counts the seven-day window from
        // the latest check.
        saveCachedGate(ready);
    }

    /** 저장해 둔 상태를 읽는다. ready 이고 7일이 지나지 않았으면 저장된 설정으로 켠다. */
    private void loadCachedGate() {
        try {
            // A missing file, ready=false, a stale time or absent settings all return early and
            // leave the plugin disabled until the first check.
            if (!gateFile.isFile()) {
                return;
            }
            final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(gateFile);
            final long at = yaml.getLong("at", 0L);
            if (!yaml.getBoolean("ready", false)) {
                return;
            }
            // 604800000 ms is 7 × 24 × 60 × 60 × 1000, so a save older than seven days is ignored.
            if (System.currentTimeMillis() - at > 604800000L) {
                return;
            }
            final String raw = yaml.getString("settings", null);
            if (raw == null) {
                return;
            }
            final LinkProtocol.ChatSettings restored = new Gson().fromJson(raw, LinkProtocol.ChatSettings.class);
            if (restored == null) {
                return;
            }
            this.linkSettings = restored;
            this.enabled = true;
            this.statusText = "대시보드 설정 (저장해 둔 값 — 곧 다시 확인해요)";
            rebuildParser();
        } catch (RuntimeException ignored) {
        }
    }

    /** 마지막으로 본 상태를 저장한다. ready 일 때만 설정도 저장한다. */
    private void saveCachedGate(boolean ready) {
        try {
            // When not ready, no settings key is written, and loadCachedGate returns at its ready
            // test.
            final YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("ready", ready);
            yaml.set("at", System.currentTimeMillis());
            if (ready && linkSettings != null) {
                yaml.set("settings", new Gson().toJson(linkSettings));
            }
            final File parent = gateFile.getParentFile();
            // Creates the data folder if needed so that save can write the file.
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            yaml.save(gateFile);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Compares by Gson serialization, so two objects with equal field values match even though the
     * class may not define equals.
     */
    private static boolean sameSettings(LinkProtocol.ChatSettings a, LinkProtocol.ChatSettings b) {
        final Gson gson = new Gson();
        return gson.toJson(a).equals(gson.toJson(b));
    }

    /** PickGuardLink 플러그인 버전을 읽는다. 없으면 null. */
    private String findLinkVersion() {
        try {
            final Plugin plugin = Bukkit.getPluginManager().getPlugin("PickGuardLink");
            return plugin == null ? null : plugin.getDescription().getVersion();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** ServicesManager 에서 PickGuardLink API 를 찾는다(클래스 이름으로 찾아 직접 참조하지 않는다). */
    private Object findLinkApi() {
        try {
            // Loaded by name through this plugin's class loader. A missing class, a linkage
            // problem or a runtime failure all return null, meaning no API.
            final Class<?> apiClass = Class.forName("com.zendeno.pickguard.api.PickGuardLinkApi",
                    true, getClassLoader());
            final RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                    .getRegistration(apiClass);
            return registration == null ? null : registration.getProvider();
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // At HIGH priority with ignoreCancelled, this runs after lower-priority listeners and
        // skips messages they already cancelled.
        if (!enabled) {
            return; // 꺼져 있으면 바닐라 채팅 그대로.
        }
        final Player player = event.getPlayer();
        // The player's stored channel, or the configured default, is the fallback; a prefix in the
        // message can pick another channel.
        final MessageParser.ChatResult result =
                parser.parse(event.getMessage(), data.getChannel(player.getUniqueId(), settings.defaultChannel));

        // Cancelled before the empty check, so a message made only of a prefix is not broadcast
        // normally either.
        event.setCancelled(true); // 바닐라 전체 송출 대신 채널에 따라 직접 분배.

        if (result.message.isEmpty()) {
            player.sendMessage(colorize(
                    settings.getMessage("empty", "&c보낼 내용이 없어요.")));
            return;
        }
        // Runs on the async chat thread, so sending and location reads in dispatchChat happen off
        // the main thread here.
        dispatchChat(player, result.channel, result.message);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cooldowns.clear(event.getPlayer().getUniqueId());
    }

    /** 채널에 따라 수신자를 골라 보내고, 지역 채팅은 감시자에게도 넘긴다. */
    private void dispatchChat(Player player, ChatChannel channel, String message) {
        // The sender needs both pgchat.use and the channel's own node, pgchat.<key>.
        if (!player.hasPermission("pgchat.use") || !player.hasPermission("pgchat." + channel.key)) {
            player.sendMessage(colorize(settings.getMessage("no-permission",
                    "&c[{channel}] 채팅을 쓸 권한이 없어요.").replace("{channel}", channel.ko)));
            return;
        }

        // 지역이 아닌 채널을 스스로 꺼 두었으면 보내지 않고 안내한다.
        if (channel != ChatChannel.LOCAL && data.isMuted(player.getUniqueId(), channel)) {
            player.sendMessage(colorize(settings.getMessage("muted-self",
                    "&c[{channel}] 채팅을 꺼 둔 상태예요. /채팅 켜기 {channel} 로 켜 주세요.")
                    .replace("{channel}", channel.ko)));
            return;
        }

        final long now = System.currentTimeMillis();
        final boolean bypass = player.hasPermission("pgchat.bypass");
        if (!bypass) {
            // The wait is rounded up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and 1 ms
            // gives 1.
            final long wait = cooldowns.remainingCooldown(player.getUniqueId(), channel,
                    settings.getCooldownMs(channel), now);
            if (wait > 0L) {
                player.sendMessage(colorize(settings.getMessage("cooldown",
                        "&c[{channel}] 채팅은 {sec}초 뒤에 다시 보낼 수 있어요.")
                        .replace("{channel}", channel.ko)
                        .replace("{sec}", String.valueOf((wait + 999L) / 1000L))));
                return;
            }
        } // pgchat.bypass 권한이면 쿨다운 미적용.

        // 색상 코드는 pgchat.color 권한자만 쓴다. 나머지는 색상을 지운다.
        final String body = player.hasPermission("pgchat.color")
                ? ChatColor.translateAlternateColorCodes('&', message)
                : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', message));
        final String line = formatChat(settings.getFormat(channel), player, body);

        // If the location cannot be read, it stays null and canReceive rejects every local target.
        Location sourceLoc = null;
        try {
            sourceLoc = player.getLocation();
        } catch (RuntimeException ignored) {
        }

        int receivers = 0;
        // Holds the sender and every receiver, so the spy loop skips anyone who already saw the
        // line.
        final Set<Player> shown = new HashSet<>();
        shown.add(player);
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(player) || !canReceive(target, channel, player, sourceLoc)) {
                continue;
            }
            target.sendMessage(line);
            shown.add(target);
            receivers++;
        }
        // The sender always sees their own line. The cooldown is marked only after sending, with
        // the same now used in the check, so rejected attempts never start a cooldown.
        player.sendMessage(line);
        cooldowns.markSent(player.getUniqueId(), channel, now);

        // 감시: 지역 채팅만 — 받지 못한 사람 중 pgchat.spy 권한이 있고 감시를 켠 사람에게 보낸다.
        if (channel == ChatChannel.LOCAL) {
            // Spies get the colored body in spyFormat, not the channel's formatted line.
            final String spy = colorize(settings.spyFormat
                    .replace("{player}", player.getName())
                    .replace("{world}", player.getWorld().getName())
                    .replace("{message}", body));
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (shown.contains(target)) {
                    continue;
                }
                if (target.hasPermission("pgchat.spy") && data.isSpy(target.getUniqueId())) {
                    target.sendMessage(spy);
                }
            }
            // 반경 안에 아무도 없으면 설정에 따라 보낸 사람에게 알린다.
            if (receivers == 0 && settings.localEmptyNotice) {
                // receivers counts only other players, so a sender alone in range triggers this;
                // "/전체" is shown when no global prefix is set.
                player.sendMessage(colorize(settings.getMessage("local-empty",
                        "&7(반경 {radius}칸 안에 아무도 없어요. 전체에 말하려면 앞에 {prefix} 를 붙여요)")
                        .replace("{radius}", String.valueOf(settings.localRadius))
                        .replace("{prefix}", (settings.globalPrefix.isEmpty() ? "/전체" : settings.globalPrefix))));
            }
        }

        // The console gets an uncolored copy for every channel.
        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(line));
    }

    /** 채널별 수신 가능 여부. 지역은 같은 월드 + 반경, 나머지는 받는 쪽이 꺼 두었는지로 정한다. */
    private boolean canReceive(Player target, ChatChannel channel, Player sender, Location sourceLoc) {
        // Receiving needs only pgchat.use, not the channel's own node.
        if (!target.hasPermission("pgchat.use")) {
            return false;
        }
        if (channel == ChatChannel.LOCAL) {
            if (sourceLoc == null || sourceLoc.getWorld() == null) {
                return false;
            }
            try {
                final Location targetLoc = target.getLocation();
                // Squared distances avoid a square root: with radius 50 the limit is 2500, and a
                // target offset by 30 and 40 gives 900+1600 = 2500, so it receives. Local chat
                // ignores mute state.
                return sourceLoc.getWorld().equals(targetLoc.getWorld())
                        && sourceLoc.distanceSquared(targetLoc) <= (double) settings.localRadius * settings.localRadius;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return !data.isMuted(target.getUniqueId(), channel);
    }

    /** 채널 포맷을 채운다 — 플레이스홀더 치환 후 {message} 에 본문 삽입, 없으면 맨 뒤에 붙인다. */
    private String formatChat(String format, Player player, String message) {
        // Placeholders are filled before colorize, and the body is inserted afterwards, so it is
        // not color-translated a second time. A format without {message} gets the body appended.
        String line = colorize(format
                .replace("{player}", player.getName())
                .replace("{display}", player.getDisplayName())
                .replace("{world}", player.getWorld().getName()));
        if (line.contains("{message}")) {
            line = line.replace("{message}", message);
        } else {
            line = line + message;
        }
        return line;
    }

    private static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final String name = command.getName();

        // While disabled, only /채팅 with no arguments or with 리로드 gets through; every other use,
        // including /지역, /전체 and /거래, gets the stop reason.
        final ChatChannel viaCommand = ChatChannel.fromName(name);
        if (!enabled && !(viaCommand == null && name.equals("채팅")
                && (args.length == 0 || args[0].equals("리로드")))) {
            return reply(sender, "&c채팅 채널이 지금 멈춰 있어요: "
                    + statusText.replace("멈춤 — ", ""));
        }

        if (viaCommand != null) {
            return handleChannelCommand(sender, viaCommand, args);
        }

        // Returning false lets Bukkit show the command's usage.
        if (!name.equals("채팅")) {
            return false;
        }
        if (args.length == 0) {
            return showStatus(sender);
        }
        final String sub = args[0];
        if (sub.equals("끄기") || sub.equals("켜기")) {
            if (!(sender instanceof Player)) {
                return reply(sender, "&c게임 안에서만 쓸 수 있어요.");
            }
            final ChatChannel channel = args.length > 1 ? ChatChannel.fromName(args[1]) : null;
            // 지역 채팅은 끌 수 없다.
            if (channel == null || channel == ChatChannel.LOCAL) {
                return reply(sender, "&c사용법: /채팅 " + sub + " <전체|거래>  (지역은 끌 수 없어요)");
            }
            final Player p = (Player) sender;
            final boolean mute = sub.equals("끄기");
            data.setMuted(p.getUniqueId(), channel, mute);
            return reply(sender, "&a[" + channel.ko + "] 채팅을 "
                    + (mute ? "껐어요. 이제 이 채널 글이 안 보여요." : "켰어요."));
        }
        if (sub.equals("감시")) {
            if (!(sender instanceof Player) || !sender.hasPermission("pgchat.spy")) {
                return reply(sender, "&c권한이 없어요.");
            }
            final Player p = (Player) sender;
            // Toggles the current spy flag, so repeating the command switches it back.
            final boolean next = !data.isSpy(p.getUniqueId());
            data.setSpy(p.getUniqueId(), next);
            return reply(sender, next
                    ? "&a지역 채팅 감시를 켰어요. 반경 밖 대화도 보여요."
                    : "&7지역 채팅 감시를 껐어요.");
        }
        if (sub.equals("리로드")) {
            if (!sender.hasPermission("pgchat.admin")) {
                return reply(sender, "&c권한이 없어요.");
            }
            // Re-reads config.yml and rebuilds the parser with the current linkSettings; player
            // data and link state stay as they were.
            reloadState();
            return reply(sender, "&a설정을 다시 읽었어요.");
        }
        return reply(sender,
                "&c사용법: /채팅 [끄기|켜기 <전체|거래>] · /채팅 감시 · /채팅 리로드");
    }

    /** 채널 이름 명령(/지역 /전체 /거래): 내용을 1회 전송하거나 기본 채널로 전환한다. */
    private boolean handleChannelCommand(CommandSender sender, ChatChannel channel, String[] args) {
        if (!(sender instanceof Player)) {
            return reply(sender, "&c게임 안에서만 쓸 수 있어요.");
        }
        final Player p = (Player) sender;
        if (args.length == 0) {
            // Switching the default channel checks permission here; it does not check self-mute,
            // which dispatchChat checks on each send.
            if (!p.hasPermission("pgchat.use") || !p.hasPermission("pgchat." + channel.key)) {
                return reply(sender, "&c[" + channel.ko + "] 채팅을 쓸 권한이 없어요.");
            }
            data.setChannel(p.getUniqueId(), channel);
            return reply(sender, "&a이제 그냥 치면 [" + channel.ko + "] 채팅으로 가요.");
        }
        // The arguments skip MessageParser, so a prefix typed here is sent as plain text on the
        // named channel.
        dispatchChat(p, channel, joinArgs(args));
        return true;
    }

    /** 상태 안내. */
    private boolean showStatus(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return reply(sender, "&7지역 · 전체 · 거래 채팅 플러그인이에요. 상태: " + statusText);
        }
        final Player p = (Player) sender;
        // Uses the same default-channel fallback as onChat, so it shows where plain typing goes.
        final ChatChannel current = data.getChannel(p.getUniqueId(), settings.defaultChannel);
        reply(sender, "&e내 채널: &f" + current.ko
                + "  &7(전체 " + (data.isMuted(p.getUniqueId(), ChatChannel.GLOBAL) ? "꺼짐" : "켜짐")
                + " · 거래 " + (data.isMuted(p.getUniqueId(), ChatChannel.TRADE) ? "꺼짐" : "켜짐") + ")");
        if (sender.hasPermission("pgchat.admin")) {
            reply(sender, "&8설정 출처: " + statusText);
        }
        // Prefixes that are empty are left out of the hint.
        return reply(sender, "&7/지역 · /전체 · /거래 로 채널을 바꾸고, 앞에 "
                + (settings.globalPrefix.isEmpty() ? "" : settings.globalPrefix + "=전체 ")
                + (settings.tradePrefix.isEmpty() ? "" : settings.tradePrefix + "=거래 ")
                + "를 붙이면 한 번만 보내요.");
    }

    private boolean reply(CommandSender sender, String message) {
        // Always returns true, so Bukkit never adds its usage message after a reply.
        sender.sendMessage(colorize(message));
        return true;
    }

    /** 명령 인수를 한 문장으로 합친다(채널 이름 명령의 본문). */
    private static String joinArgs(String[] args) {
        // Joins with single spaces; an empty array gives an empty string.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }
}
