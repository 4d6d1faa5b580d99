package com.zendeno.pickguard.punish;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 계정별 최근 접속 IP 키 기록(seen.json).
 * 계정당 최근 3개만 보존하고, 30일 안의 관측만 쓴다.
 */
public final class IpHistory {

    /**
     * 30 days = 2,592,000,000 ms.
     */
    static final long THIRTY_DAYS = 30L * 24 * 3600 * 1000;
    /** 공유 키 집계 창. */
    static final long SEVEN_DAYS = 7L * 24 * 3600 * 1000;
    static final int KEPT = 3;

    /** 보관 계정 수 상한 — 넘으면 가장 오래된 항목부터 뺀다. */
    public static final int MAX_ENTRIES = 20000;

    public static final class IpSighting {
        public String pk;
        public long at;
    }

    public static final class PlayerIps {
        /** 마지막 접속 때의 이름. */
        public String name;
        public List<IpSighting> ips = new ArrayList<IpSighting>();
    }

    // uuid(소문자) -> 접속 기록. 삽입 순서가 곧 오래된 순이다.
    private final Map<String, PlayerIps> histories = new LinkedHashMap<String, PlayerIps>();
    private boolean dirty;

    /** 접속 1건 기록 — 키마다 최신으로 앞에 두고 최근 KEPT 개만 남긴다. */
    public synchronized void record(String uuid, String name, Collection<String> pks, long now) {
        // Nothing is stored for a visit without keys, so the account's order and name stay
        // unchanged.
        if (uuid == null || pks == null || pks.isEmpty()) return;
        String k = uuid.toLowerCase(Locale.ROOT);
        // remove 후 put 으로 재접속 계정을 맨 뒤(최신)로 옮긴다.
        PlayerIps cur = histories.remove(k);
        if (cur == null) cur = new PlayerIps();
        cur.name = name;    // 방문마다 최신 이름으로 덮어쓴다
        for (String pk : pks) {
            if (pk == null) continue;
            // A repeated key is removed before it is re-added, so each key appears once with its
            // newest time.
            for (Iterator<IpSighting> it = cur.ips.iterator(); it.hasNext();) {
                if (pk.equals(it.next().pk)) it.remove();
            }
            IpSighting s = new IpSighting();
            s.pk = pk;
            s.at = now;
            // Each key goes to the front in turn, so the last key in pks ends up first. E.g.
            // visits with A, then B, then A give [A, B].
            cur.ips.add(0, s);  // 최신순
        }
        while (cur.ips.size() > KEPT) cur.ips.remove(cur.ips.size() - 1);
        histories.put(k, cur);
        // 가장 오래된 계정부터 뺀다
        while (histories.size() > MAX_ENTRIES) {
            // The first key in insertion order is the account whose last visit is oldest, because
            // record re-inserts on every visit.
            histories.remove(histories.keySet().iterator().next());
        }
        dirty = true;
    }

    /** 30일 내 관측 키 목록(최근순). */
    public synchronized List<String> recentIps(String uuid, long now) {
        PlayerIps cur = uuid == null ? null : histories.get(uuid.toLowerCase(Locale.ROOT));
        if (cur == null) return Collections.emptyList();
        List<String> out = new ArrayList<String>();
        for (IpSighting s : cur.ips) {
            // The window is strictly under 30 days. A sighting exactly 30 days old is excluded
            // here and removed by prune.
            if (now - s.at < THIRTY_DAYS) out.add(s.pk);
        }
        return out;
    }

    /**
     * 주어진 키를 30일 내 쓴 다른 계정을 최대 max 명 찾는다.
     *
     * @param excludeUuid 결과에서 뺄 기준 계정
     */
    public synchronized List<PunishModel.SeenPlayer> findSharedAccounts(Collection<String> pks, String excludeUuid,
                                                            int max, long now) {
        List<PunishModel.SeenPlayer> out = new ArrayList<PunishModel.SeenPlayer>();
        if (pks == null || pks.isEmpty()) return out;
        String exclude = excludeUuid == null ? null : excludeUuid.toLowerCase(Locale.ROOT);
        // Iteration starts from the least recently seen account, so once max is reached the most
        // recent accounts are the ones left out. A max of 0 or less gives an empty list.
        for (Map.Entry<String, PlayerIps> e : histories.entrySet()) {
            if (out.size() >= max) break;
            if (e.getKey().equals(exclude)) continue;   // 기준 계정은 묶음 밖
            for (IpSighting s : e.getValue().ips) {
                if (now - s.at < THIRTY_DAYS && pks.contains(s.pk)) {
                    PunishModel.SeenPlayer sp = new PunishModel.SeenPlayer();
                    sp.uuid = e.getKey();
                    sp.name = e.getValue().name;
                    out.add(sp);
                    break;  // 키가 몇 개 맞든 계정은 1번만 담는다
                }
            }
        }
        return out;
    }

    /**
     * 최근 7일 내 관측이 있는 계정 수와, 그 계정의 30% 이상이 공유한 키(많은 순 최대 5개).
     * 계정이 5 미만이면 키는 채우지 않는다.
     */
    public synchronized PunishModel.TunnelInfo tunnelInfo(long now) {
        Set<String> accounts7d = new HashSet<String>();
        Map<String, Integer> cnt = new HashMap<String, Integer>();
        for (Map.Entry<String, PlayerIps> e : histories.entrySet()) {
            // Counting is per account, not per sighting, so the 30% ratio compares accounts with
            // accounts.
            Set<String> exits = new HashSet<String>();   // 중복 제거 후 계정 1표
            for (IpSighting s : e.getValue().ips) {
                if (now - s.at < SEVEN_DAYS) exits.add(s.pk);
            }
            if (exits.isEmpty()) continue;
            accounts7d.add(e.getKey());
            for (String exit : exits) {
                Integer c = cnt.get(exit);
                cnt.put(exit, c == null ? 1 : c + 1);
            }
        }
        PunishModel.TunnelInfo ti = new PunishModel.TunnelInfo();
        ti.accounts7d = accounts7d.size();
        if (ti.accounts7d < 5) return ti;   // 표본 부족
        List<String> pks = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : cnt.entrySet()) {
            // E.g. with 10 active accounts, a key shared by 3 qualifies (0.3) and one shared by 2
            // does not.
            if ((double) e.getValue() / ti.accounts7d >= 0.3) pks.add(e.getKey());
        }
        Collections.sort(pks, new Comparator<String>() {  // 계정 수 내림차순, 동률은 키순
            private int compareByCount(String a, String b) {
                int byCount = cnt.get(b).compareTo(cnt.get(a));
                return byCount != 0 ? byCount : a.compareTo(b);
            }
            @Override public int compare(String a, String b) { return compareByCount(a, b); }
        });
        // Copied so the returned list is not a view of the sorted list.
        ti.pks = new ArrayList<String>(pks.subList(0, Math.min(5, pks.size())));
        return ti;
    }

    /** 노후/빈 항목 가지치기(30일 초과) — dirty 세팅. */
    public synchronized void prune(long now) {
        Iterator<Map.Entry<String, PlayerIps>> it = histories.entrySet().iterator();
        while (it.hasNext()) {
            PlayerIps cur = it.next().getValue();
            for (Iterator<IpSighting> s = cur.ips.iterator(); s.hasNext();) {
                // Same boundary as recentIps: a sighting 30 days old or older goes. Accounts left
                // with no sightings are removed.
                if (now - s.next().at >= THIRTY_DAYS) { s.remove(); dirty = true; }
            }
            if (cur.ips.isEmpty()) { it.remove(); dirty = true; }
        }
    }

    /** 기록을 모두 비운다. */
    public synchronized void clear() {
        histories.clear();
        dirty = true;   // 다음 save 가 빈 상태를 쓴다
    }

    /**
     * seen.json 을 읽어 채운다. 깨진 파일이면 비운 채 시작한다.
     */
    public synchronized void load(File dir) {
        File seen = new File(dir, "seen.json");
        if (!seen.isFile()) return;
        Map<String, PlayerIps> loaded;
        try {
            loaded = new Gson().fromJson(ConfigReader.readFile(seen).text, PLAYER_MAP_TYPE);
        } catch (IOException ex) {
            // A read failure keeps whatever is already in memory.
            dirty = false;
            return;
        } catch (RuntimeException ex) {
            // JSON 이 깨짐 — 비운 채 시작
            histories.clear();
            dirty = false;
            return;
        }
        histories.clear();
        if (loaded != null) {
            for (Map.Entry<String, PlayerIps> e : loaded.entrySet()) {
                if (e.getKey() == null || e.getValue() == null || e.getValue().ips == null) continue;
                // Keys are lowercased to match record and recentIps. If two keys differ only by
                // case, the later one wins.
                histories.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        // Freshly loaded state matches the file, so nothing is written until the next change.
        dirty = false;
    }

    /** 변경이 있을 때만 seen.json 에 저장한다. 파일 쓰기는 락 밖에서 한다. */
    public void save(File dir) throws IOException {
        final String json;
        synchronized (this) {
            if (!dirty) return;
            // The JSON is built under the lock and written outside it. dirty is cleared before the
            // write, so a record made in the meantime marks it dirty again.
            json = new Gson().toJson(new LinkedHashMap<String, PlayerIps>(histories), PLAYER_MAP_TYPE);
            dirty = false;
        }
        ConfigReader.writeFile(new File(dir, "seen.json"), json, ConfigReader.UTF8);
    }

    private static final Type PLAYER_MAP_TYPE =
            new TypeToken<LinkedHashMap<String, PlayerIps>>() {}.getType();
}
