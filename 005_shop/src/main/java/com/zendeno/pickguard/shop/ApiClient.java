/*
 * Sends authenticated JSON POST requests to the shop API and turns every outcome into either a
 * deserialized response or an ApiException. Each call reads the current LinkSource once, so a base
 * URL or token change made through setConfig applies from the next request on. A missing source or
 * blank token fails as "unpaired" before any connection opens. The response body is read up to a
 * byte cap and parsed leniently, and on non-2xx statuses its "code" and "error" fields, when
 * present, become the exception's code and detail.
 */
package com.zendeno.pickguard.shop;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * PickGuardShop — API HTTP 클라이언트.
 *
 * - Java 8 HttpURLConnection + Gson.
 * - 모든 요청은 Authorization: Bearer <token> + User-Agent + Accept: application/json.
 * - 최대 512 KB 응답. 리다이렉트는 따라가지 않고 오류로 돌려준다.
 * - 통신 실패는 모두 ApiException 으로 변환한다.
 */
public final class ApiClient {

    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private final Gson gson = new Gson();
    private final String pluginHeader;
    private final String userAgent;
    private final Logger logger;

    /** 연결 정보 — 요청마다 base/token 을 읽는다. */
    private volatile LinkSource config;
    private volatile boolean debug;

    /**
     * Both header values pass through cleanHeader, so a version or software string holding line
     * breaks or non-ASCII characters cannot split or corrupt a request header.
     */
    public ApiClient(String pluginVersion, String software, Logger logger) {
        this.pluginHeader = cleanHeader("PickGuardShop/" + pluginVersion);
        this.userAgent = cleanHeader("PickGuardShop/" + pluginVersion + " (" + software + ")");
        this.logger = logger;
    }

    /** 연결 정보와 debug 로그 여부를 바꾼다. */
    public void setConfig(LinkSource value, boolean debugOn) {
        // The two volatile writes are not atomic together, so a request running at the same moment
        // may see the new source with the old debug flag.
        this.config = value;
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
        // Reading the volatile field once keeps this request on one LinkSource even if setConfig
        // replaces it meanwhile.
        LinkSource snapshot = this.config;
        if (snapshot == null) throw new ApiException(401, "unpaired", null);
        String base = stripTrailingSlashes(snapshot.getApiBase());
        // A missing base is reported with status 0, like other transport failures, rather than as
        // an HTTP status.
        if (base.isEmpty()) throw new ApiException(0, "no_api_base", null);
        String token = snapshot.getToken() == null ? "" : snapshot.getToken().trim();
        if (token.isEmpty()) throw new ApiException(401, "unpaired", null);

        // With a null body no output stream is opened and no Content-Type header is sent.
        byte[] bodyBytes = null;
        if (body != null) bodyBytes = gson.toJson(body).getBytes(CHARSET);

        long t0 = System.nanoTime();
        int status = -1; // 응답 코드; -1 이면 아직 응답을 받지 못함
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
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
            // getErrorStream can return null, in which case raw stays "" and parsed ends up null.
            InputStream stream = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String raw = "";
            if (stream != null) {
                try {
                    // 512 KB 상한 — 엔드포인트가 응답을 끝없이 보내도 메모리를 지킨다.
                    raw = new String(readBytes(stream, 512 * 1024), CHARSET);
                } finally {
                    stream.close();
                }
            }
            if (debug && logger != null) {
                // 경로/상태/시간만 로그 — 토큰과 본문은 남기지 않는다.
                logger.info("[debug] POST " + path + " → " + status + " (" + elapsedMs(t0) + "ms)");
            }
            // Parsing happens before the status branch so the success and error paths share one
            // tree; blank or non-JSON text yields null.
            JsonElement parsed = parseJson(raw);
            if (status >= 200 && status < 300) {
                // A null or Void response type discards any body the server sent.
                if (responseType == null || responseType == Void.class) return null;
                if (parsed == null || parsed.isJsonNull()) return null;
                try {
                    // A body whose shape does not fit responseType keeps its status, e.g. a 200
                    // with a mismatched field becomes ApiException(200, "bad_response").
                    return gson.fromJson(parsed, responseType);
                } catch (RuntimeException e) {
                    throw new ApiException(status, "bad_response", null, e);
                }
            }
            String code = null;
            String errorMessage = null;
            if (parsed != null && parsed.isJsonObject()) {
                errorMessage = stringField(parsed.getAsJsonObject(), "error");
                code = stringField(parsed.getAsJsonObject(), "code");
            }
            // Redirects are not followed, so a 3xx stays an error; a 302 with no JSON body gets
            // code "redirect" instead of "http_302".
            if (status >= 300 && status < 400) code = (code != null) ? code : "redirect";
            // For example, a 404 with an HTML body parses to null and produces code "http_404".
            if (code == null) code = "http_" + status; // 본문에 code 가 없으면 상태 코드로 만든다
            throw new ApiException(status, code, errorMessage);
        } catch (HttpRetryException e) {
            throw new ApiException(e.responseCode(), "http_" + e.responseCode(), null, e);
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException catch because SocketTimeoutException is
            // a subclass of it; connect and read timeouts both map here.
            throw new ApiException(0, "timeout", null, e);
        } catch (IOException e) {
            // 응답 코드를 받기 전의 실패는 "network", 받은 뒤의 실패(본문 읽기 등)는 "bad_response".
            throw new ApiException(0, status > 0 ? "bad_response" : "network", null, e);
        } catch (IllegalArgumentException e) {
            throw new ApiException(0, "network", null, e); // 잘못된 URL 등
        }
    }

    private JsonElement parseJson(String raw) {
        // A whitespace-only body counts as no body.
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return gson.fromJson(raw, JsonElement.class);
        } catch (RuntimeException e) {
            return null; // 서버가 JSON 이 아닌 것을 반환
        }
    }

    private static String stringField(JsonObject o, String name) {
        JsonElement el = o.get(name);
        // Only primitives are returned, in string form, so "code": 42 gives "42" while objects and
        // arrays give null.
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
        return el.getAsString();
    }

    /** limit 바이트까지만 읽는다. */
    private static byte[] readBytes(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Each read is capped at the remaining allowance, so the result never exceeds limit; after
        // 520000 of 524288 bytes, at most 4288 more are read. Anything past the limit is left
        // unread, and the loop also ends when read returns 0 or -1.
        while (out.size() < limit && (n = in.read(buf, 0, Math.min(buf.length, limit - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 헤더 값 — 출력 가능한 ASCII 만 남긴다. */
    private static String cleanHeader(String value) {
        StringBuilder b = new StringBuilder();
        // Only characters 0x20 through 0x7E survive; tabs, newlines and non-ASCII characters are
        // dropped.
        for (char c : value.toCharArray()) if (c >= 0x20 && c < 0x7f) b.append(c);
        return b.toString();
    }

    private static long elapsedMs(long startNanos) {
        // nanoTime gives a monotonic interval, and integer division truncates, so 1.9 ms is logged
        // as 1.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
