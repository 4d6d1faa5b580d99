/*
 * Parses compact duration text such as "1d12h" or "2주" into a minute count, and formats minute
 * counts back into short Korean text. parse normalizes the input, then consumes it token by token
 * with one regex, summing each number times its unit's minutes from unitMinutes and failing with
 * -1 on any gap, overflow past one year, or zero total. The label arrays hold ready-made duration
 * suggestions in both languages.
 */
package com.zendeno.pickguard.punish;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {

    /**
     * Java tries alternatives left to right, so "min" and "mo" must precede "m": for "90min" the
     * unit is "min", whereas with "m" first the match would stop at "90m" and leave "in"
     * unmatched. Numbers are limited to four digits.
     */
    private static final Pattern pattern = Pattern.compile("(\\d{1,4})(min|mo|hr|시간|개월|분|일|주|달|년|m|h|d|w|y)");
    public static final String[] koreanLabels = {"30분", "1시간", "12시간", "1일", "3일", "7일", "2주", "30일"};
    public static final String[] englishLabels = {"30m", "1h", "12h", "1d", "3d", "7d", "2w", "30d"};

    // Returns the total duration in minutes, or -1 if the input is invalid or exceeds one year.
    public static long parse(String input) {
        if (input == null) return -1L;
        // NFKC folds full-width digits and letters to ASCII, which matters because \d here only
        // matches ASCII digits. The length limit is checked after normalization.
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > 40) return -1L;
        for (int i = 0; i < normalized.length(); i++) {
            if (Character.isWhitespace(normalized.charAt(i))) return -1L;
        }
        Matcher matcher = pattern.matcher(normalized);
        long total = 0L;
        int index = 0;
        while (index < normalized.length()) {
            // find(index) may skip ahead, so requiring start == index rejects any unmatched
            // character: "1dx" matches "1d", then finds nothing at index 2 and returns -1.
            if (!matcher.find(index) || matcher.start() != index) return -1L;
            total += Long.parseLong(matcher.group(1)) * unitMinutes(matcher.group(2));
            // Checking after every token caps the sum at 525,600 minutes (one year): "1y1m"
            // reaches 525,601 and is rejected.
            if (total > 525_600L) return -1L;
            index = matcher.end();
        }
        // Zero totals such as "0m" are rejected like invalid input.
        return total < 1L ? -1L : total;
    }

    static long unitMinutes(String unit) {
        if ("분".equals(unit) || "m".equals(unit) || "min".equals(unit)) return 1L;
        if ("시간".equals(unit) || "h".equals(unit) || "hr".equals(unit)) return 60L;
        if ("일".equals(unit) || "d".equals(unit)) return 1440L;
        if ("주".equals(unit) || "w".equals(unit)) return 10080L;
        if ("개월".equals(unit) || "달".equals(unit) || "mo".equals(unit)) return 43200L;
        if ("년".equals(unit) || "y".equals(unit)) return 525600L;
        throw new IllegalArgumentException(unit);
    }

    /**
     * Branch order decides the shape: 20160 gives "2주", 43200 is not a whole number of weeks and
     * gives "30일", and 1500 gives "1일 1시간". Negative input is treated as zero.
     */
    public static String format(long minutes) {
        long clamped = Math.max(0L, minutes);
        if (clamped < 60L) return clamped + "분";
        if (clamped < 1440L && clamped % 60L == 0L) return (clamped / 60L) + "시간";
        if (clamped == 525600L) return "1년";
        if (clamped % 10080L == 0L) return (clamped / 10080L) + "주";
        if (clamped % 1440L == 0L) return (clamped / 1440L) + "일";
        long days = clamped / 1440L;
        long hours = (clamped % 1440L) / 60L;
        StringBuilder out = new StringBuilder();
        if (days > 0L) out.append(days).append("일");
        if (hours > 0L) out.append(out.length() > 0 ? " " : "").append(hours).append("시간");
        return out.length() > 0 ? out.toString() : clamped + "분";
    }

}
