package com.zendeno.pickguard.reboot;

import com.google.gson.Gson;

import java.io.File;
import java.security.MessageDigest;
import java.util.logging.Logger;

/**
 * PickGuardReboot — 재시작 후에도 유지되는 비활성(게이트) 상태 저장소.
 *
 * 비활성/봇 부재/미연결 상태를 gate.json 으로 보존한다.
 *
 * 스키마:
 *   format      : 1
 *   state       : "disabled" | "bot_absent" | "not_connected"
 *   inviteUrl   : 상태에 딸린 초대/안내 URL
 *   since       : 그 상태로 들어온 시각(epoch ms)
 *   token       : 저장 시점의 연결 토큰 식별자 (다른 연결의 기록인지 가리는 데 쓴다)
 *
 * 손상된 gate.json 은 warn 후 파일을 삭제하고 "기록 없음" 으로 처리한다.
 */
public final class GateStore {

    /** gate.json 스키마 — Gson 이 필드명 그대로 직렬화/역직렬화. */
    public static final class GateRecord {
        public int format = 1;
        public String state;
        public String inviteUrl;
        public long since;
        public String token;
    }

    private final File gateFile;
    private final Logger logger;
    private final Gson gson = new Gson();
    private String lastWritten;           // 직전에 쓴 JSON — 동일 내용은 다시 쓰지 않음

    public GateStore(File dataFolder, Logger logger) {
        this.gateFile = new File(dataFolder, "gate.json");
        this.logger = logger;
    }

    /** 영속 대상 상태(LinkState) → 파일 문자열. 영속 대상이 아니면 null. */
    static String stateToName(LinkStatusTracker.LinkState state) {
        if (state == LinkStatusTracker.LinkState.BOT_ABSENT) return "bot_absent";
        if (state == LinkStatusTracker.LinkState.DISABLED) return "disabled";
        if (state == LinkStatusTracker.LinkState.NOT_CONNECTED) return "not_connected";
        return null;
    }

    /** 파일 문자열 → 영속 대상 상태(LinkState). 알 수 없는 값이면 null. */
    static LinkStatusTracker.LinkState nameToState(String name) {
        if ("bot_absent".equals(name)) return LinkStatusTracker.LinkState.BOT_ABSENT;
        if ("disabled".equals(name)) return LinkStatusTracker.LinkState.DISABLED;
        if ("not_connected".equals(name)) return LinkStatusTracker.LinkState.NOT_CONNECTED;
        return null;
    }

    /**
     * gate.json 을 읽어 기록을 돌려준다. 없음/손상/알 수 없는 state 면 null.
     * 손상된 파일은 warn 후 즉시 삭제해 다음 부팅에서 같은 경고를 반복하지 않는다.
     */
    public synchronized GateRecord readGate() {
        // A missing file is "no record" and is not a warning.
        if (!gateFile.isFile()) return null;
        GateRecord r;
        try {
            String raw = FileUtil.read(gateFile).content;
            r = gson.fromJson(raw, GateRecord.class);
        } catch (Exception e) {
            warn("gate.json 을 읽지 못했어요 — 멈춤 기록이 없는 것으로 보고 지울게요 ("
                    + e.getClass().getSimpleName() + ")");
            deleteGateFiles();
            return null;
        }
        // A record is kept only if its state name round-trips through nameToState. Any other value
        // is deleted so it is never restored.
        if (r == null || nameToState(r.state) == null) {
            // null 본문/알 수 없는 state 도 '믿을 수 없는 기록'이라 손상과 동일 취급
            deleteGateFiles();
            return null;
        }
        return r;
    }

    /**
     * gate.json 이 있으면 그 상태로 되살린다.
     * 토큰 식별자가 저장 시점과 다르면 다른 연결의 기록이므로 무시·삭제한다.
     * 복원에 성공하면 lastWritten 을 null 로 두어 곧바로 같은 내용을 다시 써 둔다.
     *
     * @return 복원한 상태(LinkState). 기록이 없거나 토큰이 불일치하거나 복원이 거부되면 null.
     */
    public synchronized LinkStatusTracker.LinkState applyGate(LinkStatusTracker tracker, String currentToken) {
        GateRecord r = readGate();
        if (r == null) return null;
        // A null currentToken counts as a mismatch, and the record is deleted. writeGate stores
        // currentToken exactly as given, so callers must pass the same form here.
        if (currentToken == null || !currentToken.equals(r.token)) {
            info("gate.json 은 다른 연결(토큰)의 기록이라 지웠어요 — 하트비트가 다시 확인해요.");
            deleteGateFiles();
            return null;
        }
        LinkStatusTracker.LinkState state = nameToState(r.state);
        // If the tracker refuses the restore, the file is left on disk and nothing is rewritten.
        if (!tracker.completeStart(state, r.inviteUrl, r.since)) return null;
        // Clearing lastWritten makes the next writeGate write the file even when its JSON equals
        // the previous write.
        lastWritten = null;
        writeGate(tracker, currentToken); // 복원 직후 같은 토큰으로 다시 기록
        return state;
    }

    /**
     * tracker 의 현재 안정 상태를 gate.json 에 기록한다.
     * 안정 상태가 없거나 토큰이 없으면 gate 를 지운다.
     * 내용이 직전 기록과 같고 파일이 남아 있으면 파일을 건드리지 않는다.
     */
    public synchronized void writeGate(LinkStatusTracker tracker, String currentToken) {
        LinkStatusTracker.LinkState state = tracker.getStableState();
        // With no stable state or no token there is nothing to keep. reset also clears
        // lastWritten, so the next real state is always written.
        if (state == null || currentToken == null) {
            reset();
            return;
        }
        GateRecord r = new GateRecord();
        r.state = stateToName(state);
        r.inviteUrl = tracker.getInviteUrl();
        r.since = tracker.getStateSince();
        r.token = currentToken;
        String json = gson.toJson(r);
        // The write is skipped only while the file still exists. If it was deleted from outside,
        // the same JSON is written again.
        if (json.equals(lastWritten) && gateFile.isFile()) return;
        try {
            FileUtil.write(gateFile, json, FileUtil.UTF8);
            // lastWritten is updated only after a successful write, so a failed write is tried
            // again on the next call.
            lastWritten = json;
        } catch (Exception e) {
            warn("gate.json 을 저장하지 못했어요 — 재시작하면 첫 하트비트까지 멈춤이 풀려 있을 수 있어요 ("
                    + e.getClass().getSimpleName() + ")");
        }
    }

    /** 영속 기록을 지운다. */
    public synchronized void reset() {
        lastWritten = null;
        deleteGateFiles();
    }

    /**
     * 토큰의 식별자(16hex) = trim 한 토큰의 SHA-256 앞 8바이트. 토큰 원문을 디스크에 남기지 않기 위함.
     * 빈 토큰/해시 실패면 null.
     */
    public static String hashToken(String token) {
        // Blank tokens get no id. Because the token is trimmed, " abc " and "abc" hash to the same
        // id.
        if (TextUtil.isBlank(token)) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(token.trim().getBytes(FileUtil.UTF8));
            StringBuilder sb = new StringBuilder(16);
            // The first 8 digest bytes become 16 lowercase hex characters, two per byte: high
            // nibble first, then low nibble.
            for (int i = 0; i < 8; i++) {
                int b = d[i] & 0xff;
                sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void deleteGateFiles() {
        if (gateFile.exists()) {
            if (!gateFile.delete()) {
                warn("gate.json 을 지우지 못했어요 — 직접 지워 주세요: " + gateFile.getAbsolutePath());
            }
        }
        // A leftover gate.json.tmp in the same folder is removed too. Its delete result is
        // ignored.
        File tmp = new File(gateFile.getAbsoluteFile().getParentFile(), gateFile.getName() + ".tmp");
        if (tmp.exists()) tmp.delete();
    }

    private void warn(String msg) {
        if (logger != null) logger.warning(msg);
    }

    private void info(String msg) {
        if (logger != null) logger.info(msg);
    }
}
