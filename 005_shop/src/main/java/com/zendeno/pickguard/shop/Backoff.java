package com.zendeno.pickguard.shop;

/**
 * PickGuardShop — 하트비트 간격과 실패 재시도 간격 계산 순수 함수.
 */
public final class Backoff {

    /**
     * 서버가 준 간격(ms)을 [5000,300000]으로 자르고, 없거나 0 이하면 60000을 쓴다.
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
        return clamp(ms, 5_000L, 300_000L);
    }

    /**
     * 백오프 지연(ms) — 지수(5s 시작, 최대 5분) + ±20% 지터.
     * @param consecutiveFailures 실패 누적 횟수(1부터).
     * @param randomUnit Math.random() 류의 [0,1) 값.
     */
    public static long computeBackoff(int consecutiveFailures, double randomUnit) {
        int n = Math.max(1, Math.min(consecutiveFailures, 16));
        long ms = 5_000L;
        for (int i = 1; i < n && ms < 300_000L; i++) ms *= 2L;
        long capped = Math.min(ms, 300_000L);
        double rand = Math.max(0.0, Math.min(randomUnit, 0.999999));
        // With capped 20000 and rand 0.75, jitter is 20000*0.4*0.25 = 2000, giving 22000.
        long result = capped + (long) (capped * 0.4 * (rand - 0.5));
        return clamp(result, 5_000L, 300_000L);
    }

    static long clamp(long v, long min, long max) {
        return v < min ? min : (v > max ? max : v);
    }
}
