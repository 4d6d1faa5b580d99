package com.zendeno.pickguard.chat;

/**
 * PickGuard API 호출 실패(비-2xx 응답, 네트워크 오류, 타임아웃, 깨진 응답 등)를 나타내는
 * checked exception이다.
 *
 * <p>Bukkit 의존이 없다.
 */
public final class ApiException extends Exception {

    /** HTTP 상태. 아예 안 붙었으면(네트워크/타임아웃 등) 0. */
    public final int httpStatus;

    /**
     * 오류 코드. 에러 본문의 "code" 필드가 있으면 그것, 없으면 http_&lt;status&gt;/network 등.
     * null이 들어오면 "unknown".
     */
    public final String code;

    /** 본문의 에러 문구(없으면 null). */
    public final String detail;

    public ApiException(int httpStatus, String code, String detail) {
        this(httpStatus, code, detail, null);
    }

    public ApiException(int httpStatus, String code, String detail, Throwable cause) {
        // The message uses the raw code, so a null code shows as "null" here but "unknown" in the
        // field. For example, (500, "http_500", "x") gives "http_500 (HTTP 500): x".
        super(code + (httpStatus > 0 ? " (HTTP " + httpStatus + ")" : "")
            + (detail != null ? ": " + detail : ""), cause);
        this.httpStatus = httpStatus;
        this.code = code == null ? "unknown" : code;
        this.detail = detail;
    }

    /** 401은 "다시 페어링해야 한다"는 뜻이다. */
    public boolean isUnpaired() {
        // Also true for local unpaired failures, which use 401 too.
        return httpStatus == 401;
    }
}
