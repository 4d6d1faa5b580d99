/*
 * Formats punishment times as Korean text: an absolute date and time in a given zone (Asia/Seoul
 * when null), a duration rounded up, and a rough elapsed time. Only formatDateTime uses the zone;
 * the static methods work on millisecond counts alone.
 */
package com.zendeno.pickguard.punish;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date formatting helpers for punishment displays.
 */
public final class TimeFormatter {

    private final TimeZone zone;

    public TimeFormatter(TimeZone zone) {
        this.zone = zone == null ? TimeZone.getTimeZone("Asia/Seoul") : zone;
    }

    /** Format as an absolute date/time. Omit the year when it matches [nowMillis]. */
    public String formatDateTime(long timeMillis, long nowMillis) {
        // A fresh Calendar on each call keeps one formatter usable from several threads; it reads
        // the current year first, then the target time.
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(nowMillis);
        int nowYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(timeMillis);
        int year = calendar.get(Calendar.YEAR);
        String time = pad2(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(calendar.get(Calendar.MINUTE));
        String base = (calendar.get(Calendar.MONTH) + 1) + "월 " + calendar.get(Calendar.DAY_OF_MONTH) + "일 " + time;
        // The year is shown only when it differs from the current year in this zone.
        return year == nowYear ? base : year + "년 " + base;
    }

    /** 시간 길이를 분 단위로 올림해 "N일 N시간", "N시간 N분", "N분"처럼 짧게 적는다 */
    public static String formatDuration(long durationMs) {
        // Rounded up to whole minutes, with negatives treated as 0 and at least 1 minute. For
        // example, 90,001 ms gives "2분", 0 gives "1분", and 90,000,000 ms (1500 minutes) gives "1일
        // 1시간", dropping the minutes.
        long totalMinutes = Math.max(1L, (Math.max(0L, durationMs) + 60_000L - 1L) / 60_000L);
        long days = totalMinutes / (60 * 24);
        long hours = (totalMinutes % (60 * 24)) / 60;
        long minutes = totalMinutes % 60;
        if (days > 0L) {
            return hours > 0L ? days + "일 " + hours + "시간" : days + "일";
        }
        if (hours > 0L) {
            return minutes > 0L ? hours + "시간 " + minutes + "분" : hours + "시간";
        }
        return minutes + "분";
    }

    /** Rough elapsed time for [elapsedMs]: "방금", minutes, hours or days. */
    public static String formatElapsed(long elapsedMs) {
        // Rounds down: 59,999 ms is "방금", as is any negative value; 47 hours stays "47시간" and 48
        // hours becomes "2일".
        long seconds = Math.max(0L, elapsedMs / 1000L);
        if (seconds < 60L) {
            return "방금";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "분";
        }
        long hours = minutes / 60L;
        if (hours < 48L) {
            return hours + "시간";
        }
        return (hours / 24L) + "일";
    }

    private static String pad2(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
