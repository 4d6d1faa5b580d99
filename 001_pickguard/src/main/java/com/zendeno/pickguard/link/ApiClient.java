package com.zendeno.pickguard.link;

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

import lombok.SneakyThrows;

/**
 * Thin HTTP client for the link API: {@code HttpURLConnection} + Gson against the API base,
 * bearer-authed with the paired link token.
 *
 * <p>This is the synchronous transport; callers run it off the server-main thread.
 */
public final class ApiClient {

    private final Gson gson = new Gson();
    private final String pluginVersion;
    private final Logger logger;
    /** The {@code User-Agent} sent with every request. */
    private volatile String userAgent;

    private volatile String apiBase = "";
    /** The current bearer token. Volatile: it can be replaced while requests read it on other threads. */
    private volatile String token = "";
    private volatile boolean debug;

    public ApiClient(final String pluginVersion, final String software, final Logger logger) {
        this.pluginVersion = TextUtils.sanitizeLine(pluginVersion);
        this.logger = logger;
        // Built once at construction; the plugin version inside it is the raw argument, and the whole
        // line is sanitized.
        this.userAgent = TextUtils.sanitizeLine("PickGuardLink/" + pluginVersion + " (" + software + ")");
    }

    /** Points the client at the API base, token, and debug flag. */
    public void configure(final String apiBase, final String token, final boolean debug) {
        String base = apiBase == null ? "" : apiBase.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.apiBase = base;
        this.token = token == null ? "" : token.trim();
        this.debug = debug;
    }

    /** Swaps the bearer token in place (keeps apiBase + debug). Takes effect on the next request,
     *  which reads the {@code token} field at call time. */
    public void setToken(final String token) {
        this.token = token == null ? "" : token.trim();
    }

    /** The current bearer token. */
    public String getToken() { return token; }

    /** The configured API base (no trailing slash), exposed read-only for the public link API. */
    public String getApiBase() { return apiBase; }

    /**
     * One POST. Returns the parsed 2xx body, or null for an empty 2xx. Throws {@link ApiException}
     * for a non-2xx, a timeout, or any other I/O failure.
     */
    public <T> T post(final String path, final Object body, final Class<T> replyType) throws ApiException {
        // Always requires the token; 5 s to connect and 7 s to read.
        return request("POST", path, body, replyType, /*requireToken=*/true, 5000, 7000);
    }

    /** URL-encodes a path segment. */
    public static String encode(final String value) {
        try {
            // URLEncoder writes a space as "+", which is form syntax. Replacing it makes "a b"
            // encode as "a%20b" for use in a path.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException thrown) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run.
            throw new IllegalStateException(thrown);
        }
    }

    @SneakyThrows
    public <T> T request(final String method, final String path, final Object body, final Class<T> replyType,
                         final boolean requireToken, final int connectTimeoutMs, final int readTimeoutMs) throws ApiException {
        // The volatile fields are read once into locals, so one request uses a consistent base and
        // token even if configure runs meanwhile.
        final String base = apiBase;
        if (TextUtils.isBlank(base)) throw new ApiException(0, "no_api_base", null);
        final String auth = token;
        // Fails as 401 "unpaired" without opening a connection.
        if (requireToken && TextUtils.isBlank(auth)) throw new ApiException(401, "unpaired", null);

        final long start = System.nanoTime();
        // Stays -1 until a status line is read; the IOException handler uses it to choose between
        // "network" and "bad_response".
        int responseCode = -1;
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-PG-Plugin", pluginVersion);
            // The Authorization header is sent only on requests that require the token.
            if (requireToken) conn.setRequestProperty("Authorization", "Bearer " + auth);
            if (body != null) {
                final byte[] payload = gson.toJson(body).getBytes(FileIO.UTF8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                final OutputStream out = conn.getOutputStream();
                try { out.write(payload); } finally { out.close(); }
            }
            responseCode = conn.getResponseCode();
            // Status 400 and above reads from getErrorStream, which can be null; 2xx and 3xx read
            // the normal stream.
            final InputStream stream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (stream != null) {
                try {
                    // Bound what we'll buffer — a hostile/misconfigured API host must not OOM the
                    // server via an unbounded body.
                    text = new String(FileIO.readLimited(stream, 256 * 1024), FileIO.UTF8);
                } finally {
                    stream.close();
                }
            }
            if (debug) {
                logger.info("[debug] " + method + " " + path + " → " + responseCode + " (" + elapsedMs(start) + "ms)");
            }
            // An unparseable body becomes null, so a non-JSON error page still yields
            // "http_<status>".
            final JsonElement json = parseJson(text);
            if (responseCode < 200 || responseCode >= 300) {
                String apiError = null;
                String errorCode = null;
                if (json != null && json.isJsonObject()) {
                    apiError = readString(json.getAsJsonObject(), "error");
                    errorCode = readString(json.getAsJsonObject(), "code");
                }
                // Redirects aren't followed, so a 3xx fails here rather than being read as an
                // empty/null success.
                if (responseCode >= 300 && responseCode < 400) {
                    errorCode = errorCode != null ? errorCode : "redirect";
                }
                // Example: a 404 with {"code":"not_found"} gives errorCode "not_found"; a 404 with
                // no code gives "http_404".
                throw new ApiException(responseCode, errorCode != null ? errorCode : "http_" + responseCode, apiError);
            }
            // A 2xx with no reply type, a Void type, or an empty or JSON-null body returns null.
            if (replyType == null || replyType == Void.class) return null;
            if (json == null || json.isJsonNull()) return null;
            try {
                return gson.fromJson(json, replyType);
            } catch (final JsonParseException thrown) {
                throw new ApiException(responseCode, "bad_response", null, thrown);
            } catch (final RuntimeException thrown) {
                // Covers runtime errors Gson raises while binding to replyType, beyond
                // JsonParseException.
                throw new ApiException(responseCode, "bad_response", null, thrown); // un-bindable reply type
            }
        } catch (final HttpRetryException thrown) {
            // Surface the status the exception carries instead of treating it as an I/O failure.
            if (debug) logger.info("[debug] " + method + " " + path + " → " + thrown.responseCode() + " (" + elapsedMs(start) + "ms)");
            // This handler and the timeout handler sit before the IOException catch because both
            // exceptions subclass IOException.
            throw new ApiException(thrown.responseCode(), "http_" + thrown.responseCode(), null, thrown);
        } catch (final SocketTimeoutException thrown) {
            if (debug) logger.info("[debug] " + method + " " + path + " → timeout (" + elapsedMs(start) + "ms)");
            // Connect and read timeouts both report status 0.
            throw new ApiException(0, "timeout", null, thrown);
        } catch (final IOException thrown) {
            if (debug) logger.info("[debug] " + method + " " + path + " → " + thrown.getClass().getSimpleName() + " (" + elapsedMs(start) + "ms)");
            // responseCode > 0 means a status line was received but the reply was unreadable — a "bad
            // response" from the endpoint. Otherwise the request never completed at all.
            throw new ApiException(0, responseCode > 0 ? "bad_response" : "network", null, thrown);
        } catch (final IllegalArgumentException thrown) {
            // An IllegalArgumentException, e.g. from a negative timeout, is reported as a network
            // failure with status 0.
            throw new ApiException(0, "network", null, thrown);
        }
    }

    private JsonElement parseJson(final String text) {
        // A blank body parses to null rather than to a JSON value.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return gson.fromJson(text, JsonElement.class);
        } catch (final RuntimeException thrown) {
            return null;
        }
    }

    private static String readString(final JsonObject object, final String key) {
        final JsonElement element = object.get(key);
        // Objects and arrays under the key read as null; numbers and booleans come back as their
        // text.
        return element == null || element.isJsonNull() || !element.isJsonPrimitive()
                ? null : element.getAsString();
    }

    /**
     * Uses nanoTime, so wall-clock changes do not skew the measurement.
     */
    private static long elapsedMs(final long startNanos) { return (System.nanoTime() - startNanos) / 1_000_000L; }
}
