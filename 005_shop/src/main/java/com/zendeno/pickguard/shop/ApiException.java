package com.zendeno.pickguard.shop;

/**
 * PickGuardShop — HTTP/통신 실패를 구조화해 전달.
 * status=0 은 전송 오류(네트워크 단절, timeout 등).
 */
public final class ApiException extends Exception {
    public final int status;
    public final String code;
    public final String detail; // 서버 error 필드(존재 시)

    public ApiException(int status, String code, String detail) {
        this(status, code, detail, null);
    }

    public ApiException(int status, String code, String detail, Throwable cause) {
        // 메시지 = code + (HTTP 상태) + (detail)
        super(code + (status > 0 ? " (HTTP " + status + ")" : "") + (detail != null ? ": " + detail : ""), cause);
        this.status = status;
        this.code = (code == null) ? "unknown" : code;
        this.detail = detail;
    }

    /** HTTP 401 실패인지. */
    public boolean isUnauthorized() { return status == 401; }
}
