package com.zendeno.pickguard.punish;

import com.google.gson.Gson;

import java.io.File;
import java.security.MessageDigest;
import java.util.logging.Logger;

/**
 * 마지막으로 알던 차단 상태를 gate.json 에 저장해 재시작 뒤에도 되살린다.
 *
 * <p>기록에는 연결 토큰을 함께 남기고, 시작 때는 현재 토큰과 맞는 기록만 복원한다.
 */
public final class GateFileStore {
    /**
     * Written into every record; read() does not look at it.
     */
    private static final int FORMAT_VERSION = 1;

    private final File file;
    private final Logger logger;
    private final Gson gson = new Gson();

    /** 디스크에 올바르게 남아 있는 것이 확실한 마지막 JSON — 실패한 쓰기는 여기에 반영하지 않아 다음 시도가 반드시 재시도한다. */
    private String lastSavedJson;

    public GateFileStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "gate.json");
        this.logger = logger;
    }

    /** 저장할 수 있는 상태 → 디스크 식별자. 그 밖의 상태는 null. */
    static String stateToWire(LinkStatus.State state) {
        if (state == LinkStatus.State.NOT_CONNECTED) return "not_connected";
        if (state == LinkStatus.State.DISABLED) return "disabled";
        if (state == LinkStatus.State.BOT_ABSENT) return "bot_absent";
        return null;
    }

    static LinkStatus.State wireToState(String wire) {
        if ("not_connected".equals(wire)) return LinkStatus.State.NOT_CONNECTED;
        if ("disabled".equals(wire)) return LinkStatus.State.DISABLED;
        if ("bot_absent".equals(wire)) return LinkStatus.State.BOT_ABSENT;
        return null;
    }

    /** 현재 저장 기록 읽기. 없음/무효면 정리 후 null.
     *
     * <p>토큰 일치 확인은 호출자가 한다.</p>
     */
    public synchronized GateRecord read() {
        if (!file.isFile()) {
            return null;
        }
        GateRecord record;
        try {
            String text = ConfigReader.readFile(file).text;
            record = gson.fromJson(text, GateRecord.class);
        } catch (Exception e) {
            // 읽을 수 없는 파일은 지운다.
            warn("gate.json 을 읽지 못했어요 — 멈춤 기록이 없는 것으로 보고 지울게요 ("
                + e.getClass().getSimpleName() + ")");
            deleteFiles();
            return null;
        }
        // A record whose state is not one of the three blocked names is deleted, not just ignored.
        if (record == null || wireToState(record.state) == null) {
            // 알 수 없는 상태의 기록은 남길 이유가 없다.
            deleteFiles();
            return null;
        }
        return record;
    }

    /**
     * 기동 복원: 파일이 현재 토큰의 것일 때만 마지막 차단 상태를 되살린다.
     *
     * @return 복원된 상태, 없으면 null. 다른 토큰의 기록은 여기서 지워진다
     */
    public synchronized LinkStatus.State restore(LinkStatus status, String token) {
        GateRecord record = read();
        if (record == null) {
            return null;
        }
        // The token must match exactly. When no token is present, the file is always deleted.
        if (token == null || !token.equals(record.token)) {
            // 다른 연결(토큰)의 기록은 쓰지 않는다.
            info("gate.json 은 다른 연결(토큰)의 기록이라 지웠어요 — 하트비트가 다시 확인해요.");
            deleteFiles();
            return null;
        }
        LinkStatus.State restored = wireToState(record.state);
        // If restoreSaved refuses because the state is no longer STARTING, the file is left as it
        // is.
        if (!status.restoreSaved(restored, record.inviteUrl, record.since)) {
            return null;
        }
        // Dropping the cache forces a rewrite, so the file then holds the sanitized invite link
        // and the `since` that was actually applied.
        lastSavedJson = null;
        save(status, token);
        return restored;
    }

    /** 현재 상태가 차단 상태면 저장, 아니면 제거. 토큰이 없어도 제거한다. */
    public synchronized void save(LinkStatus status, String token) {
        LinkStatus.State active = status.getBlockedState();
        if (active == null || token == null) {
            clear();
            return;
        }
        GateRecord record = new GateRecord();
        record.state = stateToWire(active);
        record.inviteUrl = status.getInviteUrl();
        record.since = status.getSince();
        record.token = token;

        String json = gson.toJson(record);
        // The write is skipped only if the JSON is identical and the file still exists. A file
        // deleted from outside gets rewritten.
        if (json.equals(lastSavedJson) && file.isFile()) {
            return; // 같은 내용이 이미 디스크에 있으면 쓰지 않는다
        }
        try {
            ConfigReader.writeFile(file, json, ConfigReader.UTF8);
            lastSavedJson = json;
        } catch (Exception e) {
            // 실패하면 lastSavedJson 을 바꾸지 않아 다음 저장 때 다시 쓴다.
            warn("gate.json 을 저장하지 못했어요 — 재시작하면 첫 하트비트까지 멈춤이 풀려 있을 수 있어요 ("
                + e.getClass().getSimpleName() + ")");
        }
    }

    /** 저장 기록 제거. */
    public synchronized void clear() {
        lastSavedJson = null;
        deleteFiles();
    }

    /** gate.json 과 남은 .tmp 파일을 지운다. */
    private void deleteFiles() {
        if (file.exists() && !file.delete()) {
            warn("gate.json 을 지우지 못했어요 — 직접 지워 주세요: " + file.getAbsolutePath());
        }
        // The .tmp file next to gate.json is removed as well. A failure to delete it is ignored.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    /** 토큰 지문 — 앞뒤 공백을 뺀 토큰의 SHA-256 앞 8바이트를 16진수로. 빈 토큰이면 null. */
    public static String tokenFingerprint(String token) {
        // Blank input gives null. Otherwise the result is always 16 lowercase hex characters (8
        // bytes × 2).
        if (ChatText.isBlank(token)) {
            return null;
        }
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(token.trim().getBytes(ConfigReader.UTF8));
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // The mask turns a negative byte into 0–255, so for example (byte) -1 gives "ff".
                int value = bytes[i] & 0xff;
                sb.append(Character.forDigit(value >> 4, 16)).append(Character.forDigit(value & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void warn(String message) {
        if (logger != null) {
            logger.warning(message);
        }
    }

    private void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    /** 디스크 형식 — Gson 필드 직접 매핑. */
    public static final class GateRecord {
        public int format = FORMAT_VERSION;
        public String state;
        public String inviteUrl;
        public long since;
        public String token;
    }
}
