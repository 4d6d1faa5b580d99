/*
 * Sends authenticated JSON requests to the paired API and maps each result to either a bound
 * object or an ApiException. post supplies the default timeouts and delegates to request. request
 * reads the Pairing set by setPairing once and checks the base URL, the token and the body size
 * before any network I/O. It then writes the body, reads a size-limited response and parses it
 * with parseJson. A 2xx response is bound to the requested type. Other statuses, timeouts and I/O
 * failures become ApiException codes, with getStringField pulling "error" and "code" out of a JSON
 * error body.
 */
package com.zendeno.pickguard.chat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * PickGuard API 얇은 HTTP 클라이언트. Bearer 인증 + JSON.
 * 요청마다 pairing 스냅샷을 잡아서, 한 요청 안에서 baseUrl/token 이 섞이지 않게 한다.
 */
public final class ApiClient {

    /** post()의 기본 연결·읽기 타임아웃. */
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 5000;
    static final int DEFAULT_READ_TIMEOUT_MS = 7000;

    /**
     * Compared against the encoded payload length before a connection is opened, so an oversized
     * body fails with 413 "too_large" and makes no network call.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;   /* 너무 큰 요청 본문 거절 */

    /** request()가 매 호출마다 읽는 pairing 스냅샷. */
    public interface Pairing {
        String getBaseUrl();
        String getToken();
    }

    private final Gson gson = new Gson();
    private final String pluginHeader;
    private final String userAgent;
    private final Logger logger;

    private volatile Pairing pairing;
    private volatile boolean debug;

    public ApiClient(String version, String platform, Logger logger) {
        this.pluginHeader = Strings.sanitize("PickGuardChat/" + version);
        this.userAgent = Strings.sanitize("PickGuardChat/" + version + " (" + platform + ")");
        this.logger = logger;
    }

    /** pairing(baseUrl+token)을 갱신. 다음 request 호출부터 적용. */
    public void setPairing(Pairing pairing, boolean debug) {
        this.pairing = pairing;
        this.debug = debug;
    }

    /** null-safe trailing slash 제거. */
    public static String trimTrailingSlashes(String value) {
        // Example: "  /api//  " becomes "/api" because the value is trimmed first and then every
        // trailing slash is removed; null becomes the empty string, which request rejects as
        // no_api_base.
        String out = value == null ? "" : value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * JSON POST. 성공(2xx) 시 응답을 type 으로 바인딩(type==null 이면 본문 무시). 실패 시 ApiException.
     * 연결 5s / 읽기 7s 타임아웃. 동기 호출이다.
     */
    public <T> T post(String path, Object body, Class<T> type) {
        return request("POST", path, body, type, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    @SneakyThrows
    public <T> T request(String method, String path, Object body, Class<T> type,
                         int connectTimeoutMs, int readTimeoutMs) {
        Pairing pairing = this.pairing;
        // A missing pairing and a blank token are both reported as 401 "unpaired", so isUnpaired()
        // is true for them just as for a real 401, while a blank base URL gets status 0.
        if (pairing == null) throw new ApiException(401, "unpaired", null);
        String baseUrl = trimTrailingSlashes(pairing.getBaseUrl());
        if (Strings.isBlank(baseUrl)) throw new ApiException(0, "no_api_base", null);
        String token = pairing.getToken() == null ? "" : pairing.getToken().trim();
        if (Strings.isBlank(token)) {
            throw new ApiException(401, "unpaired", null);
        }
        byte[] payload = body == null ? null : gson.toJson(body).getBytes(StreamUtil.CHARSET);
        if (payload != null && payload.length > MAX_BODY_BYTES) {
            throw new ApiException(413, "too_large", null);
        }
        long t0 = System.nanoTime();
        int status = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            // Redirects are not followed, so the request and its Authorization header go only to
            // baseUrl + path, and any 3xx falls through to the error mapping below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-PG-Plugin", pluginHeader);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (payload != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                try { os.write(payload); } finally { os.close(); }
            }
            status = conn.getResponseCode();
            // HttpURLConnection exposes 4xx/5xx bodies only through getErrorStream, which may
            // return null when there is no body; in that case text stays empty.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (stream != null) {
                try { text = new String(StreamUtil.readLimited(stream, 524288), StreamUtil.CHARSET); }
                finally { stream.close(); }
            }
            if (debug && logger != null) {
                logger.info("[debug] " + method + " " + path + " → " + status
                    + " (" + elapsedMs(t0) + "ms)");
            }
            // Parsed before the status check so the same tree serves both the success binding and
            // the error fields; an empty or non-JSON body gives null.
            JsonElement json = parseJson(text);
            if (status >= 200 && status < 300) {
                if (type == null || type == Void.class) return null;
                if (json == null || json.isJsonNull()) return null;
                try { return gson.fromJson(json, type); }
                catch (RuntimeException badJson) {
                    throw new ApiException(status, "bad_response", null, badJson);
                }
            }
            String detail = null;
            String code = null;
            if (json != null && json.isJsonObject()) {
                detail = getStringField(json.getAsJsonObject(), "error");
                code = getStringField(json.getAsJsonObject(), "code");
            }
            // Examples: a 302 with an empty body becomes code "redirect"; a 404 with
            // {"error":"gone"} becomes code "http_404" with detail "gone".
            if (status >= 300 && status < 400) code = code != null ? code : "redirect";
            throw new ApiException(status, code != null ? code : "http_" + status, detail);
        } catch (HttpRetryException retry) {
            // HttpRetryException and SocketTimeoutException are IOException subclasses, so they
            // have to be caught before the general IOException handler.
            throw new ApiException(retry.responseCode(), "http_" + retry.responseCode(), null, retry);
        } catch (SocketTimeoutException timeout) {
            if (debug && logger != null) {
                logger.info("[debug] " + method + " " + path + " → timeout (" + elapsedMs(t0) + "ms)");
            }
            throw new ApiException(0, "timeout", null, timeout);
        } catch (IOException io) {
            if (debug && logger != null) {
                logger.info("[debug] " + method + " " + path + " → "
                    + io.getClass().getSimpleName() + " (" + elapsedMs(t0) + "ms)");
            }
            // status > 0 means the response code was already read, so the failure happened while
            // reading the body and is reported as "bad_response"; otherwise connecting or sending
            // failed and the code is "network".
            throw new ApiException(0, status > 0 ? "bad_response" : "network", null, io);
        } catch (IllegalArgumentException illegalArg) {
            throw new ApiException(0, "network", null, illegalArg);
        }
    }

    private JsonElement parseJson(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return gson.fromJson(text, JsonElement.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only JSON primitives are returned, and numbers and booleans come back in string form; an
     * object, an array, a JSON null or an absent field gives null.
     */
    private static String getStringField(JsonObject json, String name) {
        JsonElement element = json.get(name);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return null;
        return element.getAsString();
    }

    private static long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
