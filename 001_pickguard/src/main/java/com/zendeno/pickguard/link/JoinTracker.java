/*
 * Records, per name, when two separate events last happened: a link time and an allow time. It
 * answers whether each happened within a window ending at a given now. Both maps are
 * ConcurrentHashMap, so callers on different threads can read and write without locks. Every
 * mutator ignores a null name, and every query treats a null name as outside the window. prune
 * drops expired entries from both maps and then caps linkedAt by evicting its oldest times.
 */
package com.zendeno.pickguard.link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps two per-name timestamp maps that may be touched from several threads. snapshot and restore
 * cover linkedAt only.
 */
public final class JoinTracker {
    private final ConcurrentHashMap<String, Long> linkedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> allowedAt = new ConcurrentHashMap<>();

    public void setLinked(String name, boolean linked, long atEpochMs) {
        if (name == null) {
            return;
        }
        // Unlinking deletes the entry instead of storing a time, so isLinkedWithin turns false at
        // once, whatever window is asked for.
        if (linked) {
            linkedAt.put(name, atEpochMs);
        } else {
            linkedAt.remove(name);
        }
    }

    public boolean isLinkedWithin(String name, long now, long windowMs) {
        Long at = name == null ? null : linkedAt.get(name);
        // True once the stored time is reached and for windowMs after it. Example: stored 1000,
        // window 500 gives true for any now up to 1500.
        return at != null && now - at.longValue() <= windowMs;
    }

    /**
     * A later call overwrites the earlier time, so the allow window always restarts from the most
     * recent call.
     */
    public void recordAllowed(String name, long now) {
        if (name != null) {
            allowedAt.put(name, Long.valueOf(now));
        }
    }

    public void clearAllowed(String name) {
        if (name != null) {
            allowedAt.remove(name);
        }
    }

    /**
     * Same test as isLinkedWithin, applied to allowedAt; clearAllowed makes it false immediately.
     */
    public boolean isAllowedWithin(String name, long now, long windowMs) {
        Long at = name == null ? null : allowedAt.get(name);
        return at != null && now - at.longValue() <= windowMs;
    }

    public void clearAll() {
        linkedAt.clear();
        allowedAt.clear();
    }

    /**
     * The returned HashMap is a separate copy, so the caller may change it without touching the
     * tracker.
     */
    public Map<String, Long> snapshot() {
        return new HashMap<String, Long>(linkedAt);
    }

    public void restore(Map<String, Long> snapshot) {
        // Clearing first means names absent from the snapshot are dropped, and a null snapshot
        // leaves linkedAt empty.
        linkedAt.clear();
        if (snapshot == null) {
            return;
        }
        for (Map.Entry<String, Long> entry : snapshot.entrySet()) {
            // Null keys and values are skipped because ConcurrentHashMap rejects nulls and would
            // throw.
            if (entry.getKey() != null && entry.getValue() != null) {
                linkedAt.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void prune(long now, long windowMs, int maxEntries) {
        for (Map.Entry<String, Long> entry : linkedAt.entrySet()) {
            if (now - entry.getValue().longValue() > windowMs) {
                // The two-argument remove only deletes if the time is unchanged, so a concurrent
                // setLinked that refreshed the entry keeps it.
                linkedAt.remove(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Long> entry : allowedAt.entrySet()) {
            // Allow records expire after a fixed 10 minutes, whatever windowMs is.
            if (now - entry.getValue().longValue() > 600000L) {
                allowedAt.remove(entry.getKey(), entry.getValue());
            }
        }
        // Capacity is enforced only on linkedAt; allowedAt is bounded by its 10-minute expiry
        // alone.
        if (linkedAt.size() <= maxEntries) {
            return;
        }
        // Entries are copied into a list and sorted by ascending time, so the oldest link times
        // come first.
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(linkedAt.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> left, Map.Entry<String, Long> right) {
                return Long.compare(left.getValue().longValue(), right.getValue().longValue());
            }
        });
        // Removes the size minus maxEntries oldest entries. Example: 103 entries with maxEntries
        // 100 removes the three oldest.
        for (int i = 0; i < entries.size() - maxEntries; i++) {
            linkedAt.remove(entries.get(i).getKey());
        }
    }
}
