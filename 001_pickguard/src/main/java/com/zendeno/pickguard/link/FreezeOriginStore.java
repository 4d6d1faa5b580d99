package com.zendeno.pickguard.link;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persistent per-player freeze-origin store, kept in freeze-origins.json.
 *
 * <p>Entries expire after 30 days so the file never grows unbounded. After 5000 saved entries,
 * the oldest are removed.
 *
 * <p>The whole map is rewritten on every save. An empty store deletes the file, and a failed
 * write keeps the store dirty so the next save can retry.
 */
public final class FreezeOriginStore {

    /**
     * 30 days = 2,592,000,000 ms.
     */
    private static final long RETENTION_MS = 30L * 24 * 60 * 60 * 1000;

    private static final int MAX_FROZEN_SPOTS = 5000;

    private static final Type MAP_TYPE =
            new TypeToken<Map<String, OriginEntry>>() {}.getType();

    /** One persisted origin. Public so Gson can read it. */
    public static final class OriginEntry {
        public FreezeModels.SavedLocation at;
        public long savedAt;
    }

    private final Gson gson = new Gson();
    private final File file;
    private final Logger logger;
    private final Map<String, OriginEntry> entries = new HashMap<>();
    /** Serializes the flush so one write cannot overtake another. */
    private final Object lock = new Object();
    /** Changes made since the last successful save. Guarded by `this`. */
    private boolean dirty;

    public FreezeOriginStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** Read the file from disk. Loads nothing if the file is missing or unreadable. */
    public synchronized void load(long now) {
        entries.clear();
        dirty = false;
        if (file == null || !file.exists()) {
            return;
        }
        try {
            // Keys are passed through TextUtils.formatUuid, and entries whose key formats to null
            // or whose location is missing or invalid are dropped.
            Map<String, OriginEntry> all = gson.fromJson(FileIO.readDecoded(file).text, MAP_TYPE);
            if (all != null) {
                for (Map.Entry<String, OriginEntry> item : all.entrySet()) {
                    String uuid = TextUtils.formatUuid(item.getKey());
                    OriginEntry entry = item.getValue();
                    if (uuid != null && entry != null && entry.at != null && entry.at.isValid()) {
                        entries.put(uuid, entry);
                    }
                }
            }
            // Expired entries are pruned at load time, so an old file shrinks on its next save.
            prune(now);
        } catch (Exception ex) {
            if (logger != null) {
                logger.log(Level.WARNING,
                        "freeze-origins.json 을 읽지 못했어요 — 새로 만들게요 ("
                                + ex.getClass().getSimpleName() + ")");
            }
            entries.clear();
            // Marked dirty so the next save overwrites the unreadable file with the current, empty
            // state.
            dirty = true;
        }
    }

    /** The saved origin for {@code uuid}, or null if there is none. */
    public synchronized FreezeModels.SavedLocation getOrigin(String uuid) {
        OriginEntry entry = uuid == null ? null : entries.get(uuid);
        return entry == null ? null : entry.at;
    }

    /** True if {@code uuid} already has a saved origin. */
    public synchronized boolean contains(String uuid) {
        return uuid != null && entries.containsKey(uuid);
    }

    /**
     * Remember the first origin per player. Existing entries are left unchanged — the first
     * saved position wins.
     *
     * @return true if this was the first write for {@code uuid}; false otherwise (already saved or bad input).
     */
    public synchronized boolean remember(String uuid, FreezeModels.SavedLocation location, long now) {
        if (uuid == null || location == null || !location.isValid() || entries.containsKey(uuid)) {
            return false;
        }
        OriginEntry entry = new OriginEntry();
        entry.at = location.copy();
        entry.savedAt = now;
        entries.put(uuid, entry);
        dirty = true;
        // Only prunes past the cap, so normal inserts skip the scan.
        if (entries.size() > MAX_FROZEN_SPOTS) {
            prune(now);
        }
        return true;
    }

    /** Forget a saved origin. */
    public synchronized boolean forget(String uuid) {
        if (uuid != null && entries.remove(uuid) != null) {
            dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Drop entries older than {@value #RETENTION_MS} millis, then trim by oldest saved time.
     */
    synchronized void prune(long now) {
        // Iterates a copy so entries can be removed during the loop.
        for (Map.Entry<String, OriginEntry> slot : new ArrayList<>(entries.entrySet())) {
            if (now - slot.getValue().savedAt > RETENTION_MS) {
                entries.remove(slot.getKey());
                dirty = true;
            }
        }
        if (entries.size() > MAX_FROZEN_SPOTS) {
            List<Map.Entry<String, OriginEntry>> oldest = new ArrayList<>(entries.entrySet());
            Collections.sort(oldest, new Comparator<Map.Entry<String, OriginEntry>>() {
                @Override
                public int compare(Map.Entry<String, OriginEntry> a, Map.Entry<String, OriginEntry> b) {
                    return Long.compare(a.getValue().savedAt, b.getValue().savedAt);
                }
            });
            // Sorted oldest first; with 5003 entries the 3 oldest are removed, leaving 5000.
            for (int i = 0; i < oldest.size() - MAX_FROZEN_SPOTS; i++) {
                entries.remove(oldest.get(i).getKey());
            }
            dirty = true;
        }
    }

    /** Write the file now. Safe to call every flush; it writes only after a real change. */
    public void save() {
        synchronized (lock) {
            writeIfDirty();
        }
    }

    // Caller must hold `lock`.
    private void writeIfDirty() {
        String json;
        boolean removeFile;
        // Snapshot under the instance monitor, then do disk I/O outside it so readers are not
        // blocked by the write. Lock order is always lock, then this.
        synchronized (this) {
            if (!dirty || file == null) {
                return;
            }
            // Cleared before writing: a change made during the write sets dirty again and is saved
            // next time.
            dirty = false;
            removeFile = entries.isEmpty();
            json = removeFile ? null : gson.toJson(new HashMap<>(entries), MAP_TYPE);
        }
        try {
            if (removeFile) {
                if (file.exists() && !file.delete()) {
                    synchronized (this) {
                        // Restored so the next save retries the delete.
                        dirty = true;
                    }
                    if (logger != null) logger.warning("freeze-origins.json 을 지우지 못했어요");
                }
            } else {
                FileIO.writeAtomic(file, json, FileIO.UTF8);
            }
        } catch (Exception ex) {
            synchronized (this) {
                // Restored so the next save retries the whole map.
                dirty = true;
            }
            if (logger != null) {
                logger.log(Level.WARNING,
                        "freeze-origins.json 을 저장하지 못했어요 (" + ex.getClass().getSimpleName() + ": "
                                + ex.getMessage() + ")");
            }
        }
    }
}
