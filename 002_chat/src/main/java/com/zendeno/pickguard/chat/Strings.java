package com.zendeno.pickguard.chat;

/** 문자열 도우미. */
final class Strings {

    private Strings() {
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 헤더 값: 출력 가능한 ASCII 만 남긴다(줄바꿈·한글 등 제거). */
    static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** "1.20.4-R0.1-SNAPSHOT" → "1.20.4" (ConsoleBanner 도 쓴다). 표시가 맨 앞이면 자르지 않는다. */
    static String toMcVersion(String bukkitVersion) {
        String v = bukkitVersion;
        int dash = v.indexOf('-');
        if (dash > 0) {
            v = v.substring(0, dash);
        }
        int build = v.indexOf(".build");
        if (build > 0) {
            v = v.substring(0, build);
        }
        return v;
    }
}
