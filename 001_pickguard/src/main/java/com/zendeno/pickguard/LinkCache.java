package com.zendeno.pickguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Link state and the allow-list.
 *
 * <ul>
 *   <li>{@code linked} — uuid → verifiedAt (epoch-ms). Presence is trusted while
 *       {@code now - verifiedAt <= maxAgeMs}.</li>
 *   <li>{@code allowed} — uuid → allowedAt. Pruned after 10 minutes.</li>
 * </ul>
 *
 * <p>Both maps may be read and written from several threads, hence the
 * ConcurrentHashMaps.</p>
 */
public final class LinkCache {

    private final ConcurrentHashMap<String, Long> linked = new ConcurrentHashMap<String, Long>();
    private final ConcurrentHashMap<String, Long> allowed = new ConcurrentHashMap<String, Long>();

    // --- linked ---------------------------------------------------------------------------

    /** Record or forget a link decision for {@code uuid}. */
    public void setLinked(String uuid, boolean isLinked, long now) {
        if (uuid == null) return;
        // Re-linking overwrites the timestamp, which restarts the age window.
        if (isLinked) linked.put(uuid, now);
        else linked.remove(uuid);
    }

    public boolean linkedWithin(String uuid, long now, long maxAgeMs) {
        Long t = uuid == null ? null : linked.get(uuid);
        // The bound is inclusive: an entry exactly maxAgeMs old still counts, and the same holds
        // for allowedWithin.
        return t != null && (now - t) <= maxAgeMs;
    }

    // --- allowed --------------------------------------------------------------------------

    public void markAllowed(String uuid, long now) {
        if (uuid != null) allowed.put(uuid, now);
    }

    /** Forget the allowed entry for {@code uuid}. */
    public void clearAllowed(String uuid) {
        if (uuid != null) allowed.remove(uuid);
    }

    public boolean allowedWithin(String uuid, long now, long maxAgeMs) {
        Long t = uuid == null ? null : allowed.get(uuid);
        return t != null && (now - t) <= maxAgeMs;
    }

    /** Drop both caches entirely. */
    public void clearAll() {
        linked.clear();
        allowed.clear();
    }

    // --- persistence ----------------------------------------------------------------------

    /** Copy of the linked map (uuid → verifiedAt). */
    public Map<String, Long> snapshotLinked() {
        // A plain HashMap copy, so the caller can serialize it while other threads keep writing
        // the live map.
        return new HashMap<String, Long>(linked);
    }

    /** Replace the linked map; entries with a null key or value are skipped. */
    public void loadLinked(Map<String, Long> m) {
        // Cleared first, so a null map leaves the cache empty instead of keeping old entries.
        linked.clear();
        if (m == null) return;
        for (Map.Entry<String, Long> e : m.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) linked.put(e.getKey(), e.getValue());
        }
    }

    // --- housekeeping ---------------------------------------------------------------------

    /** Prune expired entries and cap {@code linked} size (trim oldest first). */
    public void prune(long now, long maxAgeMs, int maxSize) {
        // ConcurrentHashMap iterators tolerate removal during the loop.
        for (Map.Entry<String, Long> e : linked.entrySet()) {
            // The two-argument remove deletes only if the timestamp is unchanged, so an entry
            // refreshed concurrently survives.
            if (now - e.getValue() > maxAgeMs) linked.remove(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Long> e : allowed.entrySet()) {
            // Allowed entries use a fixed 10-minute (600000 ms) window, independent of maxAgeMs.
            if (now - e.getValue() > 10L * 60_000L) allowed.remove(e.getKey(), e.getValue());
        }
        // The size trim runs after expiry pruning, so it cuts only entries that are still fresh.
        // Example: 105 left with maxSize 100 removes the 5 with the oldest verifiedAt.
        if (linked.size() > maxSize) {
            // Sorted on a copy, in ascending verifiedAt order, so the oldest come first.
            List<Map.Entry<String, Long>> es = new ArrayList<Map.Entry<String, Long>>(linked.entrySet());
            Collections.sort(es, new Comparator<Map.Entry<String, Long>>() {
                public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    return Long.compare(a.getValue(), b.getValue());
                }
            });
            for (int i = 0; i < es.size() - maxSize; i++) linked.remove(es.get(i).getKey());
        }
    }

    public int linkedSize() { return linked.size(); }
}
