package com.zendeno.pickguard.shop;

import java.util.List;

/** 상점 API 호출 (heartbeat / 유저상점 목록). */
public final class ShopApi {

    private final ApiClient client;

    public ShopApi(ApiClient client) {
        this.client = client;
    }

    /** 서버 정보와, 지난번 뒤에 처리한 대시보드 조치 id 를 보내고 상점 상태를 받는다. */
    public ShopApiModels.ShopState heartbeat(ShopApiModels.ServerInfo info, List<String> ackIds) throws ApiException {
        ShopApiModels.HeartbeatRequest body = new ShopApiModels.HeartbeatRequest();
        body.info = info;
        body.ackIds = ackIds;
        return client.post("/shop/heartbeat", body, ShopApiModels.ShopState.class);
    }

    /** 유저상점 목록(스냅샷)을 대시보드로 보낸다. */
    public ShopApiModels.ApiResponse snapshot(ShopApiModels.SnapshotRequest body) throws ApiException {
        return client.post("/shop/snapshot", body, ShopApiModels.ApiResponse.class);
    }
}
