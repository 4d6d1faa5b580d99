/*
 * Reads config.yml into an immutable snapshot. load parses the bundled config.yml from the jar as
 * defaults. It copies that resource into the data folder when no user file exists, then parses the
 * user file in the encoding ConfigText detects. Both go to the private constructor, which checks
 * and normalizes each setting. A failure to read or parse never stops loading: it is recorded in
 * problem and the bundled defaults take over. saveToken rewrites only the top-level token entry in
 * the file text, so a new load is needed to see the new value.
 */
package com.zendeno.pickguard;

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
 * config.yml 로드와 token 저장. 객체는 불변이고, 값을 바꾸려면 다시 [#load] 한다.
 */
public final class PluginConfig {

    /**
     * Used both when api-base is absent everywhere and when the configured value lacks an http or
     * https scheme.
     */
    public static final String DEFAULT_API = "https://guard.service.example/api/mc/v1";

    public final String apiBase;
    public final String token;
    public final boolean failOpen;
    public final boolean bypassOps;
    /**
     * Each entry is either what Texts.normalizeUuid returned for the raw text or, when that was
     * null, the trimmed text lowercased with Locale.ROOT; isBypassed looks up lowercased input
     * against these.
     */
    public final Set<String> bypassPlayers;      // 정규화된 키
    public final String serverName;
    public final TimeZone timeZone;
    public final boolean debug;
    public final Messages messages;
    public final String problem;                 // 기동 로그로 내보낼 경고 (nullable)

    /**
     * The encoding the user file was read in, kept so saveToken-style rewrites can reuse it; it
     * stays UTF-8 when the file is missing or the read itself threw.
     */
    public final Charset fileCharset;

    /**
     * The incoming problem carries any load warning; an invalid api-base appends its own note
     * after a " / " separator so both reach the startup log.
     */
    private PluginConfig(YamlConfiguration root, Charset charset, String problem) {
        String api = root.getString("api-base", DEFAULT_API);
        api = api == null ? "" : api.trim();
        // The value is trimmed first, so surrounding spaces do not fail the check, while an empty
        // value fails and falls back to the default base.
        if (!api.startsWith("https://") && !api.startsWith("http://")) {
            problem = (problem == null ? "" : problem + " / ")
                    + "api-base 가 http(s):// 로 시작하지 않아 기본값을 써요";
            api = DEFAULT_API;
        }
        this.apiBase = api;

        String t = root.getString("token", "");
        this.token = t == null ? "" : t.trim();
        // Both flags stay true when the key is missing from the user file and from the bundled
        // defaults.
        this.failOpen = root.getBoolean("fail-open", true);
        this.bypassOps = root.getBoolean("bypass-ops", true);

        Set<String> players = new HashSet<String>();
        List<String> ids = root.getStringList("bypass-players");
        if (ids != null) {
            for (String raw : ids) {
                // Blank entries are skipped so they can never produce an empty key that matches an
                // empty name.
                if (raw == null || raw.trim().isEmpty()) continue;
                String n = Texts.normalizeUuid(raw);
                // Text that is not a UUID is kept as a player name; lowercasing here pairs with
                // the lowercase lookup in isBypassed.
                players.add(n != null ? n : raw.trim().toLowerCase(Locale.ROOT));
            }
        }
        this.bypassPlayers = Collections.unmodifiableSet(players);

        String sn = root.getString("server-name", "");
        this.serverName = sn == null ? "" : sn.trim();

        String tz = root.getString("timezone", "Asia/Seoul");
        // A missing or blank timezone uses the fallback zone ID; TimeZone.getTimeZone returns GMT
        // for an unrecognized ID rather than throwing.
        this.timeZone = TimeZone.getTimeZone(tz == null || tz.trim().isEmpty() ? "Asia/Seoul" : tz.trim());
        this.debug = root.getBoolean("debug", false);

        // 메시지 — 기본값(jar 내장) 위에 사용자 오버라이드를 올린다. 덕분에 새로 추가된 키는
        // 자동으로 기본 문구를 가진다.
        Map<String, String> msgs = new LinkedHashMap<String, String>();
        // The defaults are the bundled resource attached in load; with none attached there are no
        // default keys and only the user's own strings are collected below.
        ConfigurationSection def = root.getDefaults() == null ? null
                : root.getDefaults().getConfigurationSection("messages");
        if (def != null) {
            for (String k : def.getKeys(false)) {
                // For each bundled message key the user's value wins when present and the bundled
                // text fills in otherwise; a null result is stored as an empty string.
                String v = root.getString("messages." + k, def.getString(k));
                msgs.put(k, v == null ? "" : v);
            }
        }
        // 기본 리소스에 없는 사용자 전용 키도 받아둔다.
        ConfigurationSection own = root.getConfigurationSection("messages");
        if (own != null) {
            for (String k : own.getKeys(false)) {
                // Keys already filled from the defaults are skipped, and only string values are
                // taken, so a nested section or number under messages is ignored.
                if (!msgs.containsKey(k) && own.isString(k)) {
                    msgs.put(k, own.getString(k));
                }
            }
        }
        this.messages = new Messages(msgs);

        this.fileCharset = charset;
        this.problem = problem;
    }

    /**
     * Resolves to the same data-folder path that load and saveToken build themselves.
     */
    public File file(JavaPlugin plugin) {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    /** uuid 또는 플레이어 이름으로 우회 대상 판정 */
    public boolean isBypassed(String name, String uuid) {
        // An empty set short-circuits; the UUID is tried before the name, and both are lowercased,
        // so a name typed as "ABC" matches a stored "abc".
        if (bypassPlayers.isEmpty()) return false;
        if (uuid != null && bypassPlayers.contains(uuid.toLowerCase(Locale.ROOT))) return true;
        if (name != null && bypassPlayers.contains(name.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    // =====================================================================
    // 로드
    // =====================================================================

    public static PluginConfig load(JavaPlugin plugin) {
        // 1) jar 내장 기본값
        YamlConfiguration defaults = new YamlConfiguration();
        // A missing bundled resource leaves the defaults empty; either exception only logs a
        // warning and loading continues.
        try {
            InputStream in = plugin.getResource("config.yml");
            if (in != null) defaults.loadFromString(ConfigText.read(in).text);
        } catch (IOException ex) {
            plugin.getLogger().warning("기본 config.yml 을 읽지 못했어요: " + ex.getMessage());
        } catch (InvalidConfigurationException ex) {
            plugin.getLogger().warning("기본 config.yml 을 읽지 못했어요: " + ex.getMessage());
        }

        // 2) 사용자 파일이 없으면 기본값을 깔아 둔다. 이미 있으면 덮어쓰지 않는다.
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            try {
                // Passing false never overwrites an existing file; a failure to copy is logged,
                // and the bundled defaults still back every getter.
                plugin.saveResource("config.yml", false);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("config.yml 을 만들지 못했어요: " + ex.getMessage());
            }
        }

        // 3) 사용자 파일 아래에 default 를 깐다. 파일이 없거나 모양이 깨져도
        //    default 만으로 동작한다. 읽은 파일의 인코딩도 들고 다닌다.
        YamlConfiguration yaml = new YamlConfiguration();
        Charset charset = ConfigText.UTF8;
        String problem = null;
        if (file.exists()) {
            try {
                ConfigText.Loaded t = ConfigText.read(file);
                charset = t.charset;
                yaml.loadFromString(t.text);
            } catch (IOException ex) {
                problem = "config.yml 을 읽지 못했어요 (" + ex.getMessage() + ") — 기본값으로 동작해요";
            } catch (InvalidConfigurationException ex) {
                problem = "config.yml 모양이 잘못됐어요 — 기본값으로 동작해요. 따옴표·들여쓰기를 확인해 주세요";
                // Replaced with an empty configuration so nothing from the broken text is used;
                // the charset detected before the parse failure is still kept.
                yaml = new YamlConfiguration(); // 쓰레기는 버린다
            }
        }
        // Attaching the defaults after parsing makes every getter fall back to bundled values for
        // keys the user file lacks; the constructor also walks the bundled messages section
        // through getDefaults.
        yaml.setDefaults(defaults);
        return new PluginConfig(yaml, charset, problem);
    }

    // =====================================================================
    // 토큰 저장
    // =====================================================================

    /**
     * {@code token} 만 제자리에서 바꿔 config.yml 에 쓴다. 나머지 내용은 그대로 남기고,
     * 읽을 때의 인코딩으로 다시 쓴다.
     *
     * @throws java.io.IOException 파일을 읽거나 쓰지 못했을 때
     */
    public static void saveToken(JavaPlugin plugin, String token) throws IOException {
        // When the file is missing the bundled copy is written first so the token lands in a
        // complete file; if that copy fails too, the token is set into an empty text.
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            // jar 내장 기본 파일을 깔아 둔다. 실패해도 여기서 멈추지 않는다.
            try { plugin.saveResource("config.yml", false); } catch (RuntimeException ignored) { }
        }
        String original = "";
        Charset charset = ConfigText.UTF8;
        if (file.exists()) {
            ConfigText.Loaded t = ConfigText.read(file);
            original = t.text;
            charset = t.charset;
        }
        // ConfigText.setTopLevel replaces only the top-level token entry and the text is written
        // back in the charset it was read with; a null token is stored as empty. An IOException
        // from reading or writing reaches the caller, and PluginConfig objects already built keep
        // their old token.
        ConfigText.write(file, ConfigText.setTopLevel(original, "token", token == null ? "" : token), charset);
    }

}
