/*
 * Plays short notification sounds to a player for link events. The server version picks one of
 * three sound-name sets. A SoundConfig read from the config section can switch events off or
 * override the name, volume and pitch. play applies a per-player one-second cooldown that
 * important events skip. config and disabled are volatile and the cooldown map is concurrent, so
 * setConfig can swap the whole config while play runs.
 */
package com.zendeno.pickguard.link;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class SoundNotifier {

    /**
     * A lowercase key with an optional namespace: a colon separates namespace and path, and only
     * the path may contain slashes.
     */
    private static final Pattern PATTERN_KEY = Pattern.compile("^[a-z0-9_.\\-]+(?::[a-z0-9_.\\-/]+)?$");

    private final SoundVersion version;
    /**
     * Last play time in epoch millis for each player. play writes it and clearCooldown removes it.
     */
    private final ConcurrentHashMap<UUID, Long> lastPlayed = new ConcurrentHashMap<UUID, Long>();

    private volatile SoundConfig config = SoundConfig.defaults();
    /**
     * Set once playSound throws a LinkageError. Nothing shown resets it, so every later play
     * returns false.
     */
    private volatile boolean disabled;

    public SoundNotifier(GameVersion version) {
        this.version = detectVersion(version);
    }

    public void setConfig(SoundConfig config) {
        this.config = config == null ? SoundConfig.defaults() : config;
    }

    /**
     * A null version is treated as MODERN. So is any version where isNewScheme is true or that is
     * at least 1.13. From 1.9 up it is FLAT_1_9, and anything older is LEGACY_1_8.
     */
    static SoundVersion detectVersion(GameVersion version) {
        if (version == null) {
            return SoundVersion.MODERN;
        }
        if (version.isNewScheme()) {
            return SoundVersion.MODERN;
        }
        if (version.isAtLeast(1, 13)) {
            return SoundVersion.MODERN;
        }
        if (version.isAtLeast(1, 9)) {
            return SoundVersion.FLAT_1_9;
        }
        return SoundVersion.LEGACY_1_8;
    }

    /**
     * Only DENIED differs between FLAT_1_9 and MODERN. Every other event uses one dotted name from
     * 1.9 on; for example, VERIFIED gives random.levelup on LEGACY_1_8 and entity.player.levelup
     * otherwise.
     */
    static String soundName(SoundEvent event, SoundVersion version) {
        switch (event) {
            case CODE_ISSUED:
                if (version == SoundVersion.LEGACY_1_8) {
                    return "random.orb";
                }
                return "entity.experience_orb.pickup";
            case VERIFIED:
                if (version == SoundVersion.LEGACY_1_8) {
                    return "random.levelup";
                }
                return "entity.player.levelup";
            case DENIED:
                if (version == SoundVersion.LEGACY_1_8) {
                    return "note.bass";
                }
                if (version == SoundVersion.FLAT_1_9) {
                    return "block.note.bass";
                }
                return "block.note_block.bass";
            case UNLINKED:
            default:
                if (version == SoundVersion.LEGACY_1_8) {
                    return "random.anvil_land";
                }
                return "block.anvil.land";
        }
    }

    /**
     * Default volume when no rule overrides it: UNLINKED plays at half volume and the rest at
     * full.
     */
    static float volumeFor(SoundEvent event) {
        if (event == SoundEvent.UNLINKED) {
            return 0.5f;
        }
        return 1.0f;
    }

    /**
     * DENIED is pitched down to 0.8 by default, and every other event keeps 1.0.
     */
    static float pitchFor(SoundEvent event) {
        if (event == SoundEvent.DENIED) {
            return 0.8f;
        }
        return 1.0f;
    }

    /**
     * Null, blank, over-128-character or non-matching input returns null, which makes the rule
     * fall back to the built-in name. For example, " Minecraft:Block.Anvil.Land " becomes
     * "minecraft:block.anvil.land".
     */
    static String normalizeKey(String value) {
        if (value == null) {
            return null;
        }
        String key = value.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || key.length() > 128 || !PATTERN_KEY.matcher(key).matches()) {
            return null;
        }
        return key;
    }

    /**
     * Limits volume to 0..4, and NaN or infinity becomes 1.0. For example, 5.0 gives 4.0 and -1
     * gives 0.
     */
    static float clampVolume(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0f;
        }
        return (float) Math.max(0.0, Math.min(4.0, value));
    }

    /**
     * Limits pitch to 0.5..2, and NaN or infinity becomes 1.0. For example, 0.1 gives 0.5.
     */
    static float clampPitch(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0f;
        }
        return (float) Math.max(0.5, Math.min(2.0, value));
    }

    /** 최소 간격 1초. 중요 이벤트는 간격과 무관하게 통과. */
    static boolean cooldownPassed(Long lastMillis, long nowMillis, boolean important) {
        if (important) {
            return true;
        }
        // A missing timestamp passes, and so does a clock that went backwards. For example, with
        // last 10000, a now of 10500 is blocked and a now of 11000 passes.
        return lastMillis == null || nowMillis - lastMillis >= 1000L || nowMillis < lastMillis;
    }

    /**
     * Returns null when sounds are off globally or for this event. Otherwise the rule's own key
     * wins over the version mapping.
     */
    String soundFor(SoundEvent event) {
        SoundConfig c = config;
        if (!c.enabled) {
            return null;
        }
        SoundRule rule = c.ruleFor(event);
        if (!rule.enabled) {
            return null;
        }
        return rule.sound != null ? rule.sound : soundName(event, version);
    }

    /** 실제 재생. */
    boolean play(Player player, SoundEvent event) {
        if (player == null || event == null || disabled) {
            return false;
        }
        String sound = soundFor(event);
        if (sound == null) {
            return false;
        }
        SoundRule rule = config.ruleFor(event);

        // If reading the id fails at runtime, the call returns false instead of throwing.
        UUID id;
        try {
            id = player.getUniqueId();
        } catch (RuntimeException noSuchMethod) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (!cooldownPassed(lastPlayed.get(id), now, event.important)) {
            return false;
        }
        // The time is stored before the online check, so an attempt for an offline player also
        // starts the one-second window.
        lastPlayed.put(id, now);
        // Past 2000 tracked players the whole map is dropped, which bounds memory but resets every
        // cooldown at once.
        if (lastPlayed.size() > 2000) {
            lastPlayed.clear();
        }

        try {
            if (!player.isOnline()) {
                return false;
            }
            player.playSound(player.getLocation(), sound, rule.volume, rule.pitch);
            return true;
        } catch (LinkageError badEnum) {
            // A LinkageError turns sounds off for good, while other runtime errors only fail this
            // one call.
            disabled = true;
            return false;
        } catch (RuntimeException defensive) {
            return false;
        }
    }

    /**
     * Lets the next non-important event for this player play at once. A null id is ignored.
     */
    void clearCooldown(UUID id) {
        if (id != null) {
            lastPlayed.remove(id);
        }
    }

    /**
     * key names the config subsection sounds.<key>. The important events, VERIFIED and UNLINKED,
     * skip the cooldown.
     */
    enum SoundEvent {
        CODE_ISSUED("code-issued", false),
        VERIFIED("verified", true),
        DENIED("denied", false),
        UNLINKED("unlinked", true);

        final String key;
        final boolean important;

        SoundEvent(String key, boolean important) {
            this.key = key;
            this.important = important;
        }
    }

    enum SoundVersion {
        LEGACY_1_8,
        FLAT_1_9,
        MODERN
    }

    static final class SoundRule {
        final boolean enabled;
        /** null 이면 자동 매핑을 쓴다. */
        final String sound;
        final float volume;
        final float pitch;

        SoundRule(boolean enabled, String sound, float volume, float pitch) {
            this.enabled = enabled;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    public static final class SoundConfig {
        final boolean enabled;
        private final Map<SoundEvent, SoundRule> rules;

        SoundConfig(boolean enabled, Map<SoundEvent, SoundRule> rules) {
            this.enabled = enabled;
            // Every event gets a rule, so ruleFor never returns null for a non-null event. A
            // missing rule defaults to enabled with the built-in name, volume and pitch.
            EnumMap<SoundEvent, SoundRule> filled = new EnumMap<SoundEvent, SoundRule>(SoundEvent.class);
            for (SoundEvent e : SoundEvent.values()) {
                SoundRule r = rules == null ? null : rules.get(e);
                filled.put(e, r != null ? r : new SoundRule(true, null, volumeFor(e), pitchFor(e)));
            }
            this.rules = Collections.unmodifiableMap(filled);
        }

        static SoundConfig defaults() {
            return new SoundConfig(true, null);
        }

        SoundRule ruleFor(SoundEvent event) {
            return rules.get(event);
        }

        /** Bukkit 설정 섹션에서 읽는다. 섹션이 null 이면 기본값. */
        static SoundConfig fromConfig(ConfigurationSection root) {
            // Each event reads sounds.<key>.enabled, .sound, .volume and .pitch. A missing sound
            // is read as an empty string, which normalizeKey turns into null. A missing volume or
            // pitch takes the per-event default; for example, an absent sounds.denied.pitch gives
            // 0.8.
            if (root == null) {
                return defaults();
            }
            boolean enabled = root.getBoolean("sounds.enabled", true);
            Map<SoundEvent, SoundRule> rules = new EnumMap<SoundEvent, SoundRule>(SoundEvent.class);
            for (SoundEvent e : SoundEvent.values()) {
                String p = "sounds." + e.key + ".";
                boolean on = root.getBoolean(p + "enabled", true);
                String sound = normalizeKey(root.getString(p + "sound", ""));
                float volume = clampVolume(root.getDouble(p + "volume", volumeFor(e)));
                float pitch = clampPitch(root.getDouble(p + "pitch", pitchFor(e)));
                rules.put(e, new SoundRule(on, sound, volume, pitch));
            }
            return new SoundConfig(enabled, rules);
        }
    }
}
