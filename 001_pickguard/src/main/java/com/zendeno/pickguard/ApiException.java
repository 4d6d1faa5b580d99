package com.zendeno.pickguard;

/**
 * Thrown by {@link ApiClient} when a request fails. Carries the HTTP status, a stable error
 * {@code code} and the backend's human-readable {@code error} text.
 *
 * <p>{@code status == 0} means a transport failure rather than an HTTP response:
 * {@code no_api_base} never touches the network; {@code timeout} is a read/connect timeout;
 * {@code network} is any other connection failure; {@code bad_response} is an I/O failure
 * after a status was received. {@code unpaired} (401) is raised before any request when no
 * token is set.</p>
 */
public final class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int status;
    public final String code;
    public final String serverMessage;

    public ApiException(int status, String code, String serverMessage) {
        this(status, code, serverMessage, null);
    }

    public ApiException(int status, String code, String serverMessage, Throwable cause) {
        // Message example: status 404, code "not_found" and server text "gone" give "not_found
        // (HTTP 404): gone". A status of 0 omits the HTTP part.
        super(code + (status > 0 ? " (HTTP " + status + ")" : "")
                + (serverMessage != null ? ": " + serverMessage : ""), cause);
        this.status = status;
        // A null code is stored as "unknown", so callers can compare it without a null check.
        this.code = code == null ? "unknown" : code;
        this.serverMessage = serverMessage;
    }

    public boolean isUnauthorized() { return status == 401; }
    /**
     * True for every status-0 failure, including no_api_base, which never reached the network.
     */
    public boolean isNetwork() { return status == 0; }
    /**
     * Matches either a 404 status or a not_found code sent with any other status.
     */
    public boolean isNotFound() { return status == 404 || "not_found".equals(code); }
}
