/*
 * Turns an epoch-millis timestamp into a date string in the chosen zone plus a coarse elapsed
 * phrase. All wording is looked up through Messages keys.
 */
package com.zendeno.pickguard.link;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** 시각을 날짜와 상대 표현으로 만든다. 문구는 Messages 가 처리. */
public final class TimeFormatter {

    private final Messages messages;
    private final TimeZone timeZone;

    public TimeFormatter(Messages messages, TimeZone timeZone) {
        this.messages = messages;
        // A null zone falls back to the JVM default zone.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public String describeAgo(Long epochMillis, long nowMillis) {
        // A null, zero or negative timestamp gets the time-unknown text instead of a date.
        if (epochMillis == null || epochMillis <= 0) {
            return messages.formatKey("time-unknown");
        }
        return messages.formatKey("time", "date", formatDate(epochMillis), "ago", Messages.raw(formatElapsed(epochMillis, nowMillis)));
    }

    public String formatDate(long epochMillis) {
        // SimpleDateFormat is not thread-safe, so a new one is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(timeZone);
        return format.format(new Date(epochMillis));
    }

    public String formatElapsed(long epochMillis, long nowMillis) {
        long diff = nowMillis - epochMillis;
        // Units truncate and use 30-day months and 365-day years. For example, a 90-minute
        // difference gives ago-hours with n=1, and a time in the future gives ago-now.
        if (diff < 60_000L) return messages.formatKey("ago-now");
        if (diff < 3_600_000L) return messages.formatKey("ago-minutes", "n", diff / 60_000L);
        if (diff < 86_400_000L) return messages.formatKey("ago-hours", "n", diff / 3_600_000L);
        if (diff < 30L * 86_400_000L) return messages.formatKey("ago-days", "n", diff / 86_400_000L);
        if (diff < 365L * 86_400_000L) return messages.formatKey("ago-months", "n", diff / (30L * 86_400_000L));
        return messages.formatKey("ago-years", "n", diff / (365L * 86_400_000L));
    }
}
