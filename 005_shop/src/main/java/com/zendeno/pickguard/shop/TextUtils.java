/*
 * Cuts a version string at its first dash past index 0, then at ".build"; "1.20.4-R0.1" gives
 * "1.20.4", and null gives "".
 */
package com.zendeno.pickguard.shop;

/** 문자열 정리 유틸. */
public final class TextUtils {

    public static String normalizeMcVersion(String version) {
        if (version == null) return "";
        int dash = version.indexOf('-');
        if (dash > 0) {
            version = version.substring(0, dash);
        }
        int build = version.indexOf(".build");
        if (build > 0) {
            version = version.substring(0, build);
        }
        return version;
    }
}
