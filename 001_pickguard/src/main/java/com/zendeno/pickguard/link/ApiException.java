package com.zendeno.pickguard.link;

/** A failure talking to the account server. */
public final class ApiException extends Exception {
    public final int status; // HTTP status (0 = no response / network)
    public final String errorCode; // error code, e.g. "not_found"
    public final String detail; // optional server `error` text to echo

    public ApiException(final int status, final String errorCode, final String detail) {
        this(status, errorCode, detail, null);
    }

    public ApiException(final int status, final String errorCode, final String detail, final Throwable cause) {
        // Example: status 404, code "not_found" and detail "no such user" give "not_found (HTTP
        // 404): no such user". A status of 0 drops the HTTP part.
        super(errorCode + (status > 0 ? " (HTTP " + status + ")" : "") + (detail != null ? ": " + detail : ""), cause);
        this.status = status;
        // The errorCode field is never null.
        this.errorCode = errorCode == null ? "unknown" : errorCode;
        this.detail = detail;
    }

    public boolean isUnauthorized() { return status == 401; }
    /**
     * Matches on either the status or the code, so a non-404 reply carrying "not_found" also
     * counts.
     */
    public boolean isNotFound() { return status == 404 || "not_found".equals(errorCode); }
}
