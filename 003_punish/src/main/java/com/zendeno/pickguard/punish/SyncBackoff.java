package com.zendeno.pickguard.punish;

/**
 * Sync retry backoff logic for sync loops.
 */
public final class SyncBackoff {
    private int errorCount;
    private int streak;

    /**
     * Returns the next wait time after a sync attempt.
     * - 0: check again immediately
     * - N: wait N ms then retry
     */
    public long nextDelayAfterCheck(boolean response, long elapsedMs, double jitter) {
        // A null response counts as an error and grows errorCount.
        if (!response) {
            return nextDelayAfterStatus(0, 0L, jitter);
        }
        errorCount = 0;
        // A response taking 2 s or more checks again at once. Fast responses wait 1 s twice, then
        // the third fast one gets computeBackoff(1), the fourth computeBackoff(2), and so on.
        if (elapsedMs >= 2000L) {
            streak = 0;
            return 0L;
        }
        streak++;
        if (streak <= 2) {
            return 1000L;
        }
        return BackoffMath.computeBackoff(streak - 2, jitter);
    }

    /** Returns the next wait time after a server error status code, or -1 on an auth failure (401/403). */
    public long nextDelayAfterStatus(int status, long retryAfterMs, double jitter) {
        if (status == 401 || status == 403) {
            return -1L;
        }
        errorCount++;
        long backoff = BackoffMath.computeBackoff(errorCount, jitter);
        // A 429's retry-after is capped at 300000 ms (5 min) and never shortens the computed
        // backoff.
        if (status == 429 && retryAfterMs > 0L) {
            backoff = Math.max(backoff, Math.min(retryAfterMs, 5L * 60L * 1000L));
        }
        return backoff;
    }

    public void reset() {
        errorCount = 0;
        streak = 0;
    }
}
