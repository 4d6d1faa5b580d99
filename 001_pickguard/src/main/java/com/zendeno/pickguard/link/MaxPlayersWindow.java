package com.zendeno.pickguard.link;

/**
 * 주소 확인 동안 서버 목록에 보일 최대 인원 값과 그 만료 시각을 관리한다.
 */
public final class MaxPlayersWindow {

    public static final long CHALLENGE_MAX_MS = 90000L;
    public static final long IMMEDIATE_POLL_MS = 3000L;
    public static final long MIN_CHALLENGE_MS = 10000L;
    /**
     * Values at or above this are read as absolute epoch milliseconds. Smaller values are read as
     * a relative delay.
     */
    private static final long EPOCH_MIN_MS = 1000000000000L;
    /**
     * Valid caps are exactly seven digits: 1,000,000 to 9,999,999.
     */
    public static final int CAP_MIN = 1000000;
    public static final int CAP_MAX = 9999999;

    /**
     * One reference holds both cap and expiry, so the ping thread never sees a mismatched pair.
     */
    private volatile Window window;

    public static boolean isValidPlayerCap(Integer playerCap) {
        return playerCap != null && playerCap >= CAP_MIN && playerCap <= CAP_MAX;
    }

    /** 지연을 최대 90초로 제한한다(없거나 0 이하이면 0). */
    public static long clampDelay(Long delay) {
        if (delay == null || delay <= 0) {
            return 0L;
        }
        return Math.min(delay, CHALLENGE_MAX_MS);
    }

    /**
     * 만료 값을 남은 지연으로 바꾼다. epoch 밀리초 시각이면 남은 시간을 10~90초로 맞추고,
     * 그보다 작은 값은 지연 자체로 본다.
     */
    public static long windowDelay(Long untilValue, long now) {
        if (untilValue == null || untilValue <= 0) {
            return 0L;
        }
        if (untilValue < EPOCH_MIN_MS) {
            // A relative delay has no 10 s floor. For example, 5000 stays 5000 and 120000 becomes
            // 90000.
            return clampDelay(untilValue);
        }
        // Examples: now+5000 gives 10000, now+200000 gives 90000, and a time already past still
        // gives 10000.
        return Math.min(CHALLENGE_MAX_MS, Math.max(untilValue - now, MIN_CHALLENGE_MS));
    }

    /**
     * 새 창을 시작한다. 같은 인원 값의 창이 이미 활성이면 {@link WindowState#SAME},
     * 값이 잘못됐으면 창을 멈춘다({@link #stop(long)}).
     */
    public WindowState start(Integer playerCap, Long untilValue, long now) {
        long delay = windowDelay(untilValue, now);
        if (!isValidPlayerCap(playerCap) || delay <= 0) {
            return stop(now);
        }
        Window current = window;
        // The window is replaced even for SAME, so a repeated challenge extends the expiry.
        window = new Window(playerCap, now + delay);
        // An expired window with the same cap counts as STARTED, so its start is logged again.
        boolean same = current != null && now < current.untilMs
                && current.cap == playerCap;
        return same ? WindowState.SAME : WindowState.STARTED;
    }

    /** 창을 지운다. 활성이었으면 {@link WindowState#STOPPED}. */
    public WindowState stop(long now) {
        Window current = window;
        window = null;
        boolean active = current != null && now < current.untilMs;
        // SAME when nothing was active, so callers log only on a real change.
        return active ? WindowState.STOPPED : WindowState.SAME;
    }

    /** 활성 창의 인원 값. 창이 없거나 만료됐으면 0. */
    public int getActiveCap(long now) {
        Window current = window;
        // Expiry is checked on read. An expired window stays stored until the next start or stop.
        if (current == null || now >= current.untilMs) {
            return 0;
        }
        return current.cap;
    }

    public boolean isActive(long now) {
        return getActiveCap(now) > 0;
    }

    /** 활성 인원 값, 없으면 null. */
    public Integer getActiveCapOrNull(long now) {
        int c = getActiveCap(now);
        return c > 0 ? c : null;
    }

    /** 창이 활성이면 다음 heartbeat 지연을 3초 이하로 줄인다. */
    public static long limitDelay(long delayMs, boolean active) {
        return active ? Math.min(delayMs, IMMEDIATE_POLL_MS) : delayMs;
    }

    /** 인원 값과 만료 시각. */
    static final class Window {
        final int cap;
        final long untilMs;

        Window(int cap, long untilMs) {
            this.cap = cap;
            this.untilMs = untilMs;
        }
    }

    /** 창 상태 변화 결과. */
    public enum WindowState {
        STARTED, STOPPED, SAME
    }
}
