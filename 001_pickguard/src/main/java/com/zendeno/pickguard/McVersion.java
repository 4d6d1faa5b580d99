package com.zendeno.pickguard;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed Minecraft version (release numbers + optional pre-release suffix) with ordering and an
 *  "is this build supported" check.
 *
 *  Supported range: 1.8.8 ~ 26.3 (inclusive). Majors 1 and 26~99 are accepted, minor/patch 0~99.
 *  Suffixes (1.21-pre1, -rc2, snapshot 3, ...) order before their release: snapshot < pre < rc < release. */
public final class McVersion implements Comparable<McVersion> {

    public static final String SUPPORTED_MIN = "1.8.8";
    public static final String SUPPORTED_MAX = "26.3";

    private static final int NEW_SCHEME_MIN_MAJOR = 26;
    private static final int NEW_SCHEME_MAX_MAJOR = 99;

    private static final Pattern TOKEN = Pattern.compile(
            "(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})(?:\\.(\\d{1,3}))?(?!\\d|\\.\\d)");
    private static final Pattern MC_TAG =
            Pattern.compile("\\(MC:\\s*([^)]+)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * This is anchored with ^ and applied to the text right after the version token, so a suffix
     * counts only when it directly follows, as in "1.21-pre1", "1.21 rc 2" or "1.21 Release
     * Candidate 2".
     */
    private static final Pattern PRE = Pattern.compile(
            "^(?:-|\\s+)(?:(pre|rc|snapshot)[-\\s]?(\\d{1,3})(?!\\d)"
            + "|(pre-release|release candidate|snapshot)\\s+(\\d{1,3})(?!\\d))",
            Pattern.CASE_INSENSITIVE);

    public final int major;
    public final int minor;
    public final int patch;
    /** Normalized suffix: "pre-N", "rc-N", "snapshot-N", or null for a plain release. */
    public final String pre;

    public McVersion(int major, int minor, int patch, String pre) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.pre = pre;
    }

    /** New year-based scheme (26.x+) vs old scheme (1.x). */
    public boolean isNewScheme() {
        return major >= NEW_SCHEME_MIN_MAJOR;
    }

    /** Release number without suffix. */
    public String release() {
        // A zero patch is omitted, so 1.20.0 prints as "1.20", the same as a parsed "1.20".
        return patch != 0 ? major + "." + minor + "." + patch : major + "." + minor;
    }

    @Override
    public String toString() {
        return pre == null ? release() : release() + "-" + pre;
    }

    /** True when this version's numbers are at or above `parts` (compares up to parts' length, max 3). */
    public boolean atLeast(int... parts) {
        int[] mine = { major, minor, patch };
        for (int i = 0; i < parts.length && i < 3; i++) {
            // The first differing part decides. For 1.20.4, atLeast(1, 20) is true and atLeast(1,
            // 21) is false. Calling it with no parts returns true.
            if (mine[i] != parts[i]) return mine[i] > parts[i];
        }
        return true;
    }

    /** Can this build run the plugin? Must be at least SUPPORTED_MIN and its release at most SUPPORTED_MAX. */
    public boolean isSupported() {
        McVersion lo = parse(SUPPORTED_MIN);
        McVersion hi = parse(SUPPORTED_MAX);
        McVersion rel = new McVersion(major, minor, patch, null);
        // The lower bound uses the full version, so 1.8.8-pre1 falls below the minimum. The upper
        // bound uses the release only, so any suffix of 26.3 is accepted.
        return compareTo(lo) >= 0 && rel.compareTo(hi) <= 0;
    }

    /** Ordering: compare release numbers, then suffix (snapshot < pre < rc < release), then suffix number. */
    @Override
    public int compareTo(McVersion o) {
        if (major != o.major) return major < o.major ? -1 : 1;
        if (minor != o.minor) return minor < o.minor ? -1 : 1;
        if (patch != o.patch) return patch < o.patch ? -1 : 1;
        int a = preKind(pre), b = preKind(o.pre);
        if (a != b) return a < b ? -1 : 1;
        // Suffix numbers compare numerically, so pre-10 orders after pre-2.
        int x = preNum(pre), y = preNum(o.pre);
        return x == y ? 0 : (x < y ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof McVersion)) return false;
        McVersion v = (McVersion) o;
        return major == v.major && minor == v.minor && patch == v.patch
                && (pre == null ? v.pre == null : pre.equals(v.pre));
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals(), so equal versions share a hash.
        return ((major * 131 + minor) * 131 + patch) * 31 + (pre == null ? 0 : pre.hashCode());
    }

    /** The supported version range as a listing string: "1.8.8 ~ 26.3". */
    public static String supportedRange() {
        return SUPPORTED_MIN + " ~ " + SUPPORTED_MAX;
    }

    /**
     * Release string or "unknown". Prefers the bukkit version string, falls back to the full version string.
     */
    public static String fromServer(String bukkitVersion, String fullVersion) {
        McVersion v = parse(bukkitVersion);
        if (v == null) v = parse(fullVersion);
        return v == null ? "unknown" : v.release();
    }

    /** Parse the version string. Null when nothing recognizable like x.y(.z) is present. */
    public static McVersion parse(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        // Input is capped at 256 characters, which bounds the regex work on long version strings.
        if (t.length() > 256) t = t.substring(0, 256);
        // A "(MC: <release>)" tag, when present, is trusted first.
        Matcher tag = MC_TAG.matcher(t);
        // If the tag holds no valid version, parsing falls back to scanning the whole string.
        if (tag.find()) {
            McVersion v = first(tag.group(1).trim());
            if (v != null) return v;
        }
        return first(t);
    }

    private static McVersion first(String s) {
        Matcher m = TOKEN.matcher(s);
        while (m.find()) {
            int major, minor, patch;
            try {
                major = Integer.parseInt(m.group(1));
                minor = Integer.parseInt(m.group(2));
                patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                continue;
            }
            // Tokens with an unaccepted major, such as "3.5", are skipped, and the scan continues
            // to the next token.
            if (valid(major, minor, patch)) {
                return new McVersion(major, minor, patch, preAfter(s.substring(m.end())));
            }
        }
        return null;
    }

    /** Old style (major must be 1) or new year-based style (major 26~99), minor/patch within two digits. */
    private static boolean valid(int major, int minor, int patch) {
        // Minor and patch stop at 99 even though the token accepts three digits, so "1.100" is
        // rejected.
        if (minor < 0 || minor > 99 || patch < 0 || patch > 99) return false;
        if (major == 1) return true;
        return major >= NEW_SCHEME_MIN_MAJOR && major <= NEW_SCHEME_MAX_MAJOR;
    }

    private static String preAfter(String rest) {
        Matcher m = PRE.matcher(rest);
        if (!m.find()) return null;
        String kind = (m.group(1) != null ? m.group(1) : m.group(3)).toLowerCase(Locale.ROOT);
        String n = m.group(2) != null ? m.group(2) : m.group(4);
        String k;
        if (kind.equals("pre") || kind.equals("pre-release")) k = "pre";
        else if (kind.equals("rc") || kind.equals("release candidate")) k = "rc";
        else k = "snapshot";
        // parseInt drops leading zeros, so "pre01" and "pre1" both normalize to "pre-1".
        return k + "-" + Integer.parseInt(n);
    }

    private static int preKind(String p) {
        // A plain release gets the highest kind, so it sorts after its own snapshot, pre and rc
        // builds.
        if (p == null) return 3;          // release
        if (p.startsWith("snapshot")) return 0;
        if (p.startsWith("pre")) return 1;
        return 2;                         // rc
    }

    private static int preNum(String p) {
        if (p == null) return 0;
        // The number after the last '-' is used. A malformed suffix counts as 0.
        int i = p.lastIndexOf('-');
        try {
            return Integer.parseInt(p.substring(i + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
