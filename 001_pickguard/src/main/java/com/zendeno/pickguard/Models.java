/*
 * Plain public-field data holders for the plugin's exchange with a remote server: reply models it
 * reads, lookup views it displays, and request bodies it sends. Wrapper types (Boolean, Integer,
 * Long) let a field be null when it is absent, which stays distinct from false or zero. Only
 * Settings and CodeReply carry logic: Settings decides whether linking is enforced and compares
 * two snapshots, and CodeReply works out how many minutes a code lasts, optionally using a
 * Settings as fallback.
 */
package com.zendeno.pickguard;

import java.util.List;

public final class Models {

    /**
     * The private constructor means Models is never instantiated and only groups the nested
     * classes.
     */
    private Models() {
    }

    // ===== API response models (server -> plugin) =====

    public static final class HeartbeatInfo {
        public String pluginVersion, software, mcVersion, motd;
        public int onlinePlayers, maxPlayers, port;
        public boolean onlineMode;
        public String serverName;
    }

    public static final class PlayerInfo {
        public String uuid, name, ip;
        public Long firstPlayed, lastPlayed;
    }

    public static final class Settings {
        /**
         * These are nullable on purpose: requireLinkActive treats a null requireLink as off but a
         * null enabled as on, and sameAs counts null as its own value.
         */
        public Boolean requireLink, failOpen;
        public Integer codeTtlMin;
        public Boolean enabled;
        public String guildName;

        /** True when linking is required and not disabled (a null `enabled` counts as on). */
        public boolean requireLinkActive() {
            // Example: requireLink true with enabled null gives true; with enabled false it gives
            // false; a null or false requireLink always gives false.
            return Boolean.TRUE.equals(requireLink) && !Boolean.FALSE.equals(enabled);
        }

        /** true if every field (incl. the guild name) matches `o`. */
        public boolean sameAs(Settings o) {
            if (o == null) return false;
            // guildName is part of the comparison, so a changed guild name alone makes two
            // otherwise equal snapshots differ.
            return eq(requireLink, o.requireLink) && eq(failOpen, o.failOpen)
                    && eq(codeTtlMin, o.codeTtlMin) && eq(enabled, o.enabled)
                    && eq(guildName, o.guildName);
        }

        private static boolean eq(Object a, Object b) {
            // Null matches only null, so a field moving between null and a value counts as a
            // change.
            return a == null ? b == null : a.equals(b);
        }
    }

    public static final class Notice {
        public String uuid, message;
    }

    public static final class HeartbeatReply {
        public boolean ok;
        public Settings settings;
        public List<Notice> notices;
        public Long nextInMs;
    }

    public static final class LinkView {
        public String discordId, discordTag, discordName;
        public Long verifiedAt;
    }

    public static final class PairReply {
        public String token, guildId, guildName;
    }

    public static final class CodeReply {
        public String code;
        public Long expiresAt;
        public Integer ttlMin;
        public LinkView linked;
        public String guildName, discordHint;

        /** Resolve the TTL in minutes. Priority: server field `ttlMin` > time left until `expiresAt` (rounded up) > local settings > default 10. */
        public int ttlMinutes(Settings s, long now) {
            // A zero or negative ttlMin is ignored and resolution falls through to expiresAt.
            if (ttlMin != null && ttlMin > 0) return ttlMin;
            if (expiresAt != null && expiresAt > 0) {
                long left = expiresAt - now;
                // Rounds up to whole minutes, for example 61_000 ms left gives (61_000 + 59_999) /
                // 60_000 = 2, and 1 ms left gives 1; an already passed expiresAt falls through to
                // the settings.
                if (left > 0) return (int) Math.max(1, (left + 59_999) / 60_000);
            }
            if (s != null && s.codeTtlMin != null && s.codeTtlMin > 0) return s.codeTtlMin;
            // Used only when neither reply field nor settings give a positive value.
            return 10;
        }
    }

    public static final class JoinReply {
        public LinkView linked;
    }

    public static final class PreloginReply {
        public boolean allow;
        public String message;
    }

    public static final class OkReply {
        public boolean ok;
    }

    // ===== Lookup display models =====

    public static final class NameEntry {
        public String name;
        public Long at;
    }

    public static final class IpEntry {
        public String ip;
        public Long at;
        public Integer count;
    }

    public static final class SharedAccount {
        public String uuid, name, linkedDiscordId;
    }

    public static final class AuditEntry {
        public String type;
        public Long at;
        public String discordId, actorId;
    }

    public static final class LookupView {
        public String uuid, name;
        public List<NameEntry> nameHistory;
        /** Earliest join date; may be null. */
        public Long firstPlayedAt;
        public Long firstSeenAt, lastSeenAt;
        public Integer joinCount;
        public LinkView link;
        public List<IpEntry> recentIps;
        public List<SharedAccount> sharedIpAccounts;
        public List<AuditEntry> audit;
    }

    // ===== Request bodies (plugin -> server) =====

    /** Pairing request: `code` = one-time code / `info` = server info. */
    public static final class PairRequest {
        public String code;
        public HeartbeatInfo info;

        /**
         * Both arguments are stored exactly as passed, without any null check.
         */
        public PairRequest(String code, HeartbeatInfo info) {
            this.code = code;
            this.info = info;
        }
    }

    /** Body carrying the server info. */
    public static final class InfoRequest {
        public HeartbeatInfo info;

        public InfoRequest(HeartbeatInfo info) {
            this.info = info;
        }
    }

    /** Body carrying player identification fields under `player`. */
    public static final class PlayerRequest {
        public PlayerInfo player;

        public PlayerRequest(PlayerInfo player) {
            this.player = player;
        }
    }

    /** Serializes as an empty object `{}` for requests without content. */
    public static final class EmptyRequest {
    }
}
