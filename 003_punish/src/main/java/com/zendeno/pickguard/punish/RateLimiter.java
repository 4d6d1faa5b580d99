/*
 * Limits each sender to 3 accepted attempts per 10 seconds and 10 per 60 seconds, using a deque of
 * accepted timestamps with the oldest first. Only accepted attempts are recorded, so a refused
 * attempt never makes the wait longer. The order holds as long as callers pass non-decreasing
 * nowMillis. removeStale prunes the whole map.
 */
package com.zendeno.pickguard.punish;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RateLimiter {

    private static final long WINDOW_MILLIS = 60_000L;
    private static final long BURST_MILLIS = 10_000L;
    private static final int WINDOW_LIMIT = 10;
    private static final int BURST_LIMIT = 3;

    private final Map<String, ArrayDeque<Long>> timestamps = new HashMap<>();

    // Returns the seconds to wait, or 0 after recording the attempt.
    public synchronized long secondsUntilAllowed(String senderId, long nowMillis) {
        ArrayDeque<Long> values = timestamps.get(senderId);
        if (values == null) {
            values = new ArrayDeque<>();
            timestamps.put(senderId, values);
        }
        while (!values.isEmpty() && nowMillis - values.peekFirst() >= WINDOW_MILLIS) values.pollFirst();

        int burstCount = 0;
        Long oldestInBurst = null;
        // The loop walks from newest to oldest and stops at the first timestamp outside the 10 s
        // burst, since everything older is outside too.
        for (Iterator<Long> iterator = values.descendingIterator(); iterator.hasNext();) {
            long value = iterator.next();
            if (nowMillis - value >= BURST_MILLIS) break;
            burstCount++;
            oldestInBurst = value;
        }

        long waitMillis = 0L;
        if (burstCount >= BURST_LIMIT && oldestInBurst != null) {
            // With accepted attempts at 0, 2000 and 4000 and now = 5000, the burst count is 3 and
            // the oldest is 0, so the wait is 10000 − 5000 = 5000 ms.
            waitMillis = Math.max(waitMillis, BURST_MILLIS - (nowMillis - oldestInBurst));
        }
        if (values.size() >= WINDOW_LIMIT) {
            waitMillis = Math.max(waitMillis, WINDOW_MILLIS - (nowMillis - values.peekFirst()));
        }
        // Rounds up to whole seconds with a minimum of 1: 1 ms gives 1 and 5001 ms gives 6.
        if (waitMillis > 0L) return Math.max(1L, (waitMillis + 999L) / 1000L);

        values.addLast(nowMillis);
        return 0L;
    }

    /**
     * Prunes old timestamps for every sender and removes senders with nothing left, so the map
     * does not grow with idle senders.
     */
    public synchronized void removeStale(long nowMillis) {
        Iterator<Map.Entry<String, ArrayDeque<Long>>> outer = timestamps.entrySet().iterator();
        while (outer.hasNext()) {
            ArrayDeque<Long> values = outer.next().getValue();
            while (!values.isEmpty() && nowMillis - values.peekFirst() >= WINDOW_MILLIS) values.pollFirst();
            if (values.isEmpty()) outer.remove();
        }
    }

}
