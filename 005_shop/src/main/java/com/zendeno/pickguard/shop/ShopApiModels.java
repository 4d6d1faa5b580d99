package com.zendeno.pickguard.shop;

import java.util.List;

/**
 * /shop/* API 요청·응답 모델 (Gson 직렬화 대상 — 필드명이 와이어 이름).
 */
public final class ShopApiModels {

    /** 하트비트에 실어 보내는 서버 정보. */
    public static final class ServerInfo {
        public String pluginVersion;
        public String software;
        public String mcVersion;
        public boolean folia;
        public int onlinePlayers;
        public String linkVersion;
        /** 일반 상점 수. */
        public int shops;
        /** 유저상점 수. */
        public int userShops;
    }

    /** POST /shop/heartbeat — 본문 {@code { info, ackIds }}. */
    public static final class HeartbeatRequest {
        public ServerInfo info;
        /** 지난 하트비트 뒤에 처리한 대시보드 조치 id. */
        public List<String> ackIds;
    }

    public static class ApiResponse {
        public Boolean ok;
        public String code;

        public boolean isOk() {
            return Boolean.TRUE.equals(ok);
        }
    }

    /** 대시보드가 내려주는 유저상점 설정 — null 필드는 config 값을 쓴다. */
    public static final class UserShopSettings {
        public Boolean enabled;
        public Integer maxPerPlayer;
        public Double feePercent;
    }

    public static final class Settings {
        public UserShopSettings userShops;
    }

    /** 대시보드 조치 — type: delete | close | open. */
    public static final class ShopAction {
        public String id;
        public String type;
        public String shopId;
    }

    /** POST /shop/heartbeat 응답. */
    public static final class ShopState extends ApiResponse {
        public Boolean enabled;
        public String state;
        public Boolean botAbsent;
        public Long nextInMs;
        public Settings settings;
        public List<ShopAction> actions;
        public Boolean snapshotWanted;
    }

    /** POST /shop/snapshot 본문. */
    public static final class SnapshotRequest {
        public long at;
        public List<ShopInfo> shops;
    }

    public static final class ShopInfo {
        public String id;
        public String name;
        public String ownerUuid;
        public String ownerName;
        public long createdAt;
        public boolean closed;
        public List<ShopItem> items;
    }

    /** 가격이 음수면 그쪽 거래는 막혀 있다. */
    public static final class ShopItem {
        public String label;
        public String material;
        public double buy;
        public double sell;
        public int stock;
    }
}
