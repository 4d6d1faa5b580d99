package com.zendeno.pickguard;

/**
 * 버전 문자열 계산과 숫자 단위 비교.
 *
 * mcVersion 은 McVersion.fromServer 로 위임한다. 대소 비교는 문자열이 아니라 숫자 배열로 한다.
 */
public final class Versions {

    private Versions() {}

    /**
     * 서버 버전 문자열. 파싱은 McVersion.fromServer 에 맡긴다.
     */
    public static String mcVersion(String bukkitVersion, String fullVersion) {
        return McVersion.fromServer(bukkitVersion, fullVersion);
    }

    /** 버전 문자열의 앞부분 정수 배열 — "26.1.2" → [26,1,2], "1.21.10" → [1,21,10]. 파싱 불가면 빈 배열 */
    public static int[] numbers(String v) {
        // Examples: "1.21.10-rc1" gives [1,21,10], "1.x.3" gives [1], and "" gives [] because the
        // one empty segment has no digits.
        if (v == null) return new int[0];
        String[] parts = v.trim().split("\\.");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            // 선행 숫자만 읽는다("10-rc1" → 10). 선행 숫자가 없으면 멈춘다.
            int end = 0;
            while (end < p.length() && Character.isDigit(p.charAt(end))) end++;
            if (end == 0) break;
            try {
                // Digit runs beyond int range throw NumberFormatException and end parsing. Numbers
                // already read are kept.
                out[n++] = Integer.parseInt(p.substring(0, end));
            } catch (NumberFormatException e) {
                // 범위를 넘는 숫자열 — 파싱 중단
                break;
            }
            if (end < p.length()) break; // 숫자 뒤에 접미가 붙은 세그먼트 — 거기서 멈춘다
        }
        int[] r = new int[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    /**
     * v >= {min...} 판정. 모자란 자리는 0 으로 본다. v 가 파싱 불가(빈 값)면 false.
     */
    public static boolean atLeast(String v, int... min) {
        int[] a = numbers(v);
        if (a.length == 0) return false;
        // Only the positions in min are compared. Example: "1.21" against (1,21,4) reads 0 for the
        // third place and returns false. "1.21.4" against (1,21) returns true. With no min values,
        // any parseable version passes.
        for (int i = 0; i < min.length; i++) {
            int x = i < a.length ? a[i] : 0;
            if (x != min[i]) return x > min[i];
        }
        return true;
    }
}
