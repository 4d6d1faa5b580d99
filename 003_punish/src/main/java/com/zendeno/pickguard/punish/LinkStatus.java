package com.zendeno.pickguard.punish;

import java.util.regex.Pattern;

/**
 * 픽가드 서버와의 연결 상태.
 *
 * <p>싱크 응답과 오류를 이 상태로 옮기고, 플레이어·콘솔에 보일 문구를 만든다.
 * 초대 링크는 봇이 디스코드 서버에서 빠졌을 때만 제시한다.
 *
 * <p>{@link #applyError} 는 싱크 오류가 나도 마지막으로 알던 차단 상태를 그대로
 * 지닌다. 401 은 두 번 연속일 때만 <b>해지</b>한다.
 *
 * <p>상태 필드는 volatile 이라 {@link #getState()} 는 잠금 없이 읽을 수 있다.
 */
public final class LinkStatus {
    /**
     * Only NOT_CONNECTED, DISABLED and BOT_ABSENT count as blocked (see isBlockedState). These
     * three are the only states GateFileStore writes to disk or restores.
     */
    public enum State {
        /** 연결 전 / 연결이 끊김. */
        OFFLINE,
        /** 401 이 두 번 연속 — 토큰이 폐기됨. */
        REVOKED,
        /** 시작 후 확인 중. */
        STARTING,
        /** 서버가 not_connected 를 알림. */
        NOT_CONNECTED,
        /** 대시보드에서 꺼짐. */
        DISABLED,
        /** 디스코드 서버에 봇 없음 — 초대 필요. */
        BOT_ABSENT,
        /** 플러그인이 구버전 (업데이트 필요). */
        OUTDATED,
        /** 정상. */
        READY,
        /** 싱크 API 에 연결할 수 없음. */
        API_DOWN
    }

    /** 한 번의 에러/응답 적용으로 일어난 전환. */
    public enum TransitionResult {
        /**
         * Also returned for the first 401, which leaves the state unchanged.
         */
        NONE,
        /** 봇이 디스코드 서버에서 빠짐. */
        BOT_LEFT,
        /** 봇이 복귀함. */
        BOT_BACK,
        /** 토큰 폐기(401, 두 번 연속). */
        REVOKED,
        /** 그 밖의 상태 변화. */
        CHANGED
    }

    /** 초대 링크 허용 패턴 — 디스코드·zendeno.com 도메인의 https 주소만. */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^https://(?:(?:www\\.|ptb\\.|canary\\.)?discord(?:app)?\\.com|(?:[a-z0-9-]+\\.)?dicopick\\.com)/[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*$");

    private volatile State state = State.OFFLINE;
    private volatile String inviteUrl;
    private volatile String guildName;
    /** 서버 now − 로컬 System.currentTimeMillis(). */
    private volatile long serverOffset;
    private volatile long lastResponseAt;
    /** 현재 상태에 들어온 시각 (ms). */
    private volatile long since;
    /** API 오류 중이라 마지막으로 알던 차단 상태를 보이고 있을 때 true. */
    private volatile boolean usingLastKnown;
    /** 재시작 전에 저장된 상태를 되살려 아직 확인 중일 때 true. */
    private volatile boolean restartPending;

    /** 연속 401 횟수 — 2회면 해지. */
    private int consecutive401s;

    public State getState() {
        return state;
    }

    /** 초대 링크는 {@link State#BOT_ABSENT} 일 때만 의미가 있다. */
    public String getInviteUrl() {
        // Outside BOT_ABSENT this returns null even if the field still holds a link, because reset
        // without a token does not clear it.
        return state == State.BOT_ABSENT ? inviteUrl : null;
    }

    /** 마지막으로 받은 서버 이름 — 받은 적 없으면 null. */
    public String getGuildName() {
        return guildName;
    }

    /** 주어진 시각에 서버 시계와의 차이(serverOffset)를 더한다. */
    public long toServerMillis(long localMillis) {
        return localMillis + serverOffset;
    }

    /** 현재 상태에 들어온 epoch ms. */
    public long getSince() {
        return since;
    }

    /**
     * 토큰이 있으면 STARTING 으로, 없으면 (해지 상태가 아닐 때) OFFLINE 으로 되돌린다.
     */
    public synchronized void reset(boolean tokenPresent) {
        // A new token, or the lack of one, starts the consecutive-401 count from zero.
        consecutive401s = 0;
        usingLastKnown = false;
        restartPending = false;
        if (!tokenPresent) {
            // Without a token, REVOKED stays in place so the label keeps showing that the link was
            // cut.
            if (state != State.REVOKED) {
                setState(State.OFFLINE, 0L);
            }
            return;
        }
        setState(State.STARTING, 0L);
        inviteUrl = null;
    }

    /** STARTING 중일 때만 저장된 차단 상태를 되살린다. */
    public synchronized boolean restoreSaved(State result, String savedInviteUrl, long verifiedAt) {
        // Only blocked states are restored, and only while still STARTING. If a live response has
        // already moved the state on, the saved record loses.
        if (!isBlockedState(result) || state != State.STARTING) {
            return false;
        }
        state = result;
        // A saved time of 0 or less falls back to the current clock.
        since = verifiedAt > 0L ? verifiedAt : System.currentTimeMillis();
        inviteUrl = result == State.BOT_ABSENT ? sanitizeInviteUrl(savedInviteUrl) : null;
        // Stays true until the next response, which drops it. The label shows "checking" until
        // then.
        restartPending = true;
        usingLastKnown = false;
        return true;
    }

    /**
     * 싱크 응답을 상태로 번역한다 (서버 측 판정을 신뢰). now 는 로컬 System.currentTimeMillis().
     */
    public synchronized TransitionResult applyResponse(PunishModel.HeartbeatResponse response, long nowMillis) {
        // Any response, even a null one, breaks a 401 run. For example, 401, then a response, then
        // 401 does not revoke.
        consecutive401s = 0; // 연속 401 횟수 초기화
        State prev = state;
        if (response == null) {
            // A null response counts as a non-401 error. A blocked state is kept; otherwise the
            // state becomes API_DOWN.
            return applyError(new ApiException(200, "bad_response", null), nowMillis);
        }
        // The clock offset is only updated from a positive server time.
        if (response.now != null && response.now > 0L) {
            serverOffset = response.now - nowMillis;
        }
        if (response.guildName != null) {
            guildName = response.guildName;
        }
        lastResponseAt = nowMillis;
        usingLastKnown = false;
        restartPending = false;

        State next;
        // Check order matters. botAbsent wins over not_connected, disabled and update.required, so
        // a response carrying both botAbsent and disabled gives BOT_ABSENT.
        if (Boolean.TRUE.equals(response.botAbsent)) {
            next = State.BOT_ABSENT;
            String sanitized = sanitizeInviteUrl(response.inviteUrl);
            // An invite link that fails the pattern does not erase the previously accepted one.
            if (sanitized != null) {
                inviteUrl = sanitized;
            }
        } else if ("not_connected".equals(response.state)) {
            next = State.NOT_CONNECTED;
        } else if ("disabled".equals(response.state) || Boolean.FALSE.equals(response.enabled)) {
            next = State.DISABLED;
        } else if (response.update != null && Boolean.TRUE.equals(response.update.required)) {
            next = State.OUTDATED;
        } else {
            next = State.READY;
        }
        if (next != State.BOT_ABSENT) {
            inviteUrl = null; // 정상으로 돌아왔으면 옛 초대 링크는 버린다
        }
        // `since` only moves on a real change, so repeated identical responses keep the original
        // entry time.
        if (next != prev) {
            setState(next, nowMillis);
        }
        if (next == State.BOT_ABSENT && prev != State.BOT_ABSENT) {
            return TransitionResult.BOT_LEFT;
        }
        if (prev == State.BOT_ABSENT && next != State.BOT_ABSENT) {
            return TransitionResult.BOT_BACK;
        }
        return prev == next ? TransitionResult.NONE : TransitionResult.CHANGED;
    }

    /**
     * 싱크 예외를 상태로 번역한다. 401은 두 번 연속일 때만 해지.
     * 그 밖의 에러는 현재 차단 상태면 마지막으로 알던 상태 유지, 아니면 {@link State#API_DOWN}.
     */
    public synchronized TransitionResult applyError(ApiException error, long nowMillis) {
        State prev = state;
        if (error != null && error.isUnauthorized()) {
            // For example, the first 401 gives NONE with the state unchanged, and the second gives
            // REVOKED. Further 401s give NONE.
            consecutive401s++;
            if (consecutive401s >= 2) {
                setState(State.REVOKED, nowMillis);
                usingLastKnown = false;
                restartPending = false;
                return prev == State.REVOKED ? TransitionResult.NONE : TransitionResult.REVOKED;
            }
            return TransitionResult.NONE; // 아직 일시 401로 본다 — 상태 불변
        }
        consecutive401s = 0;
        if (prev == State.OFFLINE || prev == State.REVOKED) {
            return TransitionResult.NONE; // 끊긴 상태는 그대로 둔다
        }
        // The block reason still holds during an outage. Only the label suffix changes, and
        // `since` is kept.
        if (isBlockedState(prev)) {
            // 차단 이유는 아직 유효하다 — 마지막으로 알던 상태를 유지한다.
            usingLastKnown = true;
            return TransitionResult.NONE;
        }
        if (prev != State.API_DOWN) {
            setState(State.API_DOWN, nowMillis);
        }
        return prev == State.API_DOWN ? TransitionResult.NONE : TransitionResult.CHANGED;
    }

    private void setState(State s, long nowMillis) {
        state = s;
        // reset passes 0, so `since` then takes the current clock.
        since = nowMillis > 0L ? nowMillis : System.currentTimeMillis();
    }

    /** 서버가 알려 준 차단 상태인지. */
    public static boolean isBlockedState(State s) {
        return s == State.NOT_CONNECTED || s == State.DISABLED || s == State.BOT_ABSENT;
    }

    /** 현재 차단 상태, 아니면 null. */
    public State getBlockedState() {
        State s = state;
        return isBlockedState(s) ? s : null;
    }

    /** 확인 중·정상·구버전·API 장애 상태면 true. */
    public boolean isEnforcing() {
        switch (state) {
            case STARTING:
            case OUTDATED:
            case READY:
            case API_DOWN:
                return true;
            default:
                return false;
        }
    }

    /** 정상·구버전 상태이거나 일시 API 장애 중. */
    public boolean isOnline() {
        return state == State.READY || state == State.OUTDATED || state == State.API_DOWN;
    }

    /** 정상 또는 구버전 상태. */
    public boolean isReady() {
        return state == State.READY || state == State.OUTDATED;
    }

    /**
     * 플레이어에게 보일 안내 문구. null = 표시할 것 없음.
     */
    public String getUserMessage() {
        switch (state) {
            case OFFLINE:
            case REVOKED:
                return "§8[§6픽가드§8] §r§cPickGuardLink 가 디스코드 서버와 연결돼 있지 않아요. 콘솔에서 §fpickguard link <코드>§c 로 먼저 연결해 주세요.";
            case NOT_CONNECTED:
                return "§8[§6픽가드§8] §r§c픽가드 대시보드에서 마크 서버 연결 확인이 아직 안 끝났어요.";
            case DISABLED:
                return "§8[§6픽가드§8] §r§c마인크래프트 경고 및 차단 시스템이 꺼져 있어요. 픽가드 대시보드에서 켜 주세요.";
            case BOT_ABSENT:
                return "§8[§6픽가드§8] §r§c디스코드 서버에 픽가드 봇이 없어서 지금은 쓸 수 없어요. 봇을 다시 초대해 주세요.";
            case OUTDATED:
                return "§8[§6픽가드§8] §r§c이 플러그인은 너무 옛날 버전이에요. 대시보드에서 새 버전을 받아 바꿔 주세요.";
            case API_DOWN:
                return "§8[§6픽가드§8] §r§c픽가드 서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요.";
            default:
                return null;
        }
    }

    /** 한 줄 상태 라벨. */
    public String getStatusLabel() {
        // usingLastKnown takes precedence over restartPending. Only blocked-state labels carry the
        // suffix.
        String suffix = usingLastKnown
            ? " (픽가드 연결 안 됨 — 마지막으로 알던 상태)"
            : restartPending ? " (재시작 전 상태 — 확인 중)" : "";
        switch (state) {
            case OFFLINE:
                return "연결 안 됨 (PickGuardLink)";
            case REVOKED:
                return "연결 끊김";
            case STARTING:
                return "확인 중";
            case NOT_CONNECTED:
                return "연결 확인 전" + suffix;
            case DISABLED:
                return "꺼짐(대시보드)" + suffix;
            case BOT_ABSENT:
                return "봇 없음 — 모두 멈춤" + suffix;
            case OUTDATED:
                return "새 버전 필요";
            case READY:
                return "준비됨";
            default:
                return "픽가드 연결 안 됨";
        }
    }

    /** 허용 패턴을 통과한 https 초대 링크(앞뒤 공백 제거)가 아니면 null. */
    public static String sanitizeInviteUrl(String candidate) {
        if (candidate == null) {
            return null;
        }
        String trimmed = candidate.trim();
        // Anything over 512 characters is rejected before the regex runs.
        if (trimmed.isEmpty() || trimmed.length() > 512) {
            return null;
        }
        return URL_PATTERN.matcher(trimmed).matches() ? trimmed : null;
    }
}
