package com.zendeno.pickguard;

/**
 * 프리로그인 정책 — 네트워킹과 분리된 순수 판정. allow / 미연동 차단 / API 장애 차단 3분기를 돌려준다.
 * 인증 실패(토큰 해지 등)는 fail-open 설정과 무관하게 허용하되 {@code revoked} 힌트를 올린다.
 */
public final class PreloginPolicy {

    private PreloginPolicy() {}

    public enum Kind { ALLOW, NOT_LINKED, API_DOWN }

    public static final class Result {
        public final Kind kind;
        /** NOT_LINKED 일 때 플레이어에게 띄울 안내(서버가 내려준 {@code message}) */
        public final String serverMessage;
        /** 디버그용 태그: "api-allow" | "api-deny" | "fail-open:&lt;code&gt;" … */
        public final String reason;
        /** 인증 실패로 돌아왔다는 힌트(이 결과는 allow) */
        public final boolean revoked;

        Result(Kind kind, String serverMessage, String reason, boolean revoked) {
            this.kind = kind;
            this.serverMessage = serverMessage;
            this.reason = reason;
            this.revoked = revoked;
        }

        public boolean allowed() {
            return kind == Kind.ALLOW;
        }
    }

    /**
     * 허용 결과 캐시 유지 시간.
     */
    public static final long ALLOW_CACHE_MS = 60_000L;
    /**
     * 한 번 연동 확인된 플레이어가 API 장애 때 통과 자격을 유지하는 기간(7일).
     */
    public static final long KNOWN_LINKED_MS = 7L * 24 * 60 * 60 * 1000L;

    /** 프리로그인 API 호출의 주입점 */
    public interface Api {
        Models.PreloginReply call() throws ApiException;
    }

    /**
     * 프리로그인 판정(순수 함수). 입력은 paired·서버 설정·bypass·캐시 적중·knownLinked 여부와,
     * 필요할 때만 쓰는 API 호출. 상태 변경은 호출자가 이 결과대로 적용한다.
     */
    public static Result decide(boolean paired, Models.Settings settings, boolean configFailOpen,
            boolean bypass, boolean recentlyAllowed, boolean knownLinked, Api api) {
        // An unpaired server never blocks joins, whatever the settings say.
        if (!paired) {
            return allow("unpaired");
        }
        // 서버 설정이 연동을 요구할 때만 검사한다
        if (settings != null && settings.requireLinkActive()) {
            // bypass and the recent-allow cache are checked before api.call so these players cause
            // no network request.
            if (bypass) return allow("bypass");
            if (recentlyAllowed) return allow("cached");
            try {
                Models.PreloginReply r = api.call();
                if (r == null) {
                    // 빈 응답은 잘못된 응답으로 보고 장애 경로로 보낸다
                    throw new ApiException(200, "bad_response", null);
                }
                if (r.allow) {
                    return allow("api-allow");
                }
                return new Result(Kind.NOT_LINKED, r.message, "api-deny", false);
            } catch (ApiException e) {
                // 인증 실패 = 토큰 자체가 죽음. fail-open 으로 덮지 않고 힌트를 올린다.
                if (e.isUnauthorized()) {
                    return new Result(Kind.ALLOW, null, "revoked", true);
                }
                // A server-sent failOpen overrides the local config value; the config value
                // applies only when the server sends none.
                boolean fo = settings.failOpen != null ? settings.failOpen : configFailOpen;
                if (fo) {
                    return allow("fail-open:" + e.code);
                }
                // 기본: fail-closed — 단, 한 번이라도 연동 확인된 플레이어는 통과.
                if (knownLinked) {
                    return allow("known-linked:" + e.code);
                }
                return new Result(Kind.API_DOWN, null, "fail-closed:" + e.code, false);
            }
        }
        return allow("not-required");
    }

    static Result allow(String reason) {
        return new Result(Kind.ALLOW, null, reason, false);
    }

}
