/*
 * Wraps a shared PickGuardApiClient and turns each punishment operation into one call on a fixed
 * /punish path, pairing a PunishModel request type with its response type. Most methods use the
 * client's plain post or get. The sync and check calls go through request with explicit timeout
 * values instead. The class keeps no state of its own beyond the client reference, so calls have
 * no required order.
 */
package com.zendeno.pickguard.punish;

/**
 * 처벌 API 엔드포인트 호출.
 */
public final class PunishClient {

    /**
     * Every method sends through this one client. Any settings the client carries apply to all of
     * these endpoints alike.
     */
    private final PickGuardApiClient client;

    public PunishClient(PickGuardApiClient client) {
        this.client = client;
    }

    /** POST /punish/heartbeat. */
    public PunishModel.HeartbeatResponse sendHeartbeat(PunishModel.SessionInfo info) {
        PunishModel.HeartbeatRequest body = new PunishModel.HeartbeatRequest();
        body.info = info;
        // The session info is wrapped as the info field of a HeartbeatRequest rather than sent as
        // the body itself.
        return client.post("/punish/heartbeat", body, PunishModel.HeartbeatResponse.class);
    }

    /** POST /punish/sync — 롱폴. */
    public PunishModel.SyncResponse syncPunishments(long rev, long annId) {
        PunishModel.SyncRequest body = new PunishModel.SyncRequest();
        body.rev = rev;
        body.annId = annId;
        // With the request held for up to 25000 ms, the 35000 ms value below leaves a 10000 ms
        // margin before the client gives up on the response.
        body.waitMs = 25000;
        // 25초 대기보다 읽기 타임아웃을 길게 잡는다.
        return client.request("POST", "/punish/sync", body, PunishModel.SyncResponse.class,
                5000, 35000);
    }

    /** GET /punish/resolve — uuid 또는 이름으로 조회. */
    public PunishModel.ResolveResponse resolvePlayer(String value, boolean isUuid) {
        // isUuid picks the query parameter. The value is URL-encoded so names or ids with reserved
        // characters cannot break the query string.
        String key = (isUuid ? "?uuid=" : "?name=") + PickGuardApiClient.urlEncode(value);
        return client.get("/punish/resolve" + key, PunishModel.ResolveResponse.class);
    }

    /** POST /punish/check — 타임아웃은 300~3000ms로 제한한다. */
    public PunishModel.CheckResponse checkBan(PunishModel.CheckRequest body, int timeoutMs) {
        // The result always falls within 300 to 3000. For example, 100 becomes 300, 5000 becomes
        // 3000 and 1000 stays 1000. The same value is then passed for both timeout arguments.
        int clamped = Math.max(300, Math.min(timeoutMs, 3000));
        return client.request("POST", "/punish/check", body,
                PunishModel.CheckResponse.class, clamped, clamped);
    }

    /** POST /punish/ban. */
    public PunishModel.BanResponse submitBan(PunishModel.BanRequest body) {
        return client.post("/punish/ban", body, PunishModel.BanResponse.class);
    }

    /** POST /punish/unban. */
    public PunishModel.UnbanResult submitUnban(PunishModel.UnbanRequest body) {
        return client.post("/punish/unban", body, PunishModel.UnbanResult.class);
    }

    /** POST /punish/warn — 경고 부여. */
    public PunishModel.WarnActionResponse submitWarn(PunishModel.WarnRequest body) {
        return client.post("/punish/warn", body, PunishModel.WarnActionResponse.class);
    }

    /** POST /punish/unwarn — 경고 차감. */
    public PunishModel.WarnActionResponse submitUnwarn(PunishModel.WarnRequest body) {
        return client.post("/punish/unwarn", body, PunishModel.WarnActionResponse.class);
    }

    /** GET /punish/warns — uuid가 있으면 uuid로, 없으면 이름으로 조회. */
    public PunishModel.WarnsResponse fetchWarns(String uuid, String name) {
        // A non-null uuid wins even when a name is also given. A null name is replaced with an
        // empty string before encoding, so urlEncode never receives null here.
        String key = (uuid != null) ? "?uuid=" + PickGuardApiClient.urlEncode(uuid)
                : "?name=" + PickGuardApiClient.urlEncode(name == null ? "" : name);
        return client.get("/punish/warns" + key, PunishModel.WarnsResponse.class);
    }

    /** POST /punish/events. */
    public PunishModel.ApiResponse sendEvents(PunishModel.EventsRequest body) {
        return client.post("/punish/events", body, PunishModel.ApiResponse.class);
    }
}
