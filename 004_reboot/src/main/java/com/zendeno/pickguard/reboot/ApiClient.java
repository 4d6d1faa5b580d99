package com.zendeno.pickguard.reboot;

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

/**
 * PickGuardReboot — API HTTP 클라이언트.
 *
 * - Java 8 HttpURLConnection + Gson.
 * - 모든 요청은 Authorization: Bearer <token> + User-Agent + Accept: application/json.
 * - 최대 16 KB 요청, 512 KB 응답. 리다이렉트는 따라가지 않고 오류로 돌려준다.
 * - 통신 실패는 모두 ApiException 으로 변환한다.
 */
public final class ApiClient {

    private final Gson gson = new Gson();
    private final String pluginHeader;
    private final String userAgent;
    private final Logger logger;

    /** 연결 정보 — 요청마다 한 스냅샷에서 base/token 을 읽는다. */
    public interface Credentials {
        String getApiBase();
        String getToken();
    }

    /**
     * volatile lets request() see a whole Credentials object swapped in by setCredentials without
     * locking.
     */
    private volatile Credentials credentials;
    private volatile boolean debug;

    public ApiClient(String pluginVersion, String serverSoftware, Logger logger) {
        this.pluginHeader = TextUtil.cleanHeader("PickGuardReboot/" + pluginVersion);
        this.userAgent = TextUtil.cleanHeader("PickGuardReboot/" + pluginVersion + " (" + serverSoftware + ")");
        this.logger = logger;
    }

    /** 연결 정보와 debug 로그 여부를 바꾼다. */
    public void setCredentials(Credentials value, boolean debugOn) {
        this.credentials = value;
        this.debug = debugOn;
    }

    /** apiBase trailing slash 제거. */
    public static String stripTrailingSlashes(String base) {
        String s = (base == null) ? "" : base.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * HTTP POST (JSON body). 2xx → 역직렬화(본문 없으면 null), 그 외 → ApiException.
     * 5 s 연결 / 7 s 읽기.
     */
    public <T> T post(String path, Object body, Class<T> responseType) throws ApiException {
        return request("POST", path, body, responseType, 5000, 7000);
    }

    /**
     * HTTP 요청의 단일 실행 경로 — 연결/읽기 timeout 을 호출자가 지정한다.
     */
    public <T> T request(String method, String path, Object body, Class<T> responseType,
                         int connectTimeoutMs, int readTimeoutMs) throws ApiException {
        // 지역 스냅샷으로 base/token 을 같은 연결 정보에서 읽는다.
        Credentials snapshot = this.credentials;
        // Missing credentials report 401, the same as a blank token, so isUnauthorized() treats
        // both as unpaired.
        if (snapshot == null) throw new ApiException(401, "unpaired", null);
        String base = stripTrailingSlashes(snapshot.getApiBase());
        // status 0 marks a local failure before any HTTP exchange.
        if (TextUtil.isBlank(base)) throw new ApiException(0, "no_api_base", null);
        String token = snapshot.getToken() == null ? "" : snapshot.getToken().trim();
        if (TextUtil.isBlank(token)) throw new ApiException(401, "unpaired", null);

        byte[] bodyBytes = null;
        if (body != null) bodyBytes = gson.toJson(body).getBytes(FileUtil.UTF8);
        // 16KB 초과 요청은 보내기 전에 거른다.
        if (bodyBytes != null && bodyBytes.length > 16384) throw new ApiException(413, "too_large", null);

        long t0 = System.nanoTime();
        // A status of -1 lets the IOException handler tell "no response yet" from "failed after a
        // status".
        int status = -1; // 응답 코드; -1 이면 아직 응답을 받지 못함
        try {
            URL url = new URL(base + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false); // 리다이렉트는 따라가지 않는다
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-PG-Plugin", pluginHeader);
            connection.setRequestProperty("Authorization", "Bearer " + token);

            if (bodyBytes != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bodyBytes);
                }
            }

            status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null. In that case
            // raw stays "".
            InputStream stream = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String raw = "";
            if (stream != null) {
                try {
                    // 512 KB 상한 — 엔드포인트가 응답을 끝없이 보내도 메모리를 지킨다.
                    byte[] responseBytes = FileUtil.readBytes(stream, 512 * 1024);
                    raw = new String(responseBytes, FileUtil.UTF8);
                } finally {
                    stream.close();
                }
            }
            if (debug && logger != null) {
                // 메서드/경로/상태/시간만 로그 — 토큰과 요청/응답 본문은 남기지 않는다.
                logger.info("[debug] " + method + " " + path + " → " + status + " (" + elapsedMs(t0) + "ms)");
            }
            // The body is parsed for every status. An error body that is not JSON still gives a
            // status-based code.
            JsonElement parsed = parseJson(raw);
            if (status >= 200 && status < 300) {
                // Void or null responseType means the caller ignores the body.
                if (responseType == null || responseType == Void.class) return null;
                if (parsed == null || parsed.isJsonNull()) return null;
                try {
                    return gson.fromJson(parsed, responseType);
                } catch (RuntimeException e) {
                    throw new ApiException(status, "bad_response", null, e); // HTTP는 성공이나 본문이 기대 형식과 맞지 않음
                }
            }
            String code = null;
            String errorMessage = null;
            if (parsed != null && parsed.isJsonObject()) {
                errorMessage = stringField(parsed.getAsJsonObject(), "error");
                code = stringField(parsed.getAsJsonObject(), "code");
            }
            if (status >= 300 && status < 400) {
                // 3xx 는 따라가지 않으므로 code 가 없으면 "redirect" 로 분류한다.
                code = (code != null) ? code : "redirect";
            }
            // For example, a 503 with no code in its body becomes "http_503".
            if (code == null) code = "http_" + status; // 본문에 code 가 없으면 상태 코드로 만든다
            throw new ApiException(status, code, errorMessage);
        } catch (HttpRetryException e) {
            // These catches run from specific to general. HttpRetryException and
            // SocketTimeoutException are IOException subclasses, so they must come before the
            // IOException catch.
            throw new ApiException(e.responseCode(), "http_" + e.responseCode(), null, e);
        } catch (SocketTimeoutException e) {
            // timeout 은 서버가 요청을 받았는지 알 수 없으므로 "timeout" 으로 따로 구분한다.
            if (debug && logger != null) logger.info("[debug] " + method + " " + path + " → timeout (" + elapsedMs(t0) + "ms)");
            throw new ApiException(0, "timeout", null, e);
        } catch (IOException e) {
            // 응답 코드를 받기 전의 실패는 "network", 받은 뒤의 실패(본문 읽기 등)는 "bad_response".
            if (debug && logger != null) {
                logger.info("[debug] " + method + " " + path + " → "
                        + e.getClass().getSimpleName() + " (" + elapsedMs(t0) + "ms)");
            }
            throw new ApiException(0, status > 0 ? "bad_response" : "network", null, e);
        } catch (IllegalArgumentException e) {
            throw new ApiException(0, "network", null, e); // 잘못된 URL 등
        }
    }

    private JsonElement parseJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return gson.fromJson(raw, JsonElement.class);
        } catch (RuntimeException e) {
            return null; // 서버가 JSON 이 아닌 것을 반환
        }
    }

    private static String stringField(JsonObject o, String name) {
        JsonElement el = o.get(name);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
        return el.getAsString();
    }

    private static long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
