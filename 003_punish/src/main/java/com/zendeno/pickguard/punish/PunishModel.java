/*
 * Holds plain data classes that mirror the JSON bodies of the punish endpoints, and the
 * class-level comment notes that field names double as wire names. Fields are public and mutable,
 * and boxed types such as Integer, Long and Boolean let a value be absent (null), while primitive
 * fields always hold a value, zero or false by default. Most response types extend ApiResponse to
 * inherit its envelope fields, but CheckResponse and SyncResponse declare their own api field
 * instead. A few static factories build request parts, and isOk and isPermanent derive booleans
 * from raw fields.
 */
package com.zendeno.pickguard.punish;

import java.util.ArrayList;
import java.util.List;

/**
 * 처벌 API 요청·응답 DTO. 자바 필드명이 그대로 와이어 필드명이다.
 */
public final class PunishModel {

    /** 공통 응답 봉투. */
    public static class ApiResponse {
        public Integer api;
        public Boolean ok;      // true만 성공. 누락·false 모두 실패로 본다
        public String code;
        public String message;
        /**
         * Boxed, so it stays null when the response carries no retry hint.
         */
        public Integer retryAfterSec;

        public boolean isOk() {
            // Comparing against Boolean.TRUE avoids unboxing a null ok, which would throw a
            // NullPointerException.
            return Boolean.TRUE.equals(ok);
        }
    }

    public static final class Actor {
        public String kind;
        public String uuid;
        public String name;

        /**
         * Marks the actor with kind "mc" and copies uuid and name unchanged, including null.
         */
        public static Actor ofPlayer(String uuid, String name) {
            Actor a = new Actor();
            a.kind = "mc";
            a.uuid = uuid;
            a.name = name;
            return a;
        }

        /**
         * Only kind and name are set, so uuid stays null for a console actor.
         */
        public static Actor ofConsole() {
            Actor a = new Actor();
            a.kind = "console";
            a.name = "콘솔";
            return a;
        }
    }

    public static final class PlayerTarget {
        public String uuid;
        public String name;

        public static PlayerTarget of(String uuid, String name) {
            PlayerTarget t = new PlayerTarget();
            t.uuid = uuid;
            t.name = name;
            return t;
        }
    }

    /** POST /punish/events. */
    public static final class EventsRequest {
        /**
         * Starts as an empty list so callers can append events without a null check.
         */
        public List<Event> events = new ArrayList<>();
    }

    public static final class Event {
        public String type;
        public String uuid;
        public String name;
        public String pk;
        public String match;
        /**
         * at is primitive and defaults to 0 if never set, while banId is boxed and may be left
         * null.
         */
        public long at;
        public Long banId;
    }

    /** POST /punish/warn · /punish/unwarn 요청. */
    public static final class WarnRequest {
        public String requestId;
        public Actor actor;
        public PlayerTarget target;
        public String reason;
        public Integer warnNo;
        public String serverName;
    }

    /**
     * PunishClient returns this type from both submitWarn and submitUnwarn, so it must fit both
     * responses.
     */
    public static final class WarnActionResponse extends ApiResponse {
        public WarningRef warning;
        public Integer count;
        public Integer total;
        public NextStep next;
        public Escalation escalation;
    }

    public static final class WarningRef {
        public long id;
        public int no;
        public long at;
    }

    public static final class NextStep {
        public int count;
        public String label;
    }

    public static final class Escalation {
        public BanSummary applied;
        public String skipped;
    }

    /** GET /punish/warns 응답. */
    public static final class WarnsResponse extends ApiResponse {
        public PlayerTarget target;
        public Integer count;
        public Integer total;
        public BanSummary ban;
        public CaseRef ipBlocked;
        public List<WarnItem> items;
    }

    public static final class CaseRef {
        public int no;
    }

    public static final class WarnItem {
        public int no;
        public String reason;
        public String actor;
        public String origin;
        public long at;
        public String status;
    }

    public static final class SeenPlayer {
        public String uuid;
        public String name;
    }

    /** POST /punish/ban 요청. */
    public static final class BanRequest {
        public String requestId;
        public Actor actor;
        public String action;
        public String serverName;
        public PlayerTarget target;
        /**
         * Boxed, so a ban request can leave the duration unset as null.
         */
        public Long durationMs;
        public String reason;
        public String confirmToken;
        public List<String> targetPks;
        public List<String> ops;
        public List<SeenPlayer> seenOthers;
    }

    /**
     * Every added field is an object type, so any of ban, replaced, preview, confirmToken, ttlSec
     * or existing can be null. Callers must check each field before use.
     */
    public static final class BanResponse extends ApiResponse {
        public BanView ban;
        public ReplacedBan replaced;
        public BanPreview preview;
        public String confirmToken;
        public Integer ttlSec;
        public CaseRef existing;
    }

    public static final class BanPreview {
        public PlayerInfo target;
        public List<PlayerInfo> group;
        public Integer ipCount;
        public Integer ipTunnel;
        public List<PlayerInfo> shared;
        public Integer sharedMore;
        public List<ExemptEntry> exempt;
        public BanSummary existing;
        public PreviewNotice discord;
        public Boolean publicIp;
    }

    public static final class PlayerInfo {
        public String uuid;
        public String name;
        public String role;
        public Boolean staff;
        public Boolean op;
        public String discordName;
        public Boolean discordBan;
    }

    public static final class PreviewNotice {
        public String will;
        public String note;
        public Integer sharedCount;
    }

    public static final class ExemptEntry {
        public String name;
        public String why;
    }

    public static final class BanSummary {
        public int no;
        public String kind;
        /**
         * Boxed, so until may be null, while no is primitive and defaults to 0.
         */
        public Long until;
    }

    public static final class BanView {
        public long id;
        public int no;
        public String kind;
        public Long until;
        public long at;
        public String reason;
        public String actor;
        public List<String> uuids;
        public List<String> names;
        public List<PkEntry> pks;
        public List<String> exempt;
        public DiscordStatus discord;
        public Integer ipCount;
        public Integer ipPending;
        public Integer ipTunnel;
    }

    public static final class ReplacedBan {
        public int no;
    }

    /** POST /punish/unban 요청. */
    public static final class UnbanRequest {
        public String requestId;
        public Actor actor;
        public PlayerTarget target;
        public String reason;
        public String confirmToken;
        public String serverName;
    }

    /** POST /punish/unban 응답. */
    public static final class UnbanResult extends ApiResponse {
        public List<RevokedBan> revoked;
        public List<DiscordStatus> discord;
        public CaseRef ipExempted;
        public String confirmToken;
        public Integer ttlSec;
        public CaseRef sanction;
    }

    public static final class PkEntry {
        public String k;
        public Long until;

        /**
         * Copies both arguments as given. A null until is kept as null.
         */
        public static PkEntry of(String k, Long until) {
            PkEntry e = new PkEntry();
            e.k = k;
            e.until = until;
            return e;
        }
    }

    public static final class RevokedBan {
        public int no;
        public String kind;
    }

    public static final class DiscordStatus {
        public String state;
        public String text;
    }

    /** POST /punish/check 요청. */
    public static final class CheckRequest {
        /**
         * op and cacheRev are primitives, so they cannot be null and default to false and 0 if the
         * caller does not set them.
         */
        public PlayerConn player;
        public boolean op;
        public long cacheRev;
    }

    public static final class PlayerConn {
        public String uuid;
        public String name;
        public String ip;
    }

    /** POST /punish/check 응답 — 공통 봉투를 상속하지 않는다. */
    public static final class CheckResponse {
        /**
         * Without ApiResponse there is no isOk here. allow is a Boolean that callers must
         * null-check before unboxing.
         */
        public Integer api;
        public Boolean allow;
        public Boolean limited;
        public BanEntry ban;
    }

    public static final class BanEntry {
        public long id;
        public int no;
        public String kind;
        public Long until;
        public long at;
        public String match;
        public String reason;
        public String actor;
    }

    /** GET /punish/resolve 응답. */
    public static final class ResolveResponse extends ApiResponse {
        public String uuid;
        public String name;
        public String source;
        public LinkedDiscord linked;
    }

    public static final class LinkedDiscord {
        public String discordName;
    }

    /** POST /punish/sync 요청. */
    public static final class SyncRequest {
        /**
         * rev and annId are primitives and default to 0. waitMs is boxed, and syncPunishments sets
         * it to 25000.
         */
        public long rev;
        public long annId;
        public Integer waitMs;
    }

    /**
     * Like CheckResponse, this does not extend ApiResponse, so it has no ok, code or
     * retryAfterSec. Its rev and annId mirror the request field names and read as 0 when absent.
     */
    public static final class SyncResponse {
        public Integer api;
        public long rev;
        public boolean full;
        public List<BanRecord> bans;
        public List<Long> removed;
        public long annId;
        public List<Announcement> announce;
        public Boolean needsOnlineCheck;
        public List<String> tunnel;
    }

    public static final class Announcement {
        public long id;
        public List<String> lines;
    }

    /** POST /punish/heartbeat. */
    public static final class HeartbeatRequest {
        public SessionInfo info;
    }

    /** POST /punish/heartbeat 응답. */
    public static final class HeartbeatResponse extends ApiResponse {
        public Long now;
        public String state;
        public Boolean enabled;
        public Boolean botAbsent;
        public String inviteUrl;
        public String guildName;
        public IpKey ipKey;
        public Settings settings;
        public Long rev;
        public UpdateInfo update;
        public Long nextInMs;
    }

    public static final class UpdateInfo {
        public String latest;
        public String url;
        public Boolean required;
    }

    public static final class Settings {
        public Boolean broadcast;
        public String appealText;
        public Integer confirmTtlSec;
        public Integer maxReason;
        public Boolean wantSeen;
        public Boolean needsOnlineCheck;
        public String tz;
    }

    public static final class IpKey {
        public int v;
        public String k;
    }

    /**
     * sendHeartbeat places this object in HeartbeatRequest.info. Its boolean and int fields always
     * carry a value, while the String fields and tunnel may be null.
     */
    public static final class SessionInfo {
        public String pluginVersion;
        public String serverName;
        public String software;
        public String mcVersion;
        public boolean onlineMode;
        public String uuidMode;
        public boolean folia;
        public int onlinePlayers;
        public long cacheRev;
        public String linkVersion;
        public TunnelInfo tunnel;
    }

    public static final class TunnelInfo {
        /**
         * Starts empty so callers can add keys directly.
         */
        public List<String> pks = new ArrayList<>();
        public int accounts7d;
    }

    /** 밴 레코드 — sync 응답의 bans 요소. */
    public static final class BanRecord {
        /**
         * The four lists start empty when the object is constructed, so a freshly built record can
         * be filled without null checks. dmAppeal and local are left null.
         */
        public long id;
        public int no;
        public String kind;
        public Long until;
        public long at;
        public String reason;
        public String actor;
        public List<String> uuids = new ArrayList<>();
        public List<String> names = new ArrayList<>();
        public List<PkEntry> pks = new ArrayList<>();
        public List<String> exempt = new ArrayList<>();
        public Boolean dmAppeal;
        public String local;

        /** kind가 "tempban"이 아니면 영구로 본다. */
        public boolean isPermanent() {
            // The constant is compared first, so a null kind does not throw and counts as
            // permanent. The match is exact and case-sensitive, so "TempBan" or "ban" also return
            // true, and only "tempban" returns false.
            return !"tempban".equals(kind);
        }
    }
}
