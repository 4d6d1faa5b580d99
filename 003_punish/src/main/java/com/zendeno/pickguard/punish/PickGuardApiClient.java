package com.zendeno.pickguard.punish;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

/**
 * PickGuard API HTTP 클라이언트. {@code HttpURLConnection} 으로 JSON 요청을 보내고(연결/읽기 타임아웃 지정)
 * 응답 JSON 은 {@link #request} 가 Gson 으로 파싱해 반환한다. 토큰은 Authorization 헤더로만 보내며 로그에 남기지 않는다.
 */
public final class PickGuardApiClient {

    /** 요청 본문 상한. 직렬화 결과가 초과하면 전송 없이 {@code too_large}(413) 로 실패한다. */
    static final int MAX_REQ_BYTES = 16384;
    /** 응답 본문 수신 상한. */
    static final int MAX_RESP_BYTES = 524288;

    private final String pluginHeader;   // X-PG-Plugin 헤더 값
    private final String userAgent;      // User-Agent 헤더 값
    private final Logger logger;
    private final Gson gson = new Gson();

    private volatile ApiSettings settings;      // apiBase/token 출처
    private volatile boolean debugEnabled;      // true 면 요청마다 1줄 디버그 로그

    public PickGuardApiClient(String pluginVersion, String platformName, Logger logger) {
        this.pluginHeader = ChatText.sanitize("PickGuardPunish/" + pluginVersion);
        this.userAgent = ChatText.sanitize("PickGuardPunish/" + pluginVersion + " (" + platformName + ")");
        this.logger = logger;
    }

    /** 설정 출처와 디버그 여부를 지정한다. */
    public void configure(ApiSettings s, boolean debug) {
        this.settings = s;
        this.debugEnabled = debug;
    }

    public void setDebug(boolean debug) {
        this.debugEnabled = debug;
    }

    /** 요청에 쓸 API base 와 토큰의 출처. */
    public interface ApiSettings {
        /** API base URL. */
        String getApiBase();

        /** 이 서버의 토큰(미연결 시 null 또는 빈 값). */
        String getToken();
    }

    // ── 경로/쿼리 유틸 ───────────────────────────────

    /** 앞뒤 공백과 후행 슬래시를 제거한다. null 은 빈 문자열. */
    public static String trimTrailingSlashes(String s) {
        String v = s == null ? "" : s.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    /** 쿼리 파라미터용 UTF-8 percent 인코딩. (플러스 기호를 %20 로 바꾼다) */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── transport ────────────────────────────────────────────────────

    /** GET {base}path — path 는 base 뒤에 그대로 붙는다(쿼리 포함 가능). */
    public <T> T get(String path, Class<T> responseType) throws ApiException {
        return request("GET", path, null, responseType, 5000, 7000);
    }

    /** POST {base}path (JSON 본문). */
    public <T> T post(String path, Object body, Class<T> responseType) throws ApiException {
        return request("POST", path, body, responseType, 5000, 7000);
    }

    /**
     * 공통 요청. 타임아웃은 인자로 받는다. 실패는 {@link ApiException} 으로 던진다.
     */
    @SuppressWarnings("unchecked")
    public <T> T request(String method, String path, Object body,
                         Class<T> responseType, int connectTimeoutMs, int readTimeoutMs) throws ApiException {
        ApiSettings s = settings;
        // 설정 없음: 요청을 보내지 않고 unpaired 로 실패한다.
        if (s == null) throw new ApiException(401, "unpaired", null);
        // The settings object is read once above, so a concurrent configure() cannot swap it
        // between reading the base and reading the token.
        String base = trimTrailingSlashes(s.getApiBase());
        if (ChatText.isBlank(base)) throw new ApiException(0, "no_api_base", null);
        String token = s.getToken() == null ? "" : s.getToken().trim();
        // 빈 토큰은 미연결과 같게 취급한다.
        if (ChatText.isBlank(token)) throw new ApiException(401, "unpaired", null);

        byte[] reqBytes = null;
        if (body != null) {
            // The body is serialized and size-checked before any connection opens, so an oversized
            // body never touches the network. The limit counts encoded bytes, not characters.
            reqBytes = gson.toJson(body).getBytes(ConfigReader.UTF8);
            // 본문이 상한을 넘으면 보내지 않고 413 로 실패한다.
            if (reqBytes.length > MAX_REQ_BYTES) throw new ApiException(413, "too_large", null);
        }

        long startTime = System.nanoTime(); // 소요 시간 로그용
        // Stays -1 until getResponseCode() returns. The IOException branch uses this to tell
        // network from bad_response.
        int status = -1;                    // -1 = 응답 코드 수신 전
        try {
            // A malformed base+path throws MalformedURLException, which is an IOException. With
            // status still -1 it therefore ends up as network.
            HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            // 리다이렉트는 따라가지 않고 오류 응답으로 처리한다.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-PG-Plugin", pluginHeader);
            conn.setRequestProperty("Authorization", "Bearer " + token);

            if (reqBytes != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(reqBytes);
                } finally {
                    os.close();
                }
            }

            status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, which can be null.
            // That case leaves text empty.
            InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            // 응답 본문은 MAX_RESP_BYTES 상한으로 읽는다.
            String text = "";
            if (in != null) {
                try {
                    text = new String(ConfigReader.readAtMost(in, MAX_RESP_BYTES), ConfigReader.UTF8);
                } finally {
                    in.close();
                }
            }
            // 디버그 로그 1줄(메서드·경로·상태·소요 ms). 토큰/응답 본문 미포함.
            if (debugEnabled && logger != null) {
                logger.info("[debug] " + method + " " + path + " → " + status
                        + " (" + elapsedMillis(startTime) + "ms)");
            }

            // The body is parsed once and used by both the success path and the error path.
            JsonElement root = parseJson(text); // null = 빈/비JSON 본문
            if (status >= 200 && status < 300) {
                // A null or Void response type returns null even when the server sent a body.
                if (responseType == null || responseType == Void.class) return null;
                // An empty, non-JSON or JSON null 2xx body also returns null, so callers of typed
                // requests must accept null.
                if (root == null || root.isJsonNull()) return null;
                try {
                    return gson.fromJson(root, responseType);
                } catch (RuntimeException e) {
                    // The original 2xx status is kept on the exception, so a type mismatch is not
                    // mistaken for a network error.
                    throw new ApiException(status, "bad_response", null, e); // 예상한 타입과 맞지 않는 응답
                }
            }

            // 오류 본문의 error/code 필드
            String detail = null;
            String code = null;
            // Only object bodies supply error/code. An array or string body falls back to
            // http_<status>.
            if (root != null && root.isJsonObject()) {
                detail = readJsonString(root.getAsJsonObject(), "error");
                code = readJsonString(root.getAsJsonObject(), "code");
            }

            // 3xx 에 code 가 없으면 redirect
            if (status >= 300 && status < 400) code = (code != null) ? code : "redirect";
            ApiException ae = new ApiException(status,
                    (code != null) ? code : "http_" + status,
                    detail);
            // 429 면 Retry-After 를 ms 로 보관한다.
            if (status == 429) ae.retryAfterMs = parseRetryAfter(conn.getHeaderField("Retry-After"));
            // ApiException is not an IOException, so this throw passes the catch blocks below
            // unchanged.
            throw ae;
        } catch (HttpRetryException e) {
            // HttpRetryException is an IOException subtype and must be caught before the
            // IOException branch. It keeps the server's status.
            throw new ApiException(e.responseCode(), "http_" + e.responseCode(), null, e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException 은 IOException 의 하위 타입 — 아래 IOException 분기보다 먼저 잡는다.
            if (debugEnabled && logger != null) {
                logger.info("[debug] " + method + " " + path + " → timeout"
                        + " (" + elapsedMillis(startTime) + "ms)");
            }
            throw new ApiException(0, "timeout", null, e);
        } catch (IOException e) {
            if (debugEnabled && logger != null) {
                logger.info("[debug] " + method + " " + path + " → " + e.getClass().getSimpleName()
                        + " (" + elapsedMillis(startTime) + "ms)");
            }
            // 응답 코드를 받은 뒤의 IO 오류는 bad_response, 그 전이면 network
            throw new ApiException(0, status > 0 ? "bad_response" : "network", null, e);
        } catch (IllegalArgumentException e) {
            // 잘못된 URL 등 → network
            throw new ApiException(0, "network", null, e);
        }
    }

    /**
     * Retry-After 응답 헤더(초)를 millis 로. 누락/비숫자/≤0 이면 0, 최대 3600초로 묶는다.
     */
    static long parseRetryAfter(String headerValue) {
        if (headerValue == null) return 0L;
        try {
            // "120" gives 120000, "7200" is capped to 3600000, "0" or "-5" gives 0. The cap keeps
            // the multiplication far from overflow.
            long seconds = Long.parseLong(headerValue.trim());
            if (seconds <= 0) return 0L;
            return Math.min(seconds, 3600L) * 1000L;
        } catch (NumberFormatException e) {
            return 0L; // HTTP-date 등 숫자가 아닌 형식
        }
    }

    /**
     * 응답을 범용 JSON({@link JsonElement})으로 파싱. 빈 문자열·비JSON 본문은 예외 없이 null 로 반환한다.
     */
    private JsonElement parseJson(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return gson.fromJson(text, JsonElement.class);
        } catch (RuntimeException e) {
            // A malformed body, such as an HTML error page, yields null instead of an exception,
            // so the caller sees http_<status>.
            return null;
        }
    }

    /**
     * JSON 오브젝트에서 문자열 필드를 뽑는다(없음/JsonNull/비원시는 null).
     */
    private static String readJsonString(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        // Numbers and booleans are primitives and come back as text, so "code": 42 reads as "42".
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        return e.getAsString();
    }

    /** nanoTime 기준 startTime 으로부터의 경과 millis (로그 표시용). */
    private static long elapsedMillis(long startTime) {
        // nanoTime is monotonic, so wall-clock changes do not distort the logged duration.
        return (System.nanoTime() - startTime) / 1_000_000L;
    }
}
