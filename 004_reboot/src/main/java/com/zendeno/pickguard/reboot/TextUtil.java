/*
 * Static string helpers that keep no state: blank and token-shape checks, length capping that
 * avoids splitting surrogate pairs, removal of § color codes, reduction of header values to
 * printable ASCII, quote stripping, and trimming of server version strings.
 */
package com.zendeno.pickguard.reboot;

import java.util.regex.Pattern;

/** 문자열 정리/검증 유틸. */
public final class TextUtil {

    /**
     * A token must be 20 to 200 characters, all ASCII letters, digits, underscores or hyphens;
     * matches() needs the whole string to fit, so surrounding spaces fail.
     */
    private static final Pattern PATTERN_TOKEN = Pattern.compile("^[A-Za-z0-9_\\-]{20,200}$");

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isValidToken(String s) {
        return s != null && PATTERN_TOKEN.matcher(s).matches();
    }

    /** 상한 길이로 자른다 (서로게이트 쌍 중간에서 끊지 않는다). */
    public static String truncate(String input, int maxLen) {
        if (input == null || input.length() <= maxLen) return input;
        int cut = maxLen;
        // If the last kept char is a high surrogate, the cut moves back one, so the result can be
        // one char shorter than maxLen; with maxLen 3 and a pair at indexes 2 and 3, only 2 chars
        // are kept.
        if (cut > 0 && Character.isHighSurrogate(input.charAt(cut - 1))) cut--;
        return input.substring(0, cut);
    }

    /** § 색 코드(§ 와 다음 글자)를 뺀다 — 로그용. */
    public static String stripColors(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // The § and the char after it are both skipped; a § at the very end is dropped by
            // itself.
            if (c == '\u00a7') { i++; continue; }
            sb.append(c);
        }
        return sb.toString();
    }

    /** HTTP 헤더 값 — 출력 가능한 ASCII 만 남기고 200자 제한. */
    public static String cleanHeader(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder();
        // The 200-char cap counts kept chars before the trim, so the result can end up shorter
        // than 200.
        for (int i = 0; i < input.length() && sb.length() < 200; i++) {
            char c = input.charAt(i);
            if (c >= 0x20 && c < 0x7f) sb.append(c);
        }
        return sb.toString().trim();
    }

    /** 앞뒤 따옴표를 벗긴다 ("…" 는 \" \\ 이스케이프를, '…' 는 '' 를 푼다). */
    public static String unquote(String value) {
        if (value == null) return null;
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            // Each backslash plus the char after it becomes just that char, so a\"b gives a"b and
            // a\\b gives a\b.
            return v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    /** "1.21.1-R0.1-SNAPSHOT" → "1.21.1", "1.21.4.build.7-alpha" → "1.21.4". */
    public static String normalizeVersion(String version) {
        if (version == null) return null;
        int dash = version.indexOf('-');
        // dash > 0 means a string starting with '-' is kept whole; the same holds for ".build" at
        // index 0.
        String v = dash > 0 ? version.substring(0, dash) : version;
        int build = v.indexOf(".build");
        return build > 0 ? v.substring(0, build) : v;
    }
}
