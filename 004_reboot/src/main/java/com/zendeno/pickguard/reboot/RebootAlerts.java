package com.zendeno.pickguard.reboot;

/**
 * 예약 알림 임계 판정 — 60→30→10→5→1분, 알림을 끈 플레이어 채팅은 마지막 1분만.
 */
public final class RebootAlerts {

    /** 경고 임계(분) — 크면 먼저. */
    public static final int[] ALERT_MINUTES = {60, 30, 10, 5, 1};

    /**
     * prevRemainingMs 에서 nowRemainingMs 로 오며 넘은 임계 중 가장 작은 분. 걸린 게 없거나
     * 이미 지났으면(now ≤ 0) 0.
     */
    public static int minutesToWarn(long prevRemainingMs, long nowRemainingMs) {
        int out = 0;
        // Thresholds run from large to small and out is overwritten, so the smallest crossed one
        // wins: going from 31 to 4 minutes crosses 30, 10 and 5, giving 5.
        for (int minutes : ALERT_MINUTES) {
            long threshold = minutes * 60_000L;
            // Strict > on prev and <= on now, so landing exactly on 10:00 alerts once and not
            // again on the next tick.
            if (prevRemainingMs > threshold && nowRemainingMs <= threshold && nowRemainingMs > 0L) {
                out = minutes;
            }
        }
        return out;
    }

    /** 채팅 발화 정책 — 알림을 끈 플레이어는 마지막 1분만 채팅. */
    public static boolean shouldAlert(int targetMinutes, boolean alertsOff) {
        if (targetMinutes <= 0) {
            return false;
        }
        return !alertsOff || targetMinutes == 1;
    }

    public enum AlertKind { NONE, BOSS, ACTION }

    /**
     * 표시 대상 — 창(300초) 안일 때만. countdownOnly 면 60초 이하만. 보스바를 쓸 수
     * 있고 bossFight 가 아니면 BOSS, 아니면 ACTION. 구간 밖은 NONE.
     */
    public static AlertKind alertKind(long remainingMs, boolean countdownOnly,
                                      boolean bossBarAvailable, boolean bossFight) {
        // The window is 300,000 ms (5 minutes), inclusive at 300,000.
        if (remainingMs <= 0L || remainingMs > 300_000L) {
            return AlertKind.NONE;
        }
        if (countdownOnly && remainingMs > 60_000L) {
            return AlertKind.NONE;
        }
        return bossBarAvailable && !bossFight ? AlertKind.BOSS : AlertKind.ACTION;
    }

    /** footerEnabled 이고 알림을 끄지 않았으며 남은 시간이 있을 때만. */
    public static boolean shouldNotify(long remainingMs, boolean alertsOff,
                                       boolean footerEnabled) {
        return footerEnabled && !alertsOff && remainingMs > 0L;
    }

    /** 카운트다운 마지막 구간 1…10초, 그 밖은 0. */
    public static int roundUpSeconds(long remainingMs) {
        if (remainingMs <= 0L || remainingMs > 10_000L) {
            return 0;
        }
        // Rounds up: 9,001 ms gives 10 and 1 ms gives 1.
        return (int) ((remainingMs + 999L) / 1000L);
    }

    /** 300초 창 기준 남은 비율 (0~1). */
    public static double progressFraction(long remainingMs) {
        // For example 150,000 ms gives 0.5; anything past 5 minutes clamps to 1.
        double value = remainingMs / 300_000.0;
        if (value < 0.0) {
            return 0.0;
        }
        return value > 1.0 ? 1.0 : value;
    }
}
