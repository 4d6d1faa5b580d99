package com.zendeno.pickguard.punish;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 접속 시점 동기 판정용 정비 캐시. 스냅샷 맵은 불변이라
 * {@link #lookup} 은 스냅샷을 락 없이 한 번 스캔해 끝난다.
 * 갱신은 {@link #update} 또는 스냅샷 통째 교체로만 한다.
 * <p>판정 대상은 kind 가 "ban"/"tempban" 인 레코드뿐이다.
 */
public final class BanCache {

    /** 접속 판정 방식. */
    public enum ConnectMode {
        ONLINE,
        PROXY,
        /** UUID 가 있는 레코드도 이름으로 적중시킨다. */
        OFFLINE
    }

    /**
     * 한 레코드를 어떤 식별자(UUID·NAME·IP)로 적중했는지.
     */
    public static final class BanMatch {
        public final PunishModel.BanRecord ban;
        public final PunishMessages.TargetType type;

        BanMatch(PunishModel.BanRecord ban, PunishMessages.TargetType type) {
            this.ban = ban;
            this.type = type;
        }
    }

    /**
     * 접속 판정 한 번의 결과.
     */
    public static final class LookupResult {
        /** 차단 매치(UUID, NAME, IP 순 우선, 같은 갈래에서는 영구 우선·임시는 만료가 늦은 쪽). 없으면 null. */
        public final BanMatch match;
        /** {@link #match} 가 null 일 때, 이름은 일치했지만 UUID 가 있어 적중시키지 않은 첫 레코드. */
        public final PunishModel.BanRecord nameOnly;

        LookupResult(BanMatch match, PunishModel.BanRecord nameOnly) {
            this.match = match;
            this.nameOnly = nameOnly;
        }

        public boolean isMatched() {
            return match != null;
        }
    }

    /**
     * Readers do one volatile read of this field and scan that snapshot. Writers are synchronized,
     * build a new map and swap it in, so a lookup never sees a half-applied update.
     */
    private volatile Snapshot snapshot = new Snapshot(Collections.emptyMap(), 0L);
    private volatile Set<String> whitelist = Collections.emptySet();

    /** 예외 키 목록 통째 교체. 소문자로 저장한다. */
    public void setWhitelist(Collection<String> ips) {
        Set<String> s = new HashSet<String>();
        if (ips != null) {
            for (String ip : ips) {
                // Stored lowercase to match the lowercased pk.k values that normalize writes. Null
                // entries are dropped, and a null collection gives an empty set.
                if (ip != null) s.add(ip.toLowerCase(Locale.ROOT));
            }
        }
        this.whitelist = Collections.unmodifiableSet(s);
    }

    public Set<String> getWhitelist() {
        return whitelist;
    }

    /** 정비 기준 rev. */
    public long getRevision() {
        return snapshot.rev;
    }

    public int size() {
        return snapshot.entries.size();
    }

    /** 보유 레코드 전부(만료 포함). */
    public Collection<PunishModel.BanRecord> values() {
        // This is an unmodifiable view of the snapshot current at call time. Later updates swap
        // the snapshot and do not show up in the returned collection.
        return snapshot.entries.values();
    }

    public PunishModel.BanRecord getPunishment(long id) {
        return snapshot.entries.get(id);
    }

    /** 레코드를 통째 대체한다. */
    public synchronized void replaceAll(List<PunishModel.BanRecord> all, long rev) {
        // local 이 있는 기존 레코드는 보존한다.
        Map<Long, PunishModel.BanRecord> map = new LinkedHashMap<Long, PunishModel.BanRecord>();
        // Old records with a local value survive even when absent from the new list. An incoming
        // record with the same id still replaces them.
        for (PunishModel.BanRecord cur : snapshot.entries.values()) {
            if (cur.local != null) map.put(cur.id, cur);
        }
        if (all != null) {
            for (PunishModel.BanRecord r : all) {
                // Records whose kind is not ban/tempban are dropped. normalize rewrites the given
                // record's lists in place.
                if (isBan(r)) map.put(r.id, normalize(r));
            }
        }
        // A negative rev is stored as 0.
        snapshot = new Snapshot(Collections.unmodifiableMap(map), Math.max(0L, rev));
    }

    /**
     * delta 반영. rev 는 기존 값과의 최대로 잡는다.
     */
    public synchronized void update(List<PunishModel.BanRecord> updates, List<Long> removedIds, long rev) {
        // Removals run before updates, so an id present in both lists ends up kept with the new
        // record.
        Map<Long, PunishModel.BanRecord> map = new LinkedHashMap<Long, PunishModel.BanRecord>(snapshot.entries);
        if (removedIds != null) {
            for (Long id : removedIds) {
                if (id != null) map.remove(id);
            }
        }
        if (updates != null) {
            for (PunishModel.BanRecord r : updates) {
                if (isBan(r)) map.put(r.id, normalize(r));
            }
        }
        // The revision never goes backwards: an older rev keeps the current value.
        snapshot = new Snapshot(Collections.unmodifiableMap(map), Math.max(snapshot.rev, rev));
    }

    public synchronized void clear() {
        snapshot = new Snapshot(Collections.emptyMap(), 0L);
    }

    /** 만료된 레코드를 제거하고 제거 건수를 반환한다. */
    public synchronized int purgeExpired(long now) {
        Map<Long, PunishModel.BanRecord> map = new LinkedHashMap<Long, PunishModel.BanRecord>();
        int removed = 0;
        for (PunishModel.BanRecord cur : snapshot.entries.values()) {
            if (isExpired(cur, now)) removed++;
            else map.put(cur.id, cur);
        }
        // If nothing was removed the snapshot is left as is, and no new map is published.
        if (removed > 0) snapshot = new Snapshot(Collections.unmodifiableMap(map), snapshot.rev);
        return removed;
    }

    /**
     * 접속 1회를 한 번의 스캔으로 판정한다.
     *
     * @param uuidHex  접속자 UUID 또는 null
     * @param ipKeys   접속 IP 키 목록
     * @param skipIpCheck true 면 IP 판정을 생략한다
     * @param now      현재 epoch ms(만료 기준)
     */
    public LookupResult lookup(String uuidHex, String name, Collection<String> ipKeys, boolean skipIpCheck,
                               ConnectMode mode, long now) {
        String u = ChatText.normalizeUuid(uuidHex);
        String nm = name == null ? null : name.toLowerCase(Locale.ROOT);
        BanMatch byUuid = null, byName = null, byIp = null;
        // 이름은 일치하지만 UUID 도 가진 레코드 — 차단은 일으키지 않고 후보로만 돌려준다.
        PunishModel.BanRecord pendingName = null;
        for (PunishModel.BanRecord r : snapshot.entries.values()) {
            if (isExpired(r, now)) continue;
            // A UUID hit ends this record's checks, so the same record is never also counted as a
            // name or IP hit.
            if (u != null && r.uuids.contains(u)) {
                byUuid = pickBetter(byUuid, r, TARGET_TYPE_UUID);
                continue;
            }
            if (nm != null && r.names.contains(nm)) {
                // UUID 없는 NAME 밴이거나 오프라인 모드면 이름만으로 적중시킨다.
                if (r.uuids.isEmpty() || mode == ConnectMode.OFFLINE) {
                    byName = pickBetter(byName, r, TARGET_TYPE_NAME);
                    continue;
                }
                // Only the first such record is remembered, in snapshot order. The record still
                // falls through to the IP check below.
                if (pendingName == null) pendingName = r;
            }
            if (!skipIpCheck && ipKeys != null && !ipKeys.isEmpty()) {
                // exempt 에 든 UUID 에는 이 레코드의 IP 차단이 닿지 않는다.
                if (u != null && r.exempt.contains(u)) continue;
                Set<String> wl = this.whitelist;
                for (PunishModel.PkEntry pk : r.pks) {
                    if (pk == null || pk.k == null) continue;
                    if (pk.until != null && pk.until <= now) continue;      // IP 개별 만료
                    if (wl.contains(pk.k)) continue;                        // 예외 키는 건너뛴다
                    if (ipKeys.contains(pk.k)) {
                        byIp = pickBetter(byIp, r, TARGET_TYPE_IP);
                        // One matching key is enough for this record; further keys cannot change
                        // its result.
                        break;
                    }
                }
            }
        }
        // Priority is fixed: any UUID hit wins over a name hit, and any name hit over an IP hit,
        // whatever their durations.
        BanMatch match = byUuid != null ? byUuid : byName != null ? byName : byIp;
        // The name-only candidate is reported only when nothing blocked the connection.
        return new LookupResult(match, match == null ? pendingName : null);
    }

    private static final PunishMessages.TargetType TARGET_TYPE_UUID = PunishMessages.TargetType.UUID;
    private static final PunishMessages.TargetType TARGET_TYPE_NAME = PunishMessages.TargetType.NAME;
    private static final PunishMessages.TargetType TARGET_TYPE_IP = PunishMessages.TargetType.IP;

    /** 더 강한 레코드(영구 우선, 임시끼리는 만료가 늦은 쪽)를 고른다. */
    private static BanMatch pickBetter(BanMatch cur, PunishModel.BanRecord r, PunishMessages.TargetType type) {
        if (cur == null) return new BanMatch(r, type);
        // Permanent beats temporary. Between two permanent records the one found first stays.
        if (!cur.ban.isPermanent() && r.isPermanent()) return new BanMatch(r, type);
        // Between temporary records the later expiry wins, e.g. until 2000 replaces until 1000. On
        // equal expiry the earlier one stays.
        if (!cur.ban.isPermanent() && !r.isPermanent() && r.until != null && cur.ban.until != null
                && r.until > cur.ban.until) return new BanMatch(r, type);
        return cur;
    }

    /** 만료되지 않은 레코드의 이름을 중복 없이 정렬해 반환한다. */
    public List<String> listNames(long now) {
        TreeSet<String> set = new TreeSet<String>();
        for (PunishModel.BanRecord r : snapshot.entries.values()) {
            if (isExpired(r, now)) continue;
            set.addAll(r.names);
        }
        return new ArrayList<String>(set);
    }

    // ===== 내부 =====

    static final class Snapshot {
        final Map<Long, PunishModel.BanRecord> entries;
        final long rev;
        Snapshot(Map<Long, PunishModel.BanRecord> entries, long rev) {
            this.entries = entries;
            this.rev = rev;
        }
    }

    public static boolean isExpired(PunishModel.BanRecord r, long now) {
        // An until equal to now already counts as expired. A non-permanent record with a null
        // until never expires here.
        return !r.isPermanent() && r.until != null && r.until <= now;
    }

    /** kind 가 ban/tempban 인 레코드만 판정 대상이다. */
    static boolean isBan(PunishModel.BanRecord r) {
        return r != null && ("ban".equals(r.kind) || "tempban".equals(r.kind));
    }

    /** 차단 항목 정규화 — uuid 는 정규형으로 중복 없이, 이름·키는 소문자. */
    static PunishModel.BanRecord normalize(PunishModel.BanRecord r) {
        List<String> uuids = new ArrayList<String>();
        // UUIDs are deduplicated after normalizeUuid, and values it maps to null are dropped.
        // Names and exempt entries are not deduplicated.
        if (r.uuids != null) for (String u : r.uuids) { String f = ChatText.normalizeUuid(u); if (f != null && !uuids.contains(f)) uuids.add(f); }
        List<String> names = new ArrayList<String>();
        // Empty names are dropped, so an empty player name never matches a record.
        if (r.names != null) for (String nm : r.names) { if (nm != null && !nm.isEmpty()) names.add(nm.toLowerCase(Locale.ROOT)); }
        List<String> exempt = new ArrayList<String>();
        if (r.exempt != null) for (String e : r.exempt) { String f = ChatText.normalizeUuid(e); if (f != null) exempt.add(f); }
        List<PunishModel.PkEntry> pks = new ArrayList<PunishModel.PkEntry>();
        if (r.pks != null) for (PunishModel.PkEntry pk : r.pks) {
            if (pk != null && pk.k != null) pks.add(PunishModel.PkEntry.of(pk.k.toLowerCase(Locale.ROOT), pk.until));
        }
        // The passed record itself is mutated and returned, not a copy.
        r.uuids = uuids;
        r.names = names;
        r.exempt = exempt;
        r.pks = pks;
        return r;
    }

}
