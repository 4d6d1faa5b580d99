package com.zendeno.pickguard.chat;

/**
 * 실패 재시도 백오프. 연속 실패 횟수로 다시 시도할 때까지 기다릴 시간을 계산한다
 * (5s→10s→20s→…→300s 상한), 결과는 [5000,300000]으로 잘라둔다.
 */
public final class Backoff {

    /**
     * 설정된 간격(ms)을 [5000,300000]으로 자르고, 없거나 0 이하면 60000을 쓴다.
     * fast=true면 15000 이하로 묶는다.
     */
    public static long resolveInterval(Long configured, boolean fast) {
        long ms;
        if (configured != null && configured.longValue() > 0) {
            ms = clamp(configured.longValue(), 5_000L, 300_000L);
        } else {
            ms = 60_000L;
        }
        if (fast) ms = Math.min(ms, 15_000L);
        // The final clamp keeps results within [5000,300000] after the 15000 cap.
        return clamp(ms, 5_000L, 300_000L);
    }

    /**
     * @param consecutiveFailures 실패 누적 횟수(1부터).
     * @param jitter 0~1.
     */
    public static long computeDelay(int consecutiveFailures, double jitter) {
        // Capping at 16 bounds the loop. Doubling stops at the ceiling: 5, 10, 20, 40, 80, 160,
        // then 300 s.
        int n = Math.max(1, Math.min(consecutiveFailures, 16));
        long ms = 5_000L;
        for (int i = 1; i < n && ms < 300_000L; i++) ms *= 2L;
        long capped = Math.min(ms, 300_000L);
        double j = Math.max(0.0, Math.min(jitter, 0.999999));
        // Jitter shifts the delay by up to ±20%. For example, 10000 ranges from 8000 to just under
        // 12000. The clamp keeps 5000 as the floor.
        long result = capped + (long) (capped * 0.4 * (j - 0.5));
        return clamp(result, 5_000L, 300_000L);
    }

    static long clamp(long v, long min, long max) {
        return v < min ? min : (v > max ? max : v);
    }
}
