package com.zendeno.pickguard;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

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
 * PickGuard HTTP API client: base URL joining, {@code Authorization: Bearer} header, JSON
 * bodies, and an error model where any non-2xx response becomes an {@link ApiException}
 * carrying the backend's {@code code}. Redirects are never followed (a redirect would
 * re-send the bearer to another host), so a 3xx is a failure.
 *
 * <p>Transport is a plain {@link java.net.HttpURLConnection} with a 5s connect and 7s read
 * timeout. Synchronous and blocking: callers run it off the main thread.</p>
 *
 * <p>Bodies are plain JSON and mapped into POJOs in {@link Models}.</p>
 */
public final class ApiClient {

    /** Timeout ceilings: a stuck backend must not livelock the server. */
    public static final int CONNECT_MS = 5000;
    public static final int READ_MS = 7000;

    /**
     * A 256 KiB limit passed to readAll for every response body, success or error.
     */
    private static final int MAX_BODY = 256 * 1024;

    private final Gson gson = new Gson();
    private final String pluginVersion;
    private final Logger log;

    /**
     * Volatile so that configure() and setToken() on one thread are seen by request() on another.
     */
    private volatile String base = "";
    private volatile String token = "";
    private volatile boolean debug;
    private volatile String userAgent;

    public ApiClient(String pluginVersion, String software, Logger log) {
        this.pluginVersion = Texts.headerSafe(pluginVersion);
        this.log = log;
        this.userAgent = Texts.headerSafe("PickGuardLink/" + pluginVersion + " (" + software + ")");
    }

    public void configure(String apiBase, String token, boolean debug) {
        // Trailing slashes are stripped because request() appends the path directly. With a path
        // beginning "/", a base ending "api//" would otherwise produce a double slash.
        String b = apiBase == null ? "" : apiBase.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
        this.token = token == null ? "" : token.trim();
        this.debug = debug;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token.trim();
    }

    public String token() { return token; }
    public String base() { return base; }
    public Gson gson() { return gson; }

    // --- convenience (always authenticated) -----------------------------------------------

    public <T> T get(String path, Class<T> type) throws ApiException {
        return request("GET", path, null, type, true, CONNECT_MS, READ_MS);
    }

    public <T> T post(String path, Object body, Class<T> type) throws ApiException {
        return request("POST", path, body, type, true, CONNECT_MS, READ_MS);
    }

    /** URL-encode as UTF-8, with spaces as {@code %20} rather than {@code +}. */
    public static String enc(String s) {
        try {
            // URLEncoder uses form encoding and writes spaces as "+". A literal "+" in the input
            // is already "%2B", so the replace touches only spaces. Example: "a b+c" becomes
            // "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);       // UTF-8 is always supported
        }
    }

    // --- core -----------------------------------------------------------------------------

    /**
     * Issue one request. {@code body} (if non-null) is JSON-serialized; the response is
     * deserialized into {@code type} (pass null/Void.class to ignore the body). Any non-2xx
     * response — including a 3xx, since redirects are never followed — becomes an
     * {@link ApiException} with the backend's error {@code code}.
     */
    public <T> T request(String method, String path, Object body, Class<T> type,
                         boolean auth, int connectMs, int readMs) throws ApiException {
        // base and token are each read once into locals, so a concurrent configure() cannot mix an
        // old base with a new token within one request.
        final String b = base;
        // Both guards throw before any connection is opened.
        if (Texts.isBlank(b)) throw new ApiException(0, "no_api_base", null);
        final String tok = token;
        if (auth && Texts.isBlank(tok)) throw new ApiException(401, "unpaired", null);

        final long t0 = System.nanoTime();
        HttpURLConnection c = null;
        // Stays -1 until a response code arrives. The IOException handler uses it to tell
        // bad_response from network.
        int status = -1;
        try {
            c = (HttpURLConnection) new URL(b + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(readMs);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);      // a redirect would re-send the bearer
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-PG-Plugin", pluginVersion);
            if (auth) c.setRequestProperty("Authorization", "Bearer " + tok);

            if (body != null) {
                byte[] bytes = gson.toJson(body).getBytes(ConfigText.UTF8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = c.getOutputStream();
                try { out.write(bytes); } finally { out.close(); }
            }

            status = c.getResponseCode();
            // HttpURLConnection throws from getInputStream() on 4xx/5xx, so error bodies come from
            // getErrorStream(), which can be null when there is no body.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = "";
            if (in != null) {
                try {
                    text = new String(ConfigText.readAll(in, MAX_BODY), ConfigText.UTF8);
                } finally {
                    in.close();
                }
            }
            if (debug) log.info("[debug] " + method + " " + path + " → " + status + " (" + ms(t0) + "ms)");

            // Parsed before the status check so error responses can supply their code and error
            // fields. Unparsable text yields null, which leads to the generic http_<status> code.
            JsonElement el = parse(text);
            if (status < 200 || status >= 300) {
                String err = null;
                String code = null;
                if (el != null && el.isJsonObject()) {
                    err = str(el.getAsJsonObject(), "error");
                    code = str(el.getAsJsonObject(), "code");
                }
                // A 3xx without a backend code becomes "redirect", since the client never follows
                // it.
                if (status >= 300 && status < 400) code = code != null ? code : "redirect";
                throw new ApiException(status, code != null ? code : "http_" + status, err);
            }
            if (type == null || type == Void.class) return null;
            if (el == null || el.isJsonNull()) return null;
            try {
                return gson.fromJson(el, type);
            } catch (JsonParseException e) {
                throw new ApiException(status, "bad_response", null, e);
            } catch (RuntimeException e) {            // type mismatch surfaces as IllegalStateException
                throw new ApiException(status, "bad_response", null, e);
            }
        } catch (HttpRetryException e) {
            // HttpRetryException and SocketTimeoutException are IOException subtypes, so their
            // catches must stay above the generic IOException one.
            if (debug) log.info("[debug] " + method + " " + path + " → " + e.responseCode()
                    + " (" + ms(t0) + "ms)");
            throw new ApiException(e.responseCode(), "http_" + e.responseCode(), null, e);
        } catch (SocketTimeoutException e) {
            if (debug) log.info("[debug] " + method + " " + path + " → timeout (" + ms(t0) + "ms)");
            throw new ApiException(0, "timeout", null, e);
        } catch (IOException e) {
            if (debug) log.info("[debug] " + method + " " + path + " → " + e.getClass().getSimpleName()
                    + " (" + ms(t0) + "ms)");
            throw new ApiException(0, status > 0 ? "bad_response" : "network", null, e);
        } catch (IllegalArgumentException e) {        // malformed path/URL from a bad base
            throw new ApiException(0, "network", null, e);
        }
    }

    private JsonElement parse(String text) {
        // Blank bodies, such as an empty 2xx reply, parse to null instead of failing.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return gson.fromJson(text, JsonElement.class);
        } catch (RuntimeException e) {
            return null;                               // non-JSON error page
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Only primitives are read; an object or array under the key counts as absent.
        return (e == null || e.isJsonNull() || !e.isJsonPrimitive()) ? null : e.getAsString();
    }

    private static long ms(long t0) {
        // nanoTime is monotonic, so wall-clock changes do not skew the debug timings.
        return (System.nanoTime() - t0) / 1_000_000L;
    }
}
