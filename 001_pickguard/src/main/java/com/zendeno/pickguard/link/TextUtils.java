/*
 * Static helpers for text and user input. They clean display text, translate & color codes to §,
 * and check or canonicalize link codes, tokens, UUIDs, names, six-digit codes and IP addresses.
 * Bad input gives false, null or an empty string rather than an exception.
 */
package com.zendeno.pickguard.link;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 문자열 정리/검증 유틸.
 * 링크 코드 정규화/검증도 제공한다.
 */
public final class TextUtils {

    /**
     * The link-code alphabet leaves out I, O, 0 and 1. The PG prefix and the two four-character
     * groups may be joined with or without hyphens.
     */
    private static final Pattern PATTERN_LINK_CODE = Pattern.compile("^PG-?([A-HJ-NP-Z2-9]{4})-?([A-HJ-NP-Z2-9]{4})$");
    private static final Pattern PATTERN_TOKEN = Pattern.compile("^[A-Za-z0-9_\\-]{20,200}$");
    /**
     * 32 hex digits, with a hyphen optional at each of the usual four places.
     */
    private static final Pattern PATTERN_UUID = Pattern.compile("^[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}$");
    private static final Pattern PATTERN_NAME = Pattern.compile("^[\\p{L}\\p{N}_.*\\-]{1,32}$");

    /** 색 코드/제어문자 제거(줄바꿈은 유지) + 512자 제한. */
    public static String sanitizeText(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(input.length(), 512));
        for (int i = 0; i < input.length() && sb.length() < 512; i++) {
            char c = input.charAt(i);
            // A § drops itself and the character after it, so a color code vanishes whole. The
            // loop stops once 512 characters are kept. For example, "§aHi\t!" gives "Hi!".
            if (c == '\u00A7') { i++; continue; }
            if (c == '\n') { sb.append(c); continue; }
            if (c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    public static String stripColorCodes(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\u00A7') { i++; continue; }
            sb.append(c);
        }
        return sb.toString();
    }

    /** &a &l 같은 색 코드를 §로 번역. 이미 § 가 있으면 그대로. */
    public static String translateColorCodes(String input) {
        if (input == null || input.indexOf('&') < 0) return input == null ? "" : input;
        char[] b = input.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            // The code character is lowercased, so "&A" yields "§a". A trailing & stays as it is,
            // because the loop stops one short of the end.
            if (b[i] == '&' && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(b[i + 1]) >= 0) {
                b[i] = '\u00A7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    /** 공백 무시, 하이픈 선택, 대소문자 무시, PG-XXXX-XXXX 형태로 정규화. 형식이 어긋나면 null. */
    public static String normalizeLinkCode(String input) {
        if (input == null) return null;
        // Only ASCII spaces are removed. For example, "pg ab2c 9xyz" becomes "PGAB2C9XYZ",
        // matches, and returns "PG-AB2C-9XYZ".
        String upper = input.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        Matcher m = PATTERN_LINK_CODE.matcher(upper);
        if (!m.matches()) return null;
        return "PG-" + m.group(1) + "-" + m.group(2);
    }

    public static boolean isValidToken(String s) {
        return s != null && PATTERN_TOKEN.matcher(s).matches();
    }

    public static boolean isUuid(String s) {
        return s != null && PATTERN_UUID.matcher(s.trim()).matches();
    }

    /** UUID를 8-4-4-4-12 소문자 하이픈 형태로 정규화한다. */
    public static String formatUuid(String input) {
        if (!isUuid(input)) return null;
        // For example, "0123456789ABCDEF0123456789ABCDEF" becomes
        // "01234567-89ab-cdef-0123-456789abcdef".
        String x = input.trim().replace("-", "").toLowerCase(Locale.ROOT);
        return x.substring(0,8) + "-" + x.substring(8,12) + "-" + x.substring(12,16) + "-" + x.substring(16,20) + "-" + x.substring(20);
    }

    public static boolean isValidName(String s) {
        return s != null && PATTERN_NAME.matcher(s).matches();
    }

    /** 한 줄: 출력 가능한 ASCII 만 남기고 200자 제한. */
    public static String sanitizeLine(String input) {
        if (input == null) return "";
        StringBuilder b = new StringBuilder();
        // The 200-character cap is applied before trimming, so the result can be shorter than 200
        // even from long input.
        for (int i = 0; i < input.length() && b.length() < 200; i++) {
            char c = input.charAt(i);
            if (c < 0x20 || c >= 0x7f) continue;
            b.append(c);
        }
        return b.toString().trim();
    }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** 공백/하이픈을 무시하고 6자리 숫자만 허용. */
    public static String extractSixDigitCode(String input) {
        // Hyphen-like dashes and any whitespace are skipped. Any other non-digit, or a seventh
        // digit, rejects the whole input. For example, "123 456" gives "123456" and "12-34-567"
        // gives null.
        if (input == null || input.length() > 40) return null;
        StringBuilder out = new StringBuilder(6);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '-' || c == '\u2010' || c == '\u2011'
                    || c == '\u2012' || c == '\u2013' || c == '\u2212'
                    || Character.isWhitespace(c) || Character.isSpaceChar(c)) continue;
            if (c < '0' || c > '9') return null;
            if (out.length() == 6) return null;
            out.append(c);
        }
        return out.length() == 6 ? out.toString() : null;
    }

    /** 슬래시/IPv6 대괄호/scope 등을 벗겨낸 IP 문자열. 비어 있거나 이상하면 null. */
    public static String normalizeAddress(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // Strips a leading slash, then anything up to a later slash, then brackets and a %zone.
        // For example, "host/[fe80::1%eth0]" gives "fe80::1". What remains may hold only hex
        // digits, dots and colons.
        if (s.startsWith("/")) s = s.substring(1);
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close > 0) s = s.substring(1, close);
        }
        int percent = s.indexOf('%');
        if (percent >= 0) s = s.substring(0, percent);
        if (s.isEmpty() || s.length() > 45) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')
                    || c == '.' || c == ':';
            if (!ok) return null;
        }
        return s;
    }
}
