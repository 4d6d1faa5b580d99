package com.zendeno.pickguard.punish;

/**
 * API 호출 실패를 표현한다. {@code detail} 은 서버 응답의 error 필드이며, {@code retryAfterMs}는 429 의
 * Retry-After 헤더에서 읽은 쿨타임(밀리초)이고 그 외 상태에서는 0이다.
 */
public final class ApiException extends RuntimeException {

    public final int status;
    public final String code;
    public final String detail;
    /** 429(rate-limit)일 때 서버가 지시한 대기 시간(ms). 다른 상태에서는 0. */
    public long retryAfterMs;

    public ApiException(int status, String code, String detail) {
        this(status, code, detail, null);
    }

    public ApiException(int status, String code, String detail, Throwable cause) {
        // The message uses the code as passed, while the field below replaces null with "unknown".
        // A 404 with detail "x" reads "http_404 (HTTP 404): x".
        super(code + (status > 0 ? " (HTTP " + status + ")" : "") + (detail != null ? ": " + detail : ""), cause);
        this.status = status;
        this.code = code != null ? code : "unknown";
        this.detail = detail;
    }

    /** 401 = 토큰 미연결/해지. */
    public boolean isUnauthorized() {
        return status == 401;
    }

    /**
     * 재시도 가능 여부. 429 와 그 외 4xx 는 false, 5xx·네트워크·타임아웃은 true.
     */
    public boolean isRetryable() {
        // Status 0 (network, timeout, no_api_base) counts as retryable; 413 and 401 do not.
        return status != 429 && (status < 400 || status >= 500);
    }
}
