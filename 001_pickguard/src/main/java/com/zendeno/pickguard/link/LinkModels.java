package com.zendeno.pickguard.link;

import com.google.gson.JsonElement;

import java.util.List;

/** Gson wire models exchanged with the PickGuard website. */
public final class LinkModels {

    /** Carries no fields — Gson serializes it as an empty JSON object "{}". */
    public static final class EmptyBody {
    }

    /** Request body carrying a player's uuid, name, code and ip. */
    public static final class PlayerCodeRequest {
        /**
         * Gson fills these public fields by name, so renaming one changes the JSON key sent to the
         * website.
         */
        public String uuid;
        public String name;
        public String code;
        public String ip;

        public PlayerCodeRequest(String uuid, String name, String code, String ip) {
            this.uuid = uuid;
            this.name = name;
            this.code = code;
            this.ip = ip;
        }
    }

    /** A player record with online and max player counts. */
    public static final class PlayerStatus {
        public PlayerRecord player;
        /**
         * Boxed and left unset by the constructor, so these stay null until a caller assigns them.
         */
        public Integer online;
        public Integer max;

        public PlayerStatus(PlayerRecord player) {
            this.player = player;
        }
    }

    /** Envelope wrapping the server info. */
    public static final class HeartbeatRequest {
        public ServerInfo info;

        public HeartbeatRequest(ServerInfo info) {
            this.info = info;
        }
    }

    /** A code paired with the server info. */
    public static final class PairRequest {
        public String code;
        public ServerInfo info;

        public PairRequest(String code, ServerInfo info) {
            this.code = code;
            this.info = info;
        }
    }

    /** Server identity and feature capabilities. */
    public static final class ServerInfo {
        public String pluginVersion;
        public String software;
        public String mcVersion;
        public String motd;
        /**
         * Primitive fields read as 0 or false when the JSON omits them; only the boxed fields
         * below can tell absent from zero.
         */
        public int onlinePlayers;
        public int maxPlayers;
        public int port;
        public boolean onlineMode;
        public String serverName;
        /** {@link Integer} (not {@code int}) so an absent field stays {@code null}. */
        public Integer challenge;
        /** Whether remote commands are allowed; {@link Boolean} so an absent field stays {@code null}. */
        public Boolean remoteCommands;
    }

    /** A player's linked Discord account. */
    public static final class DiscordLink {
        public String discordId;
        public String discordTag;
        public String discordName;
        public Long verifiedAt;
    }

    /** Link code state with expiry and link information. */
    public static final class LinkCodeInfo {
        public String code;
        public Long expiresAt;
        public Integer ttlMin;
        public DiscordLink linked;
        public String guildName;
        public String discordHint;
    }

    /** A token together with its guild identity. */
    public static final class GuildToken {
        public String token;
        public String guildId;
        public String guildName;
    }

    /** Result of a redeem request. */
    public static final class RedeemResult {
        public boolean ok;
        public String discordName;
        public String reason;
        public String message;
    }

    /** Join decision with link state and an optional kick. */
    public static final class JoinResult {
        public DiscordLink linked;
        public Boolean allow;
        public Boolean kick;
        public String message;

        public boolean isKick() {
            // A missing or null "kick" counts as no kick.
            return Boolean.TRUE.equals(kick);
        }
    }

    /** Allow/deny decision with a message. */
    public static final class AccessDecision {
        public boolean allow;
        public String message;
        public Boolean retry;
        public Boolean alt;
    }

    /** One entry in the player's name history. */
    public static final class NameHistoryEntry {
        public String name;
        public Long at;
    }

    /** A distinct IP the player joined from, with how often. */
    public static final class RecentIp {
        public String ip;
        public Long at;
        public Integer count;
    }

    /** Another account seen on the same IP. */
    public static final class SharedIpAccount {
        public String uuid;
        public String name;
        public String linkedDiscordId;
    }

    /** One audit entry in the player's record. */
    public static final class AuditEntry {
        public String type;
        public Long at;
        public String discordId;
        public String actorId;
    }

    /** Player history and related accounts. */
    public static final class PlayerProfile {
        public String uuid;
        public String name;
        public List<NameHistoryEntry> nameHistory;
        public Long firstPlayedAt;
        public Long firstSeenAt;
        public Long lastSeenAt;
        public Integer joinCount;
        public DiscordLink link;
        public List<RecentIp> recentIps;
        public List<SharedIpAccount> sharedIpAccounts;
        public List<AuditEntry> audit;
    }

    /** Generic {@code {"ok": true}} acknowledgement. */
    public static final class OkResponse {
        public boolean ok;
    }

    /** A per-player notice message. */
    public static final class Notice {
        public String uuid;
        public String message;
        public String kind;
    }

    /** The website settings block embedded in the config response. */
    public static final class Settings {
        public Boolean requireLink;
        public Boolean failOpen;
        public Integer codeTtlMin;
        public Boolean enabled;
        public String guildName;
        public String unlinkedMode;
        public FreezeModels.FreezeSettings freeze;
        public String discordInvite;
        /**
         * Boxed settings stay null when the website omits them, so callers can tell "not sent"
         * from false or 0.
         */
        public Threshold.Rule altLimit;
        public LinkJson.BridgeSettings bridge;
        public JsonElement punishSync;
        public JsonElement roleSync;

        public boolean isBridgeEnabled() {
            // A missing bridge block means the bridge is off.
            return bridge != null && bridge.isEnabled();
        }

        /** True when punish sync is enabled. */
        public boolean hasPunishSync() {
            return LinkJson.parseEnabled(punishSync);
        }

        /** True when role sync is enabled. */
        public boolean hasRoleSync() {
            return LinkJson.parseEnabled(roleSync);
        }

        /** True when the bridge, punish sync or role sync is enabled. */
        public boolean hasAnySync() {
            // Short-circuits: punish and role sync are not parsed once the bridge is enabled.
            return isBridgeEnabled() || hasPunishSync() || hasRoleSync();
        }

        /** The resolved unlinked mode, derived from unlinkedMode, requireLink and enabled. */
        public String resolveUnlinkedMode() {
            return FreezeModels.resolveMode(unlinkedMode, requireLink, enabled);
        }

        /** True when the resolved mode is exactly {@code kick}. */
        public boolean isKickMode() {
            // Case-sensitive; "Kick" does not count as kick mode.
            return "kick".equals(resolveUnlinkedMode());
        }

        /** Field-by-field, null-safe equality with another Settings. */
        public boolean sameAs(Settings o) {
            if (o == null) {
                return false;
            }
            // Compares the raw unlinkedMode, requireLink and enabled fields, not the resolved
            // mode, so two blocks that resolve to the same mode can still differ. The JSON
            // elements compare with JsonElement.equals.
            return eq(requireLink, o.requireLink)
                    && eq(failOpen, o.failOpen)
                    && eq(codeTtlMin, o.codeTtlMin)
                    && eq(enabled, o.enabled)
                    && eq(guildName, o.guildName)
                    && eq(unlinkedMode, o.unlinkedMode)
                    && FreezeModels.FreezeSettings.sameSettings(freeze, o.freeze)
                    && eq(discordInvite, o.discordInvite)
                    && Threshold.Rule.sameRule(altLimit, o.altLimit)
                    && LinkJson.BridgeSettings.sameSettings(bridge, o.bridge)
                    && eq(punishSync, o.punishSync)
                    && eq(roleSync, o.roleSync);
        }

        private static boolean eq(Object a, Object b) {
            // Null equals null; null never equals a non-null value.
            return a == null ? b == null : a.equals(b);
        }
    }

    /** A challenge with an optional player cap and expiry. */
    public static final class Challenge {
        /**
         * Doubles because the JSON may carry fractional or out-of-range numbers; the getters
         * validate before converting.
         */
        public Double maxPlayers;
        public Double untilMs;

        /** The cap as an integer, or null if missing, non-finite, fractional, or outside int range. */
        public Integer getMaxPlayers() {
            Double v = maxPlayers;
            // rint rejects fractions: 20.0 gives 20, 20.5 gives null. The range check also rejects
            // -2147483648.0, whose absolute value exceeds Integer.MAX_VALUE.
            if (v == null || v.isNaN() || v.isInfinite() || v != Math.rint(v)
                    || Math.abs(v) > Integer.MAX_VALUE) {
                return null;
            }
            return v.intValue();
        }

        /** The expiry as a long, or null if missing or non-finite. */
        public Long getUntilMs() {
            Double v = untilMs;
            // Floor rounds toward negative infinity: 1.9 gives 1, -0.5 gives -1. Values past the
            // long range saturate at Long.MAX_VALUE or Long.MIN_VALUE under Java's cast rules.
            return (v == null || v.isNaN() || v.isInfinite()) ? null : (long) Math.floor(v);
        }
    }

    /** Website configuration envelope. */
    public static final class HeartbeatResponse {
        public boolean ok;
        public Settings settings;
        public List<Notice> notices;
        public Long nextInMs;
        public Challenge challenge;
        public Boolean botAbsent;
        public String inviteUrl;
        public Boolean blockJoins;
    }

    /** A player's identity, address and play times. */
    public static final class PlayerRecord {
        public String uuid;
        public String name;
        public String ip;
        public Long firstPlayed;
        public Long lastPlayed;
    }
}
