/*
 * Cleans text bound for the console, chat or HTTP headers, and checks the shape of player names,
 * UUIDs and tokens. All methods are static and keep no state beyond the precompiled patterns. The
 * text methods turn null into "", the checks give false or null, and parseUuid relies on
 * normalizeUuid's result.
 */
package com.zendeno.pickguard.punish;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 문자열 정리/검증 유틸 — 콘솔·채팅·HTTP 헤더에 싣는 글과 닉네임·UUID·토큰 모양.
 */
public final class ChatText {

    /**
     * A token is 20 to 200 characters of letters, digits, underscore or hyphen.
     */
    private static final Pattern PATTERN_TOKEN = Pattern.compile("^[A-Za-z0-9_\\-]{20,200}$");
    /** 마크 닉네임. 베드락(Floodgate) 계정의 "." · "*" 접두도 받는다. */
    private static final Pattern PATTERN_NAME = Pattern.compile("^[\\p{L}\\p{N}_.*\\-]{1,32}$");
    /**
     * Each hyphen is optional, so 32 bare hex digits also match.
     */
    private static final Pattern PATTERN_UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}$");
    private static final Pattern PATTERN_IPV4 = Pattern.compile("(?<![\\d.])\\d{1,3}(?:\\.\\d{1,3}){3}(?![\\d.])");

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 상한 길이로 자른다 (서로게이트 쌍 중간에서 끊지 않는다). null 은 빈 문자열. */
    public static String truncate(String input, int maxLen) {
        if (input == null) return "";
        if (input.length() <= maxLen) return input;
        int cut = Math.max(0, maxLen);
        // With maxLen 3 and a high surrogate at index 2, cut drops to 2 so the pair stays whole. A
        // negative maxLen yields "".
        if (cut > 0 && Character.isHighSurrogate(input.charAt(cut - 1))) cut--;
        return input.substring(0, cut);
    }

    /** § 색 코드와 제어문자를 뺀다 (줄바꿈·탭은 공백으로). null 은 빈 문자열. */
    public static String sanitize(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Skips § together with the code letter after it; a § at the very end just ends the
            // loop.
            if (c == '\u00A7') { i++; continue; }
            if (c == '\n' || c == '\r' || c == '\t') { sb.append(' '); continue; }
            if (c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /** UUID 를 8-4-4-4-12 소문자 하이픈 형태로. 모양이 틀리면 null. */
    public static String normalizeUuid(String input) {
        if (input == null || !PATTERN_UUID.matcher(input.trim()).matches()) return null;
        // With hyphens removed, 32 hex digits remain, cut at 8, 12, 16 and 20.
        String x = input.trim().replace("-", "").toLowerCase(Locale.ROOT);
        return x.substring(0, 8) + "-" + x.substring(8, 12) + "-" + x.substring(12, 16) + "-"
                + x.substring(16, 20) + "-" + x.substring(20);
    }

    public static UUID parseUuid(String input) {
        String normalized = normalizeUuid(input);
        return normalized == null ? null : UUID.fromString(normalized);
    }

    public static boolean isValidName(String s) {
        return s != null && PATTERN_NAME.matcher(s).matches();
    }

    public static boolean isValidToken(String s) {
        return s != null && PATTERN_TOKEN.matcher(s).matches();
    }

    /** 사유 글에 적힌 IPv4 주소를 가린다. */
    public static String maskAddresses(String input) {
        if (input == null) return "";
        return PATTERN_IPV4.matcher(input).replaceAll("***.***.***.***");
    }
}
