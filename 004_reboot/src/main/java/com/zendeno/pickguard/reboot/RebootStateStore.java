/*
 * Keeps the last reboot or maintenance plan and the names of players who muted reboot alerts in
 * state.json, so a restart can resume the schedule. load restores from disk and ties the plan's
 * rev to the link token it was saved under. schedule, clear and setAlertsOff change memory and
 * rewrite the whole file only when something differs. The public instance methods are synchronized
 * on the store.
 */
package com.zendeno.pickguard.reboot;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 마지막으로 받은 예약과 재부팅 알림을 끈 플레이어를 state.json 에 보관 — 재시작 후에도
 * 예약을 잃지 않게 한다. rev 는 load 에서 토큰이 같을 때만 복원.
 */
public final class RebootStateStore {

    /** state.json 루트 — Gson 직렬화 대상. */
    public static final class StateData {
        public int format = 1;
        public long at;
        public String by;
        public long rev;
        public String token;
        /**
         * Gson builds StateData through its no-argument constructor, so a missing off key keeps
         * this empty list, but an explicit null replaces it, which load checks.
         */
        public List<String> off = new ArrayList<String>();
        public String kind;              // reboot | maint — read 측이 normalize
        public long endAt;
        public List<String> info;        // 관리자가 적은 안내 줄
    }

    private final File stateFile;
    private final Logger logger;
    private final Gson gson = new Gson();

    /**
     * Compared with the nowMs arguments; 0 means no plan, which clear tests.
     */
    private long rebootAt;
    private String by;
    private long rev;
    /**
     * Link token the current rev belongs to; load restores rev only when the caller's token equals
     * it.
     */
    private String token;
    private String kind = "reboot"; // reboot | maint
    private long endAt;
    private List<String> info = new ArrayList<String>();
    private final Set<String> alertsOff = new LinkedHashSet<String>();

    public RebootStateStore(File dataFolder, Logger logger) {
        this.stateFile = new File(dataFolder, "state.json");
        this.logger = logger;
    }

    /** 파일을 읽어 메모리 복원 — 과거 예약이면 알림을 끈 플레이어와 rev 만 남기고 예약은 버린다. */
    public synchronized void load(String currentToken, long nowMs) {
        if (!stateFile.isFile()) {
            return;
        }
        try {
            String json = FileUtil.read(stateFile).content;
            // An empty file makes fromJson return null, handled next; malformed JSON throws into
            // the catch below, leaving memory untouched.
            StateData data = gson.fromJson(json, StateData.class);
            if (data == null) {
                return;
            }
            // Alert opt-outs are replaced only after a successful parse. Null names and names over
            // 40 chars are dropped.
            alertsOff.clear();
            if (data.off != null) {
                for (String n : data.off) {
                    if (n != null && n.length() <= 40) {
                        alertsOff.add(n);
                    }
                }
            }
            // With a different or null token, only alert opt-outs are restored, so a rev from
            // another link is never reused.
            if (currentToken != null && currentToken.equals(data.token)) {
                rev = data.rev;
                token = data.token;
                // A plan at or before nowMs is dropped: saved at 1000 with nowMs 2000, only rev
                // and token are restored.
                if (data.at > nowMs) {
                    rebootAt = data.at;
                    by = data.by;
                    kind = normalizeKind(data.kind);
                    endAt = data.endAt;
                    // Saved lines get the same cleaning as in schedule, so a hand-edited file
                    // still yields at most 12 lines of 120 characters.
                    info = LineSanitizer.sanitizeLines(data.info);
                }
                // 과거 예약은 복원하지 않고 rev 만 이어받는다.
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.warning("state.json 을 읽지 못했어요 (" + e.getClass().getSimpleName() + ") — 새로 시작해요");
            }
        }
    }

    /**
     * Exact match only: null, MAINT or any other text becomes reboot.
     */
    public static String normalizeKind(String value) {
        return "maint".equals(value) ? "maint" : "reboot";
    }

    public synchronized long getRev() {
        return rev;
    }

    public synchronized boolean isMaintenance() {
        return "maint".equals(kind);
    }

    public synchronized long getEndAt() {
        return endAt;
    }

    public synchronized List<String> getInfo() {
        return new ArrayList<String>(info);
    }

    public synchronized long pendingAfter(long nowMs) {
        // Example: with rebootAt 5000, nowMs 4000 returns 5000 but nowMs 5000 returns 0.
        return rebootAt > nowMs ? rebootAt : 0L;
    }

    /** 직전 창(now-window ~ now)에 지난 예약. */
    public synchronized long pendingWithin(long nowMs, long windowMs) {
        // With nowMs 10000 and windowMs 3000, rebootAt 8000 returns 8000, 10000 returns 10000, and
        // 7000 returns 0 because the lower edge is exclusive.
        if (rebootAt <= 0L || rebootAt > nowMs || rebootAt <= nowMs - windowMs) {
            return 0L;
        }
        return rebootAt;
    }

    public synchronized boolean schedule(long rebootAt, String by, long rev, String token) {
        return schedule(rebootAt, by, rev, token, "reboot", 0L, null);
    }

    public synchronized boolean schedule(long rebootAt, String by, long rev, String token,
                                        String kind, long endAt, List<String> info) {
        String normalizedKind = normalizeKind(kind);
        List<String> sanitizedInfo = LineSanitizer.sanitizeLines(info);
        // A null token alone does not count as a change though it is still stored below, and a
        // change only to by updates memory without a save.
        boolean changed = rebootAt != this.rebootAt || rev != this.rev
                || (token != null && !token.equals(this.token))
                || !normalizedKind.equals(this.kind) || endAt != this.endAt
                || !sanitizedInfo.equals(this.info);
        this.rebootAt = rebootAt;
        this.by = by;
        this.rev = rev;
        this.token = token;
        this.kind = normalizedKind;
        this.endAt = endAt;
        this.info = sanitizedInfo;
        if (changed) {
            save();
        }
        return changed;
    }

    public synchronized boolean clear() {
        // rev and token survive a clear; only the plan fields reset.
        if (rebootAt == 0L) {
            return false;
        }
        rebootAt = 0L;
        by = null;
        kind = "reboot";
        endAt = 0L;
        info = new ArrayList<String>();
        save();
        return true;
    }

    /** 재부팅 알림을 끈 플레이어인가. */
    public synchronized boolean isAlertsOff(String name) {
        return name != null && alertsOff.contains(name);
    }

    public synchronized void setAlertsOff(String name, boolean off) {
        if (name == null) {
            return;
        }
        // add and remove report whether the set changed, so asking for the current state skips the
        // write.
        if (off ? alertsOff.add(name) : alertsOff.remove(name)) {
            save();
        }
    }

    /**
     * Runs under the caller's lock, so the copied snapshot is consistent; a failed write is only
     * logged and memory keeps the new values.
     */
    private void save() {
        StateData data = new StateData();
        data.at = rebootAt;
        data.by = by;
        data.rev = rev;
        data.token = token;
        data.off = new ArrayList<String>(alertsOff);
        data.kind = kind;
        data.endAt = endAt;
        data.info = new ArrayList<String>(info);
        try {
            FileUtil.write(stateFile, gson.toJson(data), FileUtil.UTF8);
        } catch (Exception e) {
            if (logger != null) {
                logger.warning("state.json 을 저장하지 못했어요 (" + e.getClass().getSimpleName() + ")");
            }
        }
    }
}
