package com.zendeno.pickguard.punish;

/**
 * 하트비트 폴링의 지연 계산 순수 함수.
 */
public final class BackoffMath {

    private static final long MIN_DELAY_MS = 5_000L;
    private static final long MAX_DELAY_MS = 300_000L;
    private static final long DEFAULT_DELAY_MS = 60_000L;
    private static final long SOON_CAP_MS = 15_000L;
    private static final double JITTER_FRACTION = 0.4D;      // ±20% 지터(factor in [0.8,1.2))
    private static final double RAND_MAX = 0.999999D;        // random 상한

    /**
     * 백오프 지연(ms) — 지수(5s 시작, 최대 5분) + 지터.
     */
    public static long computeBackoff(int consecutiveFailures, double randomUnit) {
        // Zero or negative counts act as the first failure, and counts above 16 act as 16.
        int n = Math.max(1, Math.min(consecutiveFailures, 16));
        long exp = MIN_DELAY_MS;
        // The delay doubles from 5s through 10s, 20s and so on up to 320s at n=7, then is capped
        // to 300s. The loop stops once the cap is reached, so exp never overflows.
        for (int i = 1; i < n && exp < MAX_DELAY_MS; i++) {
            exp *= 2L;
        }
        long capped = Math.min(exp, MAX_DELAY_MS);
        double rand = Math.max(0D, Math.min(randomUnit, RAND_MAX));
        // With capped 20000 and rand 0.75, jitter is 20000*0.4*0.25 = 2000, giving 22000.
        long jitter = (long) (capped * JITTER_FRACTION * (rand - 0.5D));
        return clamp(capped + jitter, MIN_DELAY_MS, MAX_DELAY_MS);
    }

    /**
     * 성공 응답 후 다음 폴링 지연(ms). nextInMs 우선, 부재 시 60s. throttlePull 이면
     * 최대 15s 로 당긴다. [5s,300s] 로 클램프.
     */
    public static long resolveDelay(Long nextInMs, boolean throttlePull) {
        // nextInMs 1000 becomes 5000, and null, 0 or negative gives 60000. With throttlePull,
        // 60000 is pulled down to 15000.
        long base = (nextInMs != null && nextInMs > 0) ? clamp(nextInMs, MIN_DELAY_MS, MAX_DELAY_MS) : DEFAULT_DELAY_MS;
        long delay = throttlePull ? Math.min(base, SOON_CAP_MS) : base;
        return clamp(delay, MIN_DELAY_MS, MAX_DELAY_MS);
    }

    static long clamp(long value, long min, long max) {
        return value < min ? min : (value > max ? max : value);
    }
}
