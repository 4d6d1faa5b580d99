package com.zendeno.pickguard.punish;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * 밴 캐시의 디스크 직렬화(cache.json). 길드 해시가 다르면 폐기하고,
 * 깨진 파일은 {@code cache.json.broken} 으로 격리한다.
 */
public final class BanCacheFile {

    /** 캐시 파일 전체. 길드 해시가 다르면 통째 폐기한다. */
    public static final class CacheData {
        public int format = 1;
        public String guildHash;                 // 길드 id 해시
        public int keyVer;                       // 키 버전
        public long rev;                         // 정비 rev
        public long savedAt;                     // 저장 시각
        public String tz;                        // 시간대
        public List<String> tunnel = new ArrayList<String>(); // 터널 목록
        public List<PunishModel.BanRecord> bans = new ArrayList<PunishModel.BanRecord>();
    }

    /** 캐시 파일(cache.json). */
    private final File cacheFile;
    /** 경고를 흘릴 로거(null 가능). */
    private final Logger logger;
    private final Gson gson = new Gson();

    public BanCacheFile(File dataFolder, Logger logger) {
        this.cacheFile = new File(dataFolder, "cache.json");
        this.logger = logger;
    }

    /** 디스크 로드 결과. */
    public static final class LoadedCache {
        /** 저장 시점 rev. */
        public final long rev;
        public final int keyVer;
        public final List<PunishModel.BanRecord> bans;
        public final String tz;
        public final List<String> tunnel;

        LoadedCache(long rev, int keyVer, List<PunishModel.BanRecord> bans, String tz, List<String> tunnel) {
            this.rev = rev;
            this.keyVer = keyVer;
            this.bans = bans;
            this.tz = tz;
            this.tunnel = tunnel;
        }
    }

    /**
     * 디스크 캐시 로드. 파일이 없거나 다른 길드의 캐시면 null. 읽기 실패는 파일을 그대로 두고 null,
     * 깨진 파일은 격리하고 null 을 돌려준다.
     */
    public LoadedCache load(String token) {
        // A blank token or a missing file returns null without touching the disk.
        if (ChatText.isBlank(token) || !cacheFile.isFile()) return null;
        CacheData d;
        try {
            // Gson parse failures surface as RuntimeException and take the quarantine branch. An
            // IOException leaves the file in place for the next attempt.
            d = gson.fromJson(ConfigReader.readFile(cacheFile).text, CacheData.class);
        } catch (IOException e) { warn("cache.json 을 읽지 못했어요 (" + e.getClass().getSimpleName() + ")"); return null;
        } catch (RuntimeException e) {   // JSON 이 깨짐 → 격리
            warn("cache.json 이 깨져 있어서 버려요 — 픽가드에서 차단 목록을 다시 받아요.");
            quarantine(); return null;
        }
        // Gson returns null for empty input. A file without a bans array is handled the same way
        // as broken JSON.
        if (d == null || d.bans == null) { quarantine(); return null; }   // 구조 불일치
        // A cache from another guild is deleted rather than quarantined, because it parsed fine
        // and only belongs elsewhere.
        if (!hashToken(token).equals(d.guildHash)) {   // 다른 길드의 캐시
            delete();
            return null;
        }
        List<PunishModel.BanRecord> bans = new ArrayList<PunishModel.BanRecord>();
        // Null array elements are skipped. A negative rev is read as 0, and a missing keyVer as 0.
        for (PunishModel.BanRecord b : d.bans) if (b != null) bans.add(b);
        List<String> tunnel = new ArrayList<String>();
        if (d.tunnel != null) for (String v : d.tunnel) if (v != null) tunnel.add(v);
        return new LoadedCache(Math.max(0L, d.rev), d.keyVer, bans, d.tz, tunnel);
    }

    /**
     * 캐시를 디스크에 통째로 저장한다.
     */
    public void save(String token, int keyVer, long rev, List<PunishModel.BanRecord> records,
                     String tz, Collection<String> tunnel, long epochMs) throws IOException {
        if (ChatText.isBlank(token)) return;
        CacheData d = new CacheData();
        // Only the hash is written, so the token itself never lands in cache.json.
        d.guildHash = hashToken(token);
        d.keyVer = keyVer;
        d.rev = rev;
        d.savedAt = epochMs;
        d.tz = tz;
        if (tunnel != null) d.tunnel = new ArrayList<String>(tunnel);
        // records must not be null. A null tunnel leaves the empty default list.
        d.bans = new ArrayList<PunishModel.BanRecord>(records);
        ConfigReader.writeFile(cacheFile, gson.toJson(d), ConfigReader.UTF8);
    }

    public void delete() {
        if (cacheFile.isFile() && !cacheFile.delete()) warn("cache.json 을 지우지 못했어요");
    }

    /** 캐시 귀속용 길드 해시(SHA-256 앞 16 hex). */
    public static String hashToken(String token) {
        try {
            // The token is trimmed first, so "123" and " 123 " give the same hash. A null token ends up
            // as IllegalStateException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.trim().getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(16);
            // 8 digest bytes, two lowercase hex digits each, give 16 characters.
            for (int i = 0; i < 8; i++) {
                int b = digest[i] & 0xFF;
                sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);   // JVM 필수 알고리즘 — 절대 안 남
        }
    }

    // ===== 내부 =====

    /** 깨진 캐시를 .broken 으로 옮기고, 옮기지 못하면 지운다. */
    private void quarantine() {
        File broken = new File(cacheFile.getParentFile(), "cache.json.broken");
        // A leftover .broken file is removed first so the rename has a free target. If the rename
        // still fails, the cache is deleted so the next load does not hit it again.
        if (broken.exists()) broken.delete();
        if (!cacheFile.renameTo(broken)) cacheFile.delete();
    }

    private void warn(String msg) {
        if (logger != null) logger.warning(msg);
    }
}
