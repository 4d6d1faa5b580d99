/*
 * Reads config.yml into an immutable snapshot and writes single keys back to it. load builds a
 * defaults configuration from the copy inside the plugin JAR, copies that file into the data
 * folder when it is missing, decodes the on-disk file with FileIO while keeping the detected
 * charset, and layers the defaults under it. The private constructor then validates and normalizes
 * each value. Problems found while reading or validating are joined into startupError instead of
 * being thrown, so a broken file still yields a usable snapshot. saveFreezeSpawn and saveToken
 * both go through saveConfigValue, which edits the file text and never changes an existing
 * snapshot.
 */
package com.zendeno.pickguard.link;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable snapshot of {@code config.yml}.
 *
 * <p>Defaults from the JAR are layered under the on-disk file via
 * {@code setDefaults}.
 */
public final class PickGuardConfig {

    private static final String DEFAULT_API_BASE = "https://login-api.example/api/mc/v1";
    private static final String DEFAULT_MARKPICK_CLAIM_URL = "https://service.example/api/pickguard/claim";

    public final String apiBase;
    public final String token;
    public final boolean failOpen;
    public final boolean bypassOps;
    public final Set<String> bypassPlayers;
    public final String serverName;
    public final TimeZone timeZone;
    public final boolean debug;
    public final Messages messages;
    public final FreezeModels.SavedLocation freezeSpawn;
    public final boolean freezeAutoCode;
    public final SoundNotifier.SoundConfig sounds;
    public final boolean allowRemoteCommands;
    /** 마크픽 인증 요청 주소. */
    public final String markPickClaimUrl;
    /** Charset the on-disk file was decoded with. */
    public final Charset charset;
    /** Non-null when reading or validating the settings produced a warning. */
    public final String startupError;

    /**
     * startupError comes in from load and is extended, not replaced: each new warning is appended
     * after " / ", so a read failure plus a bad api-base gives one string holding both texts.
     */
    private PickGuardConfig(YamlConfiguration cfg, Charset charset, String startupError) {
        String base = cfg.getString("api-base", DEFAULT_API_BASE);
        base = base == null ? "" : base.trim();
        // A null value has become "" by this point, so it also fails this check, falls back to the
        // default and adds a warning.
        if (!base.startsWith("https://") && !base.startsWith("http://")) {
            startupError = (startupError == null ? "" : startupError + " / ")
                    + "api-base 가 http(s):// 로 시작하지 않아 기본값을 써요";
            base = DEFAULT_API_BASE;
        }
        this.apiBase = base;

        String token = cfg.getString("token", "");
        // A missing or null token becomes the empty string, never null.
        this.token = token == null ? "" : token.trim();
        this.failOpen = cfg.getBoolean("fail-open", true);
        this.bypassOps = cfg.getBoolean("bypass-ops", true);

        // Each entry is stored as the UUID string when TextUtils.formatUuid accepts it, and
        // otherwise as the trimmed lowercase name. Blank entries are skipped, and duplicates
        // collapse in the set.
        Set<String> bypass = new HashSet<String>();
        List<String> rawBypass = cfg.getStringList("bypass-players");
        if (rawBypass != null) {
            for (String entry : rawBypass) {
                if (entry == null || entry.trim().isEmpty()) continue;
                String uuid = TextUtils.formatUuid(entry);
                bypass.add(uuid != null ? uuid : entry.trim().toLowerCase(java.util.Locale.ROOT));
            }
        }
        this.bypassPlayers = Collections.unmodifiableSet(bypass);

        String server = cfg.getString("server-name", "");
        this.serverName = server == null ? "" : server.trim();

        // A blank or missing timezone uses Asia/Seoul. TimeZone.getTimeZone returns GMT for an ID
        // it does not recognize rather than throwing.
        String tz = cfg.getString("timezone", "Asia/Seoul");
        this.timeZone = TimeZone.getTimeZone(tz == null || tz.trim().isEmpty() ? "Asia/Seoul" : tz.trim());
        this.debug = cfg.getBoolean("debug", false);

        String spawnRaw = cfg.getString("freeze-spawn", "");
        this.freezeSpawn = FreezeModels.SavedLocation.parse(spawnRaw);
        // A non-blank value that SavedLocation.parse rejects (returns null) counts as malformed
        // and adds a warning. A blank value just means no spawn and adds no warning.
        if (this.freezeSpawn == null && spawnRaw != null && !spawnRaw.trim().isEmpty()) {
            startupError = (startupError == null ? "" : startupError + " / ")
                    + "freeze-spawn 모양이 잘못돼서 쓰지 않아요 (예: \"world, 100.5, 64, -20.5, 90, 0\")";
        }
        this.freezeAutoCode = cfg.getBoolean("freeze-auto-code", true);
        this.sounds = SoundNotifier.SoundConfig.fromConfig(cfg);
        this.allowRemoteCommands = cfg.getBoolean("allow-remote-commands", false);
        // Unlike api-base, this value is taken as given, with no trimming and no scheme check.
        this.markPickClaimUrl = cfg.getString("markpick-claim-url", DEFAULT_MARKPICK_CLAIM_URL);

        // Gather message keys: defaults for every key, then any keys the
        // user's file adds beyond the defaults.
        Map<String, String> messageMap = new LinkedHashMap<String, String>();
        // First pass, over the messages section of the JAR defaults: for each key,
        // pickWithFallback chooses between the user's value (which itself defaults to the JAR
        // text) and the JAR text. A null result is stored as "", so every default key ends up
        // present.
        ConfigurationSection defaultsSection = cfg.getDefaults() == null
                ? null : cfg.getDefaults().getConfigurationSection("messages");
        if (defaultsSection != null) {
            for (String key : defaultsSection.getKeys(false)) {
                String value = Messages.pickWithFallback(key,
                        cfg.getString("messages." + key, defaultsSection.getString(key)),
                        defaultsSection.getString(key));
                messageMap.put(key, value == null ? "" : value);
            }
        }
        // Second pass: keys that only the user's file defines are added when they hold a string.
        // Keys set in the first pass are not overwritten, and LinkedHashMap keeps the default keys
        // first, in their declared order.
        ConfigurationSection fileSection = cfg.getConfigurationSection("messages");
        if (fileSection != null) {
            for (String key : fileSection.getKeys(false)) {
                if (!messageMap.containsKey(key) && fileSection.isString(key)) {
                    messageMap.put(key, fileSection.getString(key));
                }
            }
        }
        this.messages = new Messages(messageMap);
        this.charset = charset;
        this.startupError = startupError;
    }

    /** Case-insensitive bypass check by UUID or name. */
    public boolean isBypassed(String name, String uuid) {
        // Both sides are lowercased, so matching ignores case, and an empty set returns before any
        // lookup. The UUID is tried before the name because bypassPlayers may hold either form.
        if (bypassPlayers.isEmpty()) return false;
        if (uuid != null && bypassPlayers.contains(uuid.toLowerCase(java.util.Locale.ROOT))) return true;
        return name != null && bypassPlayers.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** Loads {@code config.yml}, layering JAR defaults under the user's file. */
    public static PickGuardConfig load(JavaPlugin plugin) {
        // A missing bundled resource, or a read or parse failure, only logs a warning and leaves
        // defaults empty.
        YamlConfiguration defaults = new YamlConfiguration();
        try {
            InputStream in = plugin.getResource("config.yml");
            if (in != null) {
                defaults.loadFromString(FileIO.readDecoded(in).text);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("기본 config.yml 을 읽지 못했어요: " + e.getMessage());
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().warning("기본 config.yml 을 읽지 못했어요: " + e.getMessage());
        }

        File file = new File(plugin.getDataFolder(), "config.yml");
        // On first start the bundled file is copied so the admin has one to edit. If the copy
        // fails, loading continues and the snapshot falls back to defaults only.
        if (!file.exists()) {
            try {
                plugin.saveResource("config.yml", false);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("config.yml 을 만들지 못했어요: " + e.getMessage());
            }
        }

        YamlConfiguration user = new YamlConfiguration();
        // UTF-8 stays the charset unless the file is actually read, so a later save writes back in
        // the encoding the file was found in.
        Charset charset = FileIO.UTF8;
        String startupError = null;
        if (file.exists()) {
            try {
                FileIO.DecodedText result = FileIO.readDecoded(file);
                charset = result.charset;
                user.loadFromString(result.text);
            } catch (IOException e) {
                startupError = "config.yml 을 읽지 못했어요 (" + e.getMessage() + ") — 기본값으로 동작해요";
            } catch (InvalidConfigurationException e) {
                startupError = "config.yml 모양이 잘못됐어요 — 기본값으로 동작해요. 따옴표·들여쓰기를 확인해 주세요";
                // After a parse failure, user is replaced with a fresh configuration so any
                // partial parse is discarded and only the JAR defaults apply. An IOException
                // leaves user as it was, and at that point it has loaded nothing.
                user = new YamlConfiguration();
            }
        }
        // Defaults must be attached before the constructor runs, because it reads
        // cfg.getDefaults() to list the message keys.
        user.setDefaults(defaults);
        return new PickGuardConfig(user, charset, startupError);
    }

    // --- targeted saves ---

    /** Persists the freeze spawn into config.yml. */
    public static void saveFreezeSpawn(JavaPlugin plugin,
            FreezeModels.SavedLocation location) throws IOException {
        saveConfigValue(plugin, "freeze-spawn", location == null ? "" : location.toConfigString());
    }

    /** Persists a token into config.yml. */
    public static void saveToken(JavaPlugin plugin, String token) throws IOException {
        saveConfigValue(plugin, "token", token == null ? "" : token);
    }

    /**
     * Synchronized on the class, so two saves in this JVM cannot interleave their
     * read-modify-write and lose one key's update. The current text is upserted with
     * FileIO.upsertKey and written atomically in its decoded charset; when no file exists, an
     * empty UTF-8 text is used. No PickGuardConfig instance changes, so a new load is needed to
     * see the value.
     */
    synchronized static void saveConfigValue(JavaPlugin plugin, String key, String value) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            try {
                plugin.saveResource("config.yml", false);
            } catch (RuntimeException ignored) {
            }
        }
        String text = "";
        Charset charset = FileIO.UTF8;
        if (file.exists()) {
            FileIO.DecodedText result = FileIO.readDecoded(file);
            text = result.text;
            charset = result.charset;
        }
        FileIO.writeAtomic(file, FileIO.upsertKey(text, key, value), charset);
    }
}
