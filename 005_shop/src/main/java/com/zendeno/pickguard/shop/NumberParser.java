package com.zendeno.pickguard.shop;

/**
 * 가격 입력 파서.
 * <p>
 * 콤마 제거, 대쉬·"x" 등 무효 토큰과 음수는 -1, 파싱 실패는 NaN.
 */
public final class NumberParser {

    /**
     * 가격 토큰 파싱.
     * @return 파싱된 값 (콤마 제거 후). 무효 토큰은 -1 (NaN 아닌 음수), 파싱 실패는 {@link Double#NaN}
     */
    public static double parseAmount(String token) {
        if (token == null) return Double.NaN;
        // Commas are thousands separators, so "1,500" parses as 1500.0.
        String s = token.trim().replace(",", "");
        if (s.isEmpty()) return Double.NaN;
        if (s.equals("-") || s.equalsIgnoreCase("x") || s.equals("없음") || s.equals("불가")) return -1.0;
        try {
            double v = Double.parseDouble(s);
            if (Double.isNaN(v) || Double.isInfinite(v)) return Double.NaN;
            if (v < 0) return -1.0;  // 음수는 무효 토큰과 동일 취급
            // 너무 큰 값은 오타 의심
            if (v > 1_000_000_000_000d) return Double.NaN;
            // 소수 둘째 자리까지 허용
            return Math.round(v * 100.0) / 100.0;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
