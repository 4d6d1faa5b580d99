/*
 * Runs a two-step pairing exchange with a JSON endpoint and reports progress as text lines to a
 * StatusListener. verify posts step "start" and starts the shared MaxPlayersWindow with the
 * returned nonce and hold time. It then waits three seconds, posts step "confirm" and saves the
 * returned server id and key to markpick.properties. The inProgress flag admits one verify at a
 * time, and the window is stopped and the flag cleared on every exit.
 */
package com.zendeno.pickguard.link;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public final class VerifyClient {

    // 마크픽 토큰 형식: URL-safe 문자 43자.
    static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");

    /**
     * Receives each status line, already carrying § color codes. It is called on whatever thread
     * runs verify, and that thread blocks for the whole exchange.
     */
    public interface StatusListener {
        void onMessage(String message);
    }

    static final class VerifyException extends Exception {
        VerifyException(String m) { super(m); }
    }

    private final File propertiesFile;
    private final String pluginVersion;
    private final String endpointUrl;
    /**
     * verify starts this window after the start step and stops it in its finally block, and
     * callers see the same instance through getMaxPlayersWindow.
     */
    private final MaxPlayersWindow window = new MaxPlayersWindow();
    private final Gson gson = new Gson();
    private volatile boolean inProgress;

    public VerifyClient(File dataFolder, String pluginVersion, String endpointUrl) {
        this.propertiesFile = new File(dataFolder, "markpick.properties");
        this.pluginVersion = pluginVersion;
        this.endpointUrl = endpointUrl;
    }

    public MaxPlayersWindow getMaxPlayersWindow() { return this.window; }

    public static boolean isValidToken(String token) {
        return token != null && TOKEN_PATTERN.matcher(token).matches();
    }

    /* 전체 페어링 플로우를 돌리고 진행 상황을 일일이 콜백으로 흘려준다. */
    public void verify(String token, StatusListener listener) {
        // Checked before the lock, so a malformed token never sets inProgress.
        if (!isValidToken(token)) {
            listener.onMessage("§c[마크픽] 토큰 형식이 틀렸어요. 마크픽 서버 수정 화면의 명령을 그대로 붙여 넣어 주세요.");
            return;
        }
        // The flag turns away a verify call that arrives while another is still running; it is
        // cleared only in the finally block. Checked and set under one lock, so two calls at once
        // cannot both pass.
        synchronized (this) {
            if (this.inProgress) {
                listener.onMessage("§e[마크픽] 이미 인증하는 중이에요. 잠시만 기다려 주세요.");
                return;
            }

            this.inProgress = true;
        }
        try {
            listener.onMessage("§7[마크픽] 인증을 시작해요...");
            JsonObject start = postStep(token, "start");

            Integer nonce = getInt(start, "nonce");
            Long holdMs = getLong(start, "holdMs");
            // A missing or non-numeric nonce arrives here as null. Returning still runs the
            // finally block, so the window is stopped and the flag is cleared.
            if (!MaxPlayersWindow.isValidPlayerCap(nonce)) {
                listener.onMessage("§c[마크픽] 서버 응답이 이상해요. 잠시 뒤 다시 해 주세요.");
                return;
            }
            // holdMs defaults to 60000 ms when the field is absent or not a number.
            this.window.start(nonce, (holdMs != null ? holdMs.longValue() : 60000L),
                System.currentTimeMillis());
            listener.onMessage("§7[마크픽] '" + getString(start, "serverName") + "' ("
                + getString(start, "address") + ") 주소로 마크픽이 확인하는 중이에요...");

            // The calling thread sleeps 3 s with the window open before confirm is sent. An
            // interrupt here skips confirm and ends without any message.
            Thread.sleep(3000L);

            JsonObject confirm = postStep(token, "confirm");

            String serverKey = getString(confirm, "serverKey");
            if (serverKey.isEmpty()) {
                listener.onMessage("§c[마크픽] 서버 응답이 이상해요. 잠시 뒤 다시 해 주세요.");
                return;
            }
            // A failed save does not undo the pairing: the success line is sent first, then a
            // warning naming the reason.
            String saveError = saveServerKey(getString(confirm, "serverId"), serverKey);
            listener.onMessage("§a[마크픽] 인증됐어요! '" + getString(confirm, "serverName")
                + "' 에 ✔ 픽가드 인증 표시가 붙었어요.");
            if (saveError != null) {
                listener.onMessage("§e[마크픽] 서버 키를 저장하지 못했어요 (" + saveError
                    + ") — 인증은 그대로 유지돼요.");
            }
        } catch (VerifyException e) {
            listener.onMessage("§c[마크픽] " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt status that sleep cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        } finally {
            this.window.stop(System.currentTimeMillis());
            this.inProgress = false;
        }
    }

    /* -------- HTTP + JSON 헬퍼 -------- */

    private JsonObject postStep(String token, String step) throws VerifyException {
        // LinkedHashMap keeps the JSON key order as token, step, pluginVersion.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("token", token);
        body.put("step", step);
        body.put("pluginVersion", this.pluginVersion);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.endpointUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer is not 2xx and ends in a VerifyException
            // carrying the server's error field or the HTTP code.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "PickGuardLink/" + this.pluginVersion);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream out = conn.getOutputStream();
            try { out.write(this.gson.toJson(body).getBytes(FileIO.UTF8)); } finally { out.close(); }

            int code = conn.getResponseCode();
            // Error statuses are read from the error stream; when that is null the text stays
            // empty.
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try { text = new String(FileIO.readLimited(in, 16384), FileIO.UTF8); } finally { in.close(); }
            }
            JsonObject json = parseObject(text);
            // Success needs both a 2xx status and a JSON object body. A 200 whose body is "[]" or
            // empty falls through to the HTTP-code message.
            if (code >= 200 && code < 300 && json != null) return json;

            String errorText = (json != null) ? getString(json, "error") : "";
            if (errorText.isEmpty()) {
                errorText = "마크픽 서버가 응답하지 않아요 (HTTP " + code + "). 잠시 뒤 다시 해 주세요.";
            }
            throw new VerifyException(errorText);
        } catch (IOException e) {
            // Only the exception class name reaches the player, for example SocketTimeoutException
            // when the 5 s connect or 15 s read timeout expires.
            throw new VerifyException("마크픽에 연결하지 못했어요 ("
                + e.getClass().getSimpleName() + "). 서버의 인터넷 연결을 확인해 주세요.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private JsonObject parseObject(String text) {
        try {
            JsonElement el = this.gson.fromJson(text, JsonElement.class);
            // Arrays, primitives, malformed JSON and an empty body (for which Gson gives null) all
            // return null.
            return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /* 여기서 §→& 치환을 안 해주면 서버 응답으로 플레이어한테 색코드가 들어가는 일이 생김. */
    static String getString(JsonObject obj, String key) {
        JsonElement el = (obj == null) ? null : obj.get(key);
        // Missing, null, object and array values all read as "". verify treats that as absent, for
        // example for serverKey.
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return "";
        return el.getAsString().replace('§', '&');
    }

    static Integer getInt(JsonObject obj, String key) {
        // A missing, null or non-numeric value gives null; a null obj ends the same way through
        // the caught exception.
        try { JsonElement el = obj.get(key); return (el == null || el.isJsonNull()) ? null : Integer.valueOf(el.getAsInt()); }
        catch (RuntimeException ignored) { return null; }
    }

    static Long getLong(JsonObject obj, String key) {
        try { JsonElement el = obj.get(key); return (el == null || el.isJsonNull()) ? null : Long.valueOf(el.getAsLong()); }
        catch (RuntimeException ignored) { return null; }
    }

    /* server-key를 markpick.properties에 저장. 실패해도 페어링 자체는 유지돼서, 치명적인 게 아니고 이유만 돌려줌. */
    String saveServerKey(String serverId, String serverKey) {
        Properties props = new Properties();
        // Existing entries are loaded first, so keys other than the three set below survive the
        // rewrite. An unreadable file is ignored and rewritten with only the new values.
        if (this.propertiesFile.isFile()) {
            try {
                InputStream in = new FileInputStream(this.propertiesFile);
                try { props.load(in); } finally { in.close(); }
            } catch (IOException ignored) {}
        }
        props.setProperty("server-id", serverId);
        props.setProperty("server-key", serverKey);
        props.setProperty("verified-at", String.valueOf(System.currentTimeMillis()));
        try {
            File parent = this.propertiesFile.getParentFile();
            // Returns a short reason instead of throwing; a null return means the file was
            // written.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return "폴더를 만들 수 없어요";
            OutputStream out = new FileOutputStream(this.propertiesFile);
            try { props.store(out, "MarkPick (serverlist.example) server key - keep secret"); } finally { out.close(); }
            return null;
        } catch (IOException e) {
            return e.getClass().getSimpleName();
        }
    }
}
