/*
 * Holds one shop entity's kind, key, creator and last known position in mutable fields, and
 * converts it to and from plain maps of strings and numbers for storage. toMap writes UUIDs as
 * strings, or empty when null, and widens the angles to double. fromMap reads them back leniently
 * through asString, asDouble and asUuid, and rejects a map lacking kind, key or world. toMaps and
 * fromMaps apply this to lists, and fromMaps drops non-map entries and rejected maps. cacheKey and
 * makeKey build a lower-cased "kind:key" lookup string.
 */
package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 상점 엔티티의 종류·키·생성자와 마지막 위치를 저장하는 표식.
 * <p>
 * {@link #toMap()}/{@link #fromMap(Map)} 으로 단순 값 맵과 서로 변환된다.
 */
public final class ShopMarker {

    /** 이 표식이 속한 상점 엔티티. */
    public UUID entityUuid;
    /** 엔티티 종류. */
    public String kind;
    /** 그룹 키. */
    public String key;
    /** 생성자 UUID. */
    public UUID creatorUuid;

    // ── 마지막으로 확인한 위치 ──

    /** 마지막 위치의 월드 이름. */
    public String world;
    /**
     * Coordinates and angles stay 0 after the no-argument constructor until set, and fromMap also
     * reads missing ones as 0.
     */
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;

    /** 사람이 읽는 라벨 — 저장된 값이 없으면 key 로 채운다. */
    public String label;

    /**
     * Used by fromMap, which fills every field afterwards.
     */
    public ShopMarker() {}

    public ShopMarker(UUID entityUuid, String kind, String key, UUID creatorUuid,
                      String world, double x, double y, double z, float yaw, float pitch, String label) {
        this.entityUuid = entityUuid;
        this.kind = kind;
        this.key = key;
        this.creatorUuid = creatorUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.label = label;
    }

    /** 종류와 키를 소문자로 이은 "kind:key" 형태의 키. */
    public String cacheKey() {
        return makeKey(kind, key);
    }

    public static String makeKey(String kind, String key) {
        // A null part becomes an empty string, so ("NPC", "Main") gives "npc:main" and (null,
        // "Main") gives ":main".
        return (kind == null ? "" : kind.toLowerCase()) + ":"
                + (key == null ? "" : key.toLowerCase());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        // UUID 는 문자열로, 각도는 double 로 풀어둔다.
        m.put("entityUuid", entityUuid == null ? "" : entityUuid.toString());
        m.put("kind", kind);
        m.put("key", key);
        m.put("creatorUuid", creatorUuid == null ? "" : creatorUuid.toString());
        m.put("world", world);
        m.put("x", x);
        m.put("y", y);
        m.put("z", z);
        // Storing the angles as Double lets asDouble read them back through its Number branch
        // before casting to float.
        m.put("yaw", (double) yaw);
        m.put("pitch", (double) pitch);
        m.put("label", label);
        return m;
    }

    public static ShopMarker fromMap(Map<?, ?> m) {
        if (m == null) return null;
        String kind = asString(m.get("kind"));
        String key = asString(m.get("key"));
        String world = asString(m.get("world"));
        // All three are required; returning null here is what makes fromMaps skip the entry.
        if (kind == null || key == null || world == null) return null;

        ShopMarker mk = new ShopMarker();
        // An empty string written by toMap for a null UUID fails to parse and comes back as null.
        mk.entityUuid = asUuid(m.get("entityUuid"));
        mk.kind = kind;
        mk.key = key;
        mk.creatorUuid = asUuid(m.get("creatorUuid"));
        mk.world = world;
        mk.x = asDouble(m.get("x"));
        mk.y = asDouble(m.get("y"));
        mk.z = asDouble(m.get("z"));
        mk.yaw = (float) asDouble(m.get("yaw"));
        mk.pitch = (float) asDouble(m.get("pitch"));
        String label = asString(m.get("label"));
        // Falls back to the key when no label was stored.
        mk.label = label != null ? label : key;
        return mk;
    }

    public static List<Map<String, Object>> toMaps(Iterable<ShopMarker> markers) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ShopMarker mk : markers) {
            out.add(mk.toMap());
        }
        return out;
    }

    public static List<ShopMarker> fromMaps(List<?> raw) {
        List<ShopMarker> out = new ArrayList<>();
        if (raw == null) return out;
        for (Object o : raw) {
            if (!(o instanceof Map)) continue;
            ShopMarker mk = fromMap((Map<?, ?>) o);
            if (mk != null) out.add(mk);
        }
        return out;
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static double asDouble(Object o) {
        // Numbers are used as-is, text such as "12.5" is parsed to 12.5, and null or unparsable
        // text gives 0.0.
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return 0.0;
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0.0; // 잘못 기록된 수치는 0으로 읽는다
        }
    }

    private static UUID asUuid(Object o) {
        if (o == null) return null;
        try {
            // Trimmed first so surrounding whitespace in the stored text still parses.
            return UUID.fromString(String.valueOf(o).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
