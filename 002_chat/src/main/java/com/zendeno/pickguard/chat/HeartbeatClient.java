package com.zendeno.pickguard.chat;

/**
 * POST /chat/heartbeat 호출. 동기 호출이다.
 */
public final class HeartbeatClient {

    private final ApiClient client;

    public HeartbeatClient(ApiClient client) {
        this.client = client;
    }

    /**
     * Blocks the caller for up to the connect and read timeouts. Failures surface as ApiException
     * from post().
     */
    public HeartbeatProtocol.HeartbeatResponse heartbeat(HeartbeatProtocol.ClientInfo info) {
        HeartbeatProtocol.HeartbeatRequest reqBody = new HeartbeatProtocol.HeartbeatRequest();
        reqBody.info = info;
        return client.post("/chat/heartbeat", reqBody, HeartbeatProtocol.HeartbeatResponse.class);
    }
}
