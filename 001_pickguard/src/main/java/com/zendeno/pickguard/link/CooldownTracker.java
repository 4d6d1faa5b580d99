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
 * cover activeUntil only.
 */
public final class CooldownTracker {
    private final ConcurrentHashMap<String, Long> activeUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> recentCooldowns = new ConcurrentHashMap<>();

    public void setActive(String name, boolean active, long untilEpochMs) {
        if (name == null) {
            return;
        }
        if (active) {
            activeUntil.put(name, untilEpochMs);
        } else {
            activeUntil.remove(name);
        }
    }

    public boolean isWithinWindow(String name, long now, long windowMs) {
        Long until = name == null ? null : activeUntil.get(name);
        // True once the stored time is reached and for windowMs after it. Example: until 1000,
        // window 500 gives true for any now up to 1500.
        return until != null && now - until.longValue() <= windowMs;
    }

    public void recordCooldown(String name, long now) {
        if (name != null) {
            recentCooldowns.put(name, Long.valueOf(now));
        }
    }

    public void clearCooldown(String name) {
        if (name != null) {
            recentCooldowns.remove(name);
        }
    }

    public boolean isCoolingDown(String name, long now, long windowMs) {
        Long until = name == null ? null : recentCooldowns.get(name);
        return until != null && now - until.longValue() <= windowMs;
    }

    public void clearAll() {
        activeUntil.clear();
        recentCooldowns.clear();
    }

    public Map<String, Long> snapshot() {
        return new HashMap<String, Long>(activeUntil);
    }

    /**
     * Replaces all active entries. A null snapshot leaves the map empty, and entries with a null
     * key or value are skipped.
     */
    public void restore(Map<String, Long> snapshot) {
        activeUntil.clear();
        if (snapshot == null) {
            return;
        }
        for (Map.Entry<String, Long> entry : snapshot.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                activeUntil.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void prune(long now, long windowMs, int maxEntries) {
        for (Map.Entry<String, Long> entry : activeUntil.entrySet()) {
            if (now - entry.getValue().longValue() > windowMs) {
                // The two-argument remove deletes only if the value is unchanged, so a concurrent
                // update made during the scan is kept.
                activeUntil.remove(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Long> entry : recentCooldowns.entrySet()) {
            // Recent cooldowns expire after a fixed 10 minutes, whatever windowMs is.
            if (now - entry.getValue().longValue() > 600000L) {
                recentCooldowns.remove(entry.getKey(), entry.getValue());
            }
        }
        if (activeUntil.size() <= maxEntries) {
            return;
        }
        // Above the cap, the entries with the oldest timestamps go first. Example: 105 entries
        // with a cap of 100 drops the 5 oldest.
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(activeUntil.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> left, Map.Entry<String, Long> right) {
                return Long.compare(left.getValue().longValue(), right.getValue().longValue());
            }
        });
        for (int i = 0; i < entries.size() - maxEntries; i++) {
            activeUntil.remove(entries.get(i).getKey());
        }
    }
}
