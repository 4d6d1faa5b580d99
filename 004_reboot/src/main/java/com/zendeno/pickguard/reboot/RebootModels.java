/*
 * Plain data holders for the reboot endpoints: public fields whose names are the JSON keys, and no
 * logic beyond ApiResponse.isOk. Both response types extend ApiResponse, so a caller can check the
 * shared ok, code and message envelope before reading the payload. Boxed fields stay null when a
 * key is absent, while primitive fields fall back to zero or false.
 */
package com.zendeno.pickguard.reboot;

import java.util.List;

/**
 * /reboot/* API 요청·응답 모델 (Gson 직렬화 대상 — 필드명이 와이어 이름).
 */
public final class RebootModels {

    /** 재접속이 막힌 플레이어 기록. */
    public static final class BlockedJoin {
        public String name;
        public String uuid;
        public long at;
    }

    /** 하트비트에 실어 보내는 서버 정보. */
    public static final class ServerInfo {
        public String pluginVersion;
        public String serverName;
        public String software;
        public String mcVersion;
        public boolean folia;
        public int onlinePlayers;
        public String linkVersion;
        public long planRev;
        public List<BlockedJoin> blockedJoins;
    }

    /** POST /reboot/heartbeat — 본문 {@code { info }}. */
    public static final class HeartbeatRequest {
        /**
         * Gson by default leaves null fields out, so a null info sends an empty object.
         */
        public ServerInfo info;
    }

    public static class ApiResponse {
        public Integer api;
        public Boolean ok;
        public String code;
        public String message;

        /**
         * A missing or null ok counts as failure; only an explicit true passes.
         */
        public boolean isOk() {
            return Boolean.TRUE.equals(ok);
        }
    }

    public static final class Maintenance {
        public Boolean on;
        public String message;
        public Long until;
        public Long rev;
        public List<String> allow;
    }

    /** POST /reboot/heartbeat 응답 — ok 외 필드는 전부 선택. */
    public static final class HeartbeatResponse extends ApiResponse {
        public Long now;
        public String state;
        public Boolean enabled;
        public Boolean botAbsent;
        public String inviteUrl;
        public String guildName;
        public Update update;
        public Long nextInMs;
        public Plan plan;
        public Settings settings;    // tz
        public Maintenance maintenance;
    }

    public static final class Update {
        public String latest;
        public String url;
        public Boolean required;
    }

    public static final class Plan {
        public Long at;
        public String by;
        /**
         * Primitive, unlike the other plan fields, so a plan sent without rev reads as 0.
         */
        public long rev;
        /**
         * RebootStateStore.normalizeKind turns every other value, null included, into reboot.
         */
        public String kind;          // reboot | maint
        public Long endAt;
        public List<String> info;    // 관리자가 적은 안내 줄
    }

    public static final class Settings {
        public String tz;
    }

    /** POST /reboot/plan 본문. */
    public static final class PlanRequest {
        public String action;
        public Long at;
        public String reason;
        public Actor actor;
    }

    public static final class Actor {
        public String kind;
        public String uuid;
        public String name;
    }

    /** POST /reboot/plan 응답. */
    public static final class PlanResponse extends ApiResponse {
        public Plan plan;
    }
}
