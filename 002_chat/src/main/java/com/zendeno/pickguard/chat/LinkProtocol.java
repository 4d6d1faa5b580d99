package com.zendeno.pickguard.chat;

/**
 * POST /chat/heartbeat 요청·응답 모델 (Gson 직렬화 대상 — 필드명이 와이어 이름).
 */
public final class LinkProtocol {

    /** 대시보드가 내려주는 채팅 설정. 비어 있는 값은 config.yml 값을 쓴다. gate.yml 에도 JSON 으로 저장된다. */
    public static final class ChatSettings {
        public String defaultChannel;
        public Integer localRadius;
        public Boolean localEmptyNotice;
        public String prefixGlobal;
        public String prefixTrade;
        public Formats formats;
        public Cooldowns cooldown;
    }

    /** 채널별 포맷. */
    public static final class Formats {
        public String local;
        public String global;
        public String trade;
    }

    /** 채널별 쿨다운(초). */
    public static final class Cooldowns {
        public Integer local;
        public Integer global;
        public Integer trade;
    }

    /** 하트비트에 실어 보내는 서버 정보. */
    public static final class ClientInfo {
        public String pluginVersion;
        public String software;
        public String mcVersion;
        public boolean folia;
        public int onlinePlayers;
        public String linkVersion;
    }

    /** POST /chat/heartbeat — 본문 {@code { info }}. */
    public static final class HeartbeatRequest {
        public ClientInfo info;
    }

    /** POST /chat/heartbeat 응답 — 전부 선택. */
    public static final class HeartbeatResponse {
        public Boolean enabled;
        public Boolean botAbsent;
        public String state;
        public ChatSettings settings;
        public Long nextInMs;
    }
}
