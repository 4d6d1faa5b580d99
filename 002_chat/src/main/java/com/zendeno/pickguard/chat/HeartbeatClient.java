/*
 * Wraps a ClientInfo in a HeartbeatRequest, posts it to /chat/heartbeat through ApiClient.post,
 * and returns the bound HeartbeatResponse or propagates post's ApiException.
 */
package com.zendeno.pickguard.chat;

/**
 * POST /chat/heartbeat 호출. 동기 호출이다.
 */
public final class HeartbeatClient {

    private final ApiClient client;

    public HeartbeatClient(ApiClient client) {
        this.client = client;
    }

    public LinkProtocol.HeartbeatResponse heartbeat(LinkProtocol.ClientInfo info) throws ApiException {
        LinkProtocol.HeartbeatRequest reqBody = new LinkProtocol.HeartbeatRequest();
        reqBody.info = info;
        return client.post("/chat/heartbeat", reqBody, LinkProtocol.HeartbeatResponse.class);
    }
}
