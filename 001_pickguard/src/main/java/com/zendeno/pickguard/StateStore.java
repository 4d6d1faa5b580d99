package com.zendeno.pickguard;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 런타임 상태(설정 캐시 / 길드명 / 연동 확인 목록)를 JSON 파일로 영속.
 * 파일이 없거나 깨져 있거나 {@code null} 로 읽혀도 빈 상태로 시작한다.
 */
public final class StateStore {

    private final File file;
    private final Logger log;

    /** 오프라인에서도 유지해야 하는 상태 묶음 */
    public static final class Data {
        public Models.Settings settings;
        public String guildName;
        public Map<String, Long> linked; // → 연동 확인 시각(ms)
    }

    private final Gson gson = new Gson();

    public StateStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** 읽기 — 파일이 없거나 깨져도 빈 상태로 시작 */
    public Data load() {
        // A missing file gives a Data whose fields are all null, including linked; callers must
        // handle null.
        if (!file.exists()) {
            return new Data();
        }
        try {
            ConfigText.Loaded t = ConfigText.read(file);
            // Gson returns null for empty text, hence the null check below.
            Data d = gson.fromJson(t.text, Data.class);
            return d == null ? new Data() : d;
        } catch (Exception e) {
            log.log(Level.WARNING,
                    "cache.json 을 읽지 못했어요 — 새로 만들게요 (" + e.getClass().getSimpleName() + ")");
            return new Data();
        }
    }

    /**
     * 쓰기. 실패는 예외 종류와 메시지를 붙여 경고 로그로만 남긴다.
     */
    public synchronized void save(Models.Settings settings, String guildName,
            Map<String, Long> linked) {
        Data d = new Data();
        d.settings = settings;
        d.guildName = guildName;
        // A null map is saved as an empty object, so the next load reads a non-null linked map.
        d.linked = linked == null ? new HashMap<String, Long>() : linked;
        try {
            // Always UTF8, unlike config.yml, which keeps the encoding it was read in.
            ConfigText.write(file, gson.toJson(d), ConfigText.UTF8);
        } catch (Exception e) {
            log.log(Level.WARNING,
                    "cache.json 을 저장하지 못했어요"
                            + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        }
    }

    /** 상태 파일 삭제 */
    public void delete() {
        if (file.exists() && !file.delete()) {
            log.warning("cache.json 을 지우지 못했어요");
        }
    }
}
