/*
 * Parses free-form version text into a major/minor/patch triple plus an optional normalized
 * prerelease tag, and orders such values. parse first looks for an "(MC: ...)" annotation and
 * otherwise scans the whole text. parseNumeric takes the first regex match that passes isPlausible
 * and reads any prerelease suffix right after it. compareWith orders by the three numbers, then by
 * channel rank, then by build number, and compareTo delegates to it.
 */
package com.zendeno.pickguard.link;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 게임 버전 문자열("1.20.4", "26.1.2", "(MC: 1.16.5)" 등)을 번호로 정규화해서 비교하는 클래스.
 */
public final class GameVersion implements Comparable<GameVersion> {

    private static final Pattern VERSION_PATTERN =
        Pattern.compile("(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})(?:\\.(\\d{1,3}))?(?!\\d|\\.\\d)");

    private static final Pattern MC_VERSION_PATTERN =
        Pattern.compile("\\(MC:\\s*([^)]+)\\)", Pattern.CASE_INSENSITIVE);

    /* 버전 번호 바로 뒤에 붙는 프리릴리즈 꼬리만 읽음. */
    private static final Pattern PRERELEASE_PATTERN = Pattern.compile(
        "^(?:-|\\s+)(?:(pre|rc|snapshot)[-\\s]?(\\d{1,3})(?!\\d)|(pre-release|release candidate|snapshot)\\s+(\\d{1,3})(?!\\d))",
        Pattern.CASE_INSENSITIVE);

    public final int major;
    public final int minor;
    public final int patch;
    /* "pre-N" / "rc-N" / "snapshot-N" / null. 같은 버전 안에선 프리빌드가 정식보다 낮게 비교되도록 쓰임. */
    public final String tag;

    public GameVersion(int major, int minor, int patch, String tag) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.tag = tag;
    }

    /**
     * isPlausible admits only 1 or 26–99 as a major, so every parsed version is either old-style
     * 1.x or new-style.
     */
    public boolean isNewScheme() {
        return this.major >= 26;
    }

    /**
     * Omits a zero patch and the tag, so 1.20.0-pre-2 prints as "1.20" here but as "1.20-pre-2"
     * from toString.
     */
    public String toVersionString() {
        return this.patch != 0
            ? this.major + "." + this.minor + "." + this.patch
            : this.major + "." + this.minor;
    }

    @Override
    public String toString() {
        return this.tag == null ? toVersionString() : toVersionString() + "-" + this.tag;
    }

    /**
     * Compares only as many leading parts as floor gives, at most three, and ignores the tag; an
     * empty floor returns true. Example: 1.16.5 against (1, 17) stops at 16 ≠ 17 and returns
     * false.
     */
    public boolean isAtLeast(int... floor) {
        int[] mine = {this.major, this.minor, this.patch};
        for (int i = 0; i < floor.length && i < mine.length; i++) {
            if (mine[i] != floor[i]) return mine[i] > floor[i];
        }
        return true;
    }

    /** 1.8.8 ~ 26.3 범위 안이면 true. */
    public boolean isSupported() {
        GameVersion floor = parse("1.8.8");
        GameVersion cap = parse("26.3");
        // The lower bound is compared with the tag, so 1.8.8-pre-1 ranks below 1.8.8 and fails.
        // The upper bound uses this tag-free copy, so 26.3-rc-1 and 26.3 both pass.
        GameVersion mine = new GameVersion(this.major, this.minor, this.patch, null);
        return compareWith(floor) >= 0 && mine.compareWith(cap) <= 0;
    }

    public int compareWith(GameVersion other) {
        if (this.major != other.major) return this.major < other.major ? -1 : 1;
        if (this.minor != other.minor) return this.minor < other.minor ? -1 : 1;
        if (this.patch != other.patch) return this.patch < other.patch ? -1 : 1;

        // 프리빌드(pre/rc/snapshot)는 같은 숫자의 정식 릴리즈보다 낮게 침.
        int myRank = channelRank(this.tag);
        int otherRank = channelRank(other.tag);
        if (myRank != otherRank) return myRank < otherRank ? -1 : 1;

        // 같은 채널이면 빌드 번호로 비교 (pre-10이 pre-9보다 높음).
        int myBuild = buildNumber(this.tag);
        int otherBuild = buildNumber(other.tag);
        // Untagged versions both get build 0, so equal numbers with no tags compare as 0; a tag
        // without a readable number after its last dash also counts as 0.
        if (myBuild != otherBuild) return myBuild < otherBuild ? -1 : 1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GameVersion)) return false;
        GameVersion other = (GameVersion) o;
        return this.major == other.major && this.minor == other.minor && this.patch == other.patch
            && (this.tag == null ? other.tag == null : this.tag.equals(other.tag));
    }

    @Override
    public int hashCode() {
        return ((this.major * 131 + this.minor) * 131 + this.patch) * 31
            + (this.tag == null ? 0 : this.tag.hashCode());
    }

    public static String supportedRange() {
        return "1.8.8 ~ 26.3";
    }

    /* 두 후보 중 먼저 파싱되는 쪽을 출력용 버전 문자열로 돌려줌. 둘 다 파싱이 안 되면 "unknown". */
    public static String displayVersion(String preferred, String fallback) {
        GameVersion version = parse(preferred);
        if (version == null) version = parse(fallback);
        return version == null ? "unknown" : version.toVersionString();
    }

    /** 문자열에서 버전을 뽑고, "pre-3"/"rc-2" 꼬리도 읽어옴. 숫자를 못 찾으면 null. */
    public static GameVersion parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.length() > 256) trimmed = trimmed.substring(0, 256);

        Matcher annotated = MC_VERSION_PATTERN.matcher(trimmed);
        // The annotation wins only when its content parses. For "Paper 2.3 (MC: 1.16.5)" it gives
        // 1.16.5; an annotation with no usable version falls back to scanning the whole text.
        if (annotated.find()) {
            GameVersion fromAnnotation = parseNumeric(annotated.group(1).trim());
            if (fromAnnotation != null) return fromAnnotation;
        }
        return parseNumeric(trimmed);
    }

    private static GameVersion parseNumeric(String text) {
        Matcher matcher = VERSION_PATTERN.matcher(text);
        while (matcher.find()) {
            int major, minor, patch;
            try {
                major = Integer.parseInt(matcher.group(1));
                minor = Integer.parseInt(matcher.group(2));
                patch = (matcher.group(3) == null) ? 0 : Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // An implausible hit, such as 2.3 in "build 2.3 for 1.20.1", is skipped, and the scan
            // continues to the next match, here 1.20.1.
            if (!isPlausible(major, minor, patch)) continue;
            return new GameVersion(major, minor, patch, parsePrerelease(text.substring(matcher.end())));
        }
        return null;
    }

    private static boolean isPlausible(int major, int minor, int patch) {
        if (minor < 0 || minor > 99 || patch < 0 || patch > 99) return false;
        return major == 1 || (major >= 26 && major <= 99);
    }

    /* 버전 번호 '바로 다음'에만 붙는 "-pre-3" / "pre-3" / "rc-2" / " snapshot 12"를 읽음.
     * 앞에 고정돼 있어서 뒤쪽 문자열에 섞인 단어들이 릴리즈로 오인되지 않음. */
    private static String parsePrerelease(String afterVersion) {
        Matcher m = PRERELEASE_PATTERN.matcher(afterVersion);
        if (!m.find()) return null;
        // Either the short alternative (groups 1 and 2) or the long one (groups 3 and 4) matched,
        // and both map to pre, rc or snapshot. parseInt drops leading zeros, so " Release
        // Candidate 02" gives "rc-2" and "-pre-3" gives "pre-3".
        String channel = (m.group(1) != null ? m.group(1) : m.group(3)).toLowerCase(Locale.ROOT);
        String n = (m.group(2) != null) ? m.group(2) : m.group(4);
        String name = channel.equals("pre") || channel.equals("pre-release")
            ? "pre" : (channel.equals("rc") || channel.equals("release candidate")) ? "rc" : "snapshot";
        return name + "-" + Integer.parseInt(n);
    }

    // 같은 숫자 안에서의 등급: snapshot(0) < pre(1) < rc(2) < 정식(3).
    private static int channelRank(String tag) {
        if (tag == null) return 3;
        if (tag.startsWith("snapshot")) return 0;
        if (tag.startsWith("pre")) return 1;
        // Any non-null tag that starts with neither snapshot nor pre ranks 2; from parse that can
        // only be an rc tag.
        return 2;
    }

    // "snapshot-12"/"pre-3"/"rc-1" → 12/3/1, 없으면 0.
    private static int buildNumber(String tag) {
        if (tag == null) return 0;
        int dash = tag.lastIndexOf('-');
        try { return Integer.parseInt(tag.substring(dash + 1)); } catch (RuntimeException ignored) { return 0; }
    }

    @Override
    public int compareTo(GameVersion other) {
        return this.compareWith(other);
    }
}
