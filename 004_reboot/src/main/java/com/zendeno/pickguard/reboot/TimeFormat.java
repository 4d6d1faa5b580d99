package com.zendeno.pickguard.reboot;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** 예약 시각/남은 시간 렌더러. */
public final class TimeFormat {

    /** epoch ms → "7월 2일(목) 05:00" (24h). */
    public static String formatDateTime(long epochMs, ZoneId zone) {
        ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zone);
        // getDayOfWeek runs 1 (Monday) to 7 (Sunday), so value-1 indexes the string starting at 월.
        return z.getMonthValue() + "월 " + z.getDayOfMonth() + "일("
                + "월화수목금토일".charAt(z.getDayOfWeek().getValue() - 1) + ") "
                + twoDigits(z.getHour()) + ":" + twoDigits(z.getMinute());
    }

    /** 남은 시간 — 60초 미만은 초, 그 이상은 분 단위 올림 ("N초" / "N분" / "N시간 N분" / "N일 N시간"). */
    public static String formatDuration(long ms) {
        if (ms < 60_000L) {
            // Rounds up to whole seconds: 1 ms gives 1초 and 59,001 ms gives 60초. Negative input
            // clamps to 0.
            return Math.max(0L, (ms + 999L) / 1000L) + "초";
        }
        // Rounds up to minutes: 60,001 ms gives 2분. 90,000,000 ms is 1500 minutes, which gives "1일
        // 1시간". Minutes are dropped once days > 0.
        long minutes = (ms + 59_999L) / 60_000L;
        long days = minutes / 1440L;
        long hours = (minutes % 1440L) / 60L;
        long mins = minutes % 60L;
        if (days > 0) {
            return hours > 0 ? days + "일 " + hours + "시간" : days + "일";
        }
        if (hours > 0) {
            return mins > 0 ? hours + "시간 " + mins + "분" : hours + "시간";
        }
        return mins + "분";
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
