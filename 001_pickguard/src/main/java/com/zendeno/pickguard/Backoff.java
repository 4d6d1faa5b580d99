package com.zendeno.pickguard;

public final class Backoff {
    private Backoff() {}

    public static final long NORMAL_MS = 60_000L;     // default heartbeat interval
    public static final long FAST_MS   = 15_000L;     // fast cadence ceiling
    public static final long MIN_MS    = 10_000L;
    public static final long MAX_MS    = 300_000L;
    public static final long FAIL_BASE_MS = 15_000L;

    /** Exponential backoff capped at MAX_MS, with 40% jitter centered at the base. */
    public static long failureDelayMs(int failures, double jitter01) {
        // failures is clamped to 1..16; zero or negative behaves like 1.
        int p = Math.max(1, Math.min(failures, 16));

        long d = FAIL_BASE_MS;
        // Doubling from 15s: failures 1 gives 15s, 3 gives 60s, 5 gives 240s, and 6 or more reach
        // the 300s cap.
        for (int i = 1; i < p && d < MAX_MS; i++) d *= 2;
        d = Math.min(d, MAX_MS);
        double j = Math.max(0.0, Math.min(jitter01, 0.999_999));
        // Example: failures 3 with jitter 0.75 gives 60000 + 60000·0.4·0.25 = 66000 ms.
        long delta = (long) (d * 0.4 * (j - 0.5));            // jitter in [0.8, 1.2) * d
        // At the cap, upward jitter is clamped back to 300s, so only downward spread remains
        // there.
        return clamp(d + delta, MIN_MS, MAX_MS);
    }

    /** Resolve the next delay. {@code serverNextMs} is the backend's hint; {@code fast}
     *  caps the delay at {@link #FAST_MS}. A null or non-positive server hint falls back to
     *  {@link #NORMAL_MS}. */
    public static long nextHeartbeatMs(Long serverNextMs, boolean fast) {
        // Example: a hint of 5000 becomes 10000; a hint of 60000 with fast becomes 15000.
        long s = (serverNextMs != null && serverNextMs > 0) ? clamp(serverNextMs, MIN_MS, MAX_MS) : NORMAL_MS;
        if (fast) s = Math.min(s, FAST_MS);
        return clamp(s, MIN_MS, MAX_MS);
    }

    static long clamp(long v, long lo, long hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
