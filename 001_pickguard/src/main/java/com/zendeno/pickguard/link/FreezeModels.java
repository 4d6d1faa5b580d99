/*
 * Holds the plain value types passed between the link and freeze features, plus small helpers that
 * normalize them. resolveMode and sanitizeLine clean raw strings, FreezeSettings reads its
 * nullable flags as true unless explicitly false, and SavedLocation validates, compares, parses
 * and formats positions. SavedLocation.parse returns a location only after isValid accepts it.
 * FreezeSettings.matchesSettings relies on SavedLocation.isNear for the spawn and on
 * equalsNullSafe for every other field.
 */
package com.zendeno.pickguard.link;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// 역할: 연동·freeze 기능이 주고받는 값 모델과 작은 도우미 모음.
public final class FreezeModels {

    // 역할: 모드 문자열을 off/kick/freeze 중 하나로 정리한다.
    // enabled가 false면 off, 모르는 값이면 kickFallback이 true일 때만 kick, 아니면 off.
    public static String resolveMode(String mode, Boolean kickFallback, Boolean enabled) {
        // Only an explicit FALSE forces off; a null enabled goes on to the mode check.
        if (Boolean.FALSE.equals(enabled)) {
            return "off";
        }
        // A null mode becomes an empty string, which is not a known mode, so it falls through to
        // the kickFallback rule.
        String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if (!"off".equals(normalized) && !"kick".equals(normalized) && !"freeze".equals(normalized)) {
            // For example, "ban" with kickFallback null gives "off", and with TRUE gives "kick"; "
            // Freeze " trims and lowercases to "freeze" and is returned below.
            return Boolean.TRUE.equals(kickFallback) ? "kick" : "off";
        }
        return normalized;
    }

    // 역할: 줄바꿈을 공백으로 바꾼 한 줄 문장으로 다듬고 64자로 자른다. 비면 null.
    public static String sanitizeLine(String raw) {
        if (raw == null) {
            return null;
        }
        // Newlines are replaced before trimming, so leading or trailing line breaks become spaces
        // and are then cut off.
        String line = TextUtils.sanitizeText(raw).replace('\n', ' ').trim();
        if (line.isEmpty()) {
            return null;
        }
        // The cut counts chars, so a 70-char line keeps its first 64.
        return line.length() > 64 ? line.substring(0, 64) : line;
    }

    // 역할: 연결 확인 결과.
    public enum LinkStatus {
        LINKED,
        NOT_LINKED,
        FAILED,
        REJECTED,
        SKIPPED
    }

    // 역할: linked는 문자열 키 → DiscordLink 맵이다.
    public static final class LinkedAccounts {
        public Map<String, LinkModels.DiscordLink> linked;
    }

    // 역할: spawn 위치 하나를 담는다.
    public static final class SpawnHolder {
        public SavedLocation spawn;

        public SpawnHolder(SavedLocation spawn) {
            this.spawn = spawn;
        }
    }

    // 역할: UUID 문자열 목록을 복사해 담는다.
    public static final class UuidList {
        public List<String> uuids;

        public UuidList(List<String> uuids) {
            // The list is copied, so later changes to the caller's list do not reach this holder.
            this.uuids = new ArrayList<>(uuids);
        }
    }

    // 역할: freeze 설정값을 담는다.
    public static final class FreezeSettings {
        public SavedLocation spawn;
        public String title;     // null 허용.
        public String subtitle;  // null 허용.
        public Boolean blockChat;      // null이면 true: 묶인 동안 채팅 차단.
        public Boolean blockInteract;  // null이면 true: 묶인 동안 상호작용 차단.
        public Boolean returnToOrigin; // null이면 true.
        public List<String> allowCommands; // null/empty 허용: 묶인 동안도 허용할 명령.
        public String actionbar; // null 허용.

        // 역할: blockChat이 false가 아니면 채팅을 막는다.
        public boolean isChatBlocked() {
            // A null flag counts as blocked; only an explicit false lets chat through.
            return !Boolean.FALSE.equals(blockChat);
        }

        // 역할: blockInteract가 false가 아니면 상호작용을 막는다.
        public boolean isInteractBlocked() {
            return !Boolean.FALSE.equals(blockInteract);
        }

        public boolean isReturnToOrigin() {
            return !Boolean.FALSE.equals(returnToOrigin);
        }

        public SavedLocation getActiveSpawn() {
            // A spawn that fails isValid is treated the same as having no spawn.
            return spawn != null && spawn.isValid() ? spawn : null;
        }

        // 역할: 모든 설정이 같은지 비교한다(spawn은 오차 범위 안이면 같다고 본다).
        public boolean matchesSettings(FreezeSettings other) {
            if (other == null) {
                return false;
            }
            // When both spawns are set, they match within isNear's tolerance, not exactly.
            // allowCommands uses List.equals, so the same commands in a different order do not
            // match.
            return (spawn == null ? other.spawn == null : spawn.isNear(other.spawn))
                    && equalsNullSafe(title, other.title)
                    && equalsNullSafe(subtitle, other.subtitle)
                    && equalsNullSafe(blockChat, other.blockChat)
                    && equalsNullSafe(blockInteract, other.blockInteract)
                    && equalsNullSafe(returnToOrigin, other.returnToOrigin)
                    && equalsNullSafe(allowCommands, other.allowCommands)
                    && equalsNullSafe(actionbar, other.actionbar);
        }

        public static boolean sameSettings(FreezeSettings left, FreezeSettings right) {
            // Two null settings count as the same; one null and one non-null do not.
            return left == null ? right == null : left.matchesSettings(right);
        }
    }

    // 역할: 월드 이름과 좌표, 시선 방향을 담는 위치.
    public static final class SavedLocation {
        public static final double MAX_XZ = 30_000_000.0;
        public static final double MIN_Y = -4096.0;
        public static final double MAX_Y = 4096.0;

        public String world;
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;

        public SavedLocation() {
        }

        public SavedLocation(String world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public boolean isValid() {
            if (world == null) {
                return false;
            }
            // The world name is trimmed before checking. It must be 1 to 64 chars, with no control
            // chars, DEL or section sign.
            String name = world.trim();
            if (name.isEmpty() || name.length() > 64) {
                return false;
            }
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (ch < ' ' || ch == 127 || ch == '\u00A7') {
                    return false;
                }
            }
            // Infinite or NaN values fail. The bounds are inclusive: x and z may be exactly
            // ±30,000,000 and y exactly ±4096.
            return isFiniteNumber(x)
                    && isFiniteNumber(y)
                    && isFiniteNumber(z)
                    && isFiniteNumber(yaw)
                    && isFiniteNumber(pitch)
                    && Math.abs(x) <= MAX_XZ
                    && Math.abs(z) <= MAX_XZ
                    && y >= MIN_Y
                    && y <= MAX_Y;
        }

        // 역할: 같은 월드이고 좌표·방향이 오차 범위 안이면 같은 위치로 본다.
        public boolean isNear(SavedLocation other) {
            if (other == null || world == null || other.world == null) {
                return false;
            }
            // World names are compared case-sensitively after trimming. Coordinates may differ by
            // under 0.001 and angles by under 0.1.
            return world.trim().equals(other.world.trim())
                    && Math.abs(x - other.x) < 0.001
                    && Math.abs(y - other.y) < 0.001
                    && Math.abs(z - other.z) < 0.001
                    && Math.abs(yaw - other.yaw) < 0.1
                    && Math.abs(pitch - other.pitch) < 0.1;
        }

        public String toConfigString() {
            // The comma-separated layout is the six-part form that parse accepts back, e.g. "w,
            // 1.5, 64, -2, 90, 0".
            return world.trim() + ", " + formatNumber(x) + ", " + formatNumber(y) + ", "
                    + formatNumber(z) + ", " + formatNumber(yaw) + ", " + formatNumber(pitch);
        }

        public String toDisplayString() {
            return world.trim() + " (" + formatOneDecimal(x) + ", " + formatOneDecimal(y)
                    + ", " + formatOneDecimal(z) + ")";
        }

        public SavedLocation normalized() {
            // Java's % keeps the dividend's sign, so 370 becomes 10, 190 becomes -170, and -190
            // becomes 170.
            float normalizedYaw = yaw % 360.0f;
            if (normalizedYaw > 180.0f) {
                normalizedYaw -= 360.0f;
            }
            if (normalizedYaw < -180.0f) {
                normalizedYaw += 360.0f;
            }
            // Pitch is clamped, so 120 becomes 90.
            float normalizedPitch = Math.max(-90.0f, Math.min(90.0f, pitch));
            // The result is not passed through isValid, so a bad world or out-of-range coordinates
            // carry over into it.
            return new SavedLocation(world == null ? null : world.trim(),
                    roundToMillis(x),
                    roundToMillis(y),
                    roundToMillis(z),
                    (float) roundToMillis(normalizedYaw),
                    (float) roundToMillis(normalizedPitch));
        }

        public SavedLocation copy() {
            return new SavedLocation(world, x, y, z, yaw, pitch);
        }

        public static SavedLocation parse(String raw) {
            if (raw == null) {
                return null;
            }
            String text = raw.trim();
            if (text.isEmpty()) {
                return null;
            }
            // Commas split the text if any are present; otherwise whitespace does, so "world 1 64
            // 2" gives four parts. With four parts, yaw and pitch default to 0.
            String[] parts = text.indexOf(',') >= 0 ? text.split(",") : text.split("\\s+");
            if (parts.length != 4 && parts.length != 6) {
                return null;
            }
            try {
                String world = parts[0].trim();
                double sx = Double.parseDouble(parts[1].trim());
                double sy = Double.parseDouble(parts[2].trim());
                double sz = Double.parseDouble(parts[3].trim());
                float syaw = parts.length == 6 ? Float.parseFloat(parts[4].trim()) : 0.0f;
                float spitch = parts.length == 6 ? Float.parseFloat(parts[5].trim()) : 0.0f;
                SavedLocation location = new SavedLocation(world, sx, sy, sz, syaw, spitch);
                // Callers get either a location that passes isValid or null.
                return location.isValid() ? location : null;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        private static boolean isFiniteNumber(double value) {
            return !Double.isNaN(value) && !Double.isInfinite(value);
        }

        static double roundToMillis(double value) {
            // Rounds to three decimals, e.g. 1.23456 becomes 1235 after scaling and then 1.235.
            return Math.round(value * 1000.0) / 1000.0;
        }

        static String formatNumber(double value) {
            // BigDecimal.valueOf followed by toPlainString avoids exponent notation. Trailing
            // zeros and a bare point are then removed, e.g. 3.0 gives "3" and 1.250 gives "1.25".
            String text = BigDecimal.valueOf(roundToMillis(value)).toPlainString();
            if (text.indexOf('.') >= 0) {
                int end = text.length();
                while (end > 0 && text.charAt(end - 1) == '0') {
                    end--;
                }
                if (end > 0 && text.charAt(end - 1) == '.') {
                    end--;
                }
                text = text.substring(0, end);
            }
            return "-0".equals(text) ? "0" : text;
        }

        static String formatOneDecimal(double value) {
            // The value is rounded to tenths first, e.g. 12.345 becomes 123.45, then 123, then
            // 12.3, giving "12.3".
            return formatNumber(Math.round(value * 10.0) / 10.0);
        }
    }

    private static boolean equalsNullSafe(Object left, Object right) {
        // Null equals only null; other values use their own equals.
        return left == null ? right == null : left.equals(right);
    }
}
