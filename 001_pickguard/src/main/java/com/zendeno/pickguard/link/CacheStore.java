/*
 * Keeps the link cache in one JSON file. load reads it into a CacheData with Gson, save replaces
 * it with a fresh snapshot of settings, guild name and linked map, and delete removes it. Each
 * failure is logged as a warning instead of thrown, and load never returns null.
 */
package com.zendeno.pickguard.link;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 디스크 캐시(cache.json)의 읽기/쓰기. */
public final class CacheStore {

    private final File file;
    private final Logger logger;
    private final Gson gson = new Gson();

    public CacheStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Returns an empty CacheData in three cases: when the file is missing, when Gson yields null
     * (as it does for empty text), or when reading or parsing throws.
     */
    public CacheData load() {
        if (!file.exists()) {
            return new CacheData();
        }
        try {
            FileIO.DecodedText r = FileIO.readDecoded(file);
            CacheData data = gson.fromJson(r.text, CacheData.class);
            return data != null ? data : new CacheData();
        } catch (Exception e) {
            logger.log(Level.WARNING, "cache.json 을 읽지 못했어요 — 새로 만들게요 (" + e.getClass().getSimpleName() + ")");
            return new CacheData();
        }
    }

    public synchronized void save(LinkModels.Settings settings, String guildName, Map<String, Long> linked) {
        CacheData data = new CacheData();
        data.settings = settings;
        data.guildName = guildName;
        // A null map is stored as an empty one, so the linked field is always written.
        data.linked = linked != null ? linked : new HashMap<String, Long>();
        try {
            String json = gson.toJson(data);
            FileIO.writeAtomic(file, json, FileIO.UTF8);
        } catch (Exception e) {
            logger.log(Level.WARNING, "cache.json 을 저장하지 못했어요 (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        }
    }

    public void delete() {
        if (file.exists() && !file.delete()) {
            logger.warning("cache.json 을 지우지 못했어요");
        }
    }

    /** cache.json 의 내용. */
    public static final class CacheData {
        public LinkModels.Settings settings;
        public String guildName;
        public Map<String, Long> linked;
    }
}
