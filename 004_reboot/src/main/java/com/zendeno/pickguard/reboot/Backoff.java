package com.zendeno.pickguard.reboot;

/**
 * PickGuardReboot — 재시도 간격 계산 순수 함수.
 *
 * 지수 jittered 백오프: 5 s × 2^(attempt-1), ±20% 균등, [5 s, 300 s] 클램프.
 * 모든 봇이 같은 간격에 동시 재시도하는 것을 막는다.
 */
public final class Backoff {

    private static final long BACKOFF_BASE_MS = 5_000;
    private static final long BACKOFF_CAP_MS = 300_000; // 5 min
    private static final double JITTER = 0.4; // (random - 0.5) 와 곱해 ±20%
    private static final int MAX_EXPONENT = 16; // 시도 횟수 상한

    /**
     * @param attempt 연속 실패 횟수 (1부터)
     * @param random  Math.random() 류의 [0,1) 값 (jitter 산출; 테스트에서 고정 주입 가능)
     */
    public static long jitteredBackoff(int attempt, double random) {
        int a = Math.max(1, Math.min(attempt, MAX_EXPONENT));
        long ms = BACKOFF_BASE_MS;
        // Doubling stops once the cap is reached. Attempt 7 gives 5 s × 64 = 320 s, which is then
        // capped to 300 s.
        for (int i = 1; i < a && ms < BACKOFF_CAP_MS; i++) {
            ms *= 2;
        }
        ms = Math.min(ms, BACKOFF_CAP_MS);
        double bounded = Math.max(0.0, Math.min(random, 0.999999)); // [0, 1) 범위로 자른다
        // For example, attempt 3 with random 0.75: 20000 × 0.4 × 0.25 = 2000, giving 22000 ms.
        long spread = (long) (ms * JITTER * (bounded - 0.5));
        return clamp(ms + spread, BACKOFF_BASE_MS, BACKOFF_CAP_MS);
    }

    /** serverDelayMs null/<=0 → 기본 60_000, 그 외 clamp [5_000,300_000].
     *  activeRetry=true 면 15_000 이하로 낮춘다. */
    public static long serverDelay(Long serverDelayMs, boolean activeRetry) {
        // A server value of 1000 is raised to 5000. A null value gives 60000, or 15000 when
        // activeRetry is set.
        long v = (serverDelayMs == null || serverDelayMs <= 0) ? 60_000 : clamp(serverDelayMs, 5_000, 300_000);
        if (activeRetry) v = Math.min(v, 15_000);
        return clamp(v, 5_000, 300_000);
    }

    static long clamp(long v, long lo, long hi) {
        if (v < lo) return lo;
        return Math.min(v, hi);
    }
}
