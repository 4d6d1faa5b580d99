/*
 * Sends the two reboot calls, heartbeat and plan, through the shared ApiClient as POST requests
 * and maps each JSON reply onto its RebootModels response type.
 */
package com.zendeno.pickguard.reboot;

/** 리부트 API 호출 (heartbeat / plan). */
public final class RebootClient {

    private final ApiClient client;

    public RebootClient(ApiClient client) {
        this.client = client;
    }

    public RebootModels.HeartbeatResponse heartbeat(RebootModels.ServerInfo info) throws ApiException {
        RebootModels.HeartbeatRequest body = new RebootModels.HeartbeatRequest();
        // The server info travels nested under an info key instead of forming the body itself.
        body.info = info;
        return client.post("/reboot/heartbeat", body, RebootModels.HeartbeatResponse.class);
    }

    public RebootModels.PlanResponse requestPlan(RebootModels.PlanRequest body) throws ApiException {
        return client.post("/reboot/plan", body, RebootModels.PlanResponse.class);
    }
}
