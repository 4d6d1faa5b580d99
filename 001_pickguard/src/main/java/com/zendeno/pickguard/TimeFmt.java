package com.zendeno.pickguard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 절대 시각 + 상대 시간. 상대값은 {@code ago-*} 키로 만들고, 이를 Messages.trusted 로 감싸
 * {ago} 에 꽂아 넣는다.
 */
public final class TimeFmt {

    private static final long MIN = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    private final Messages m;
    private final TimeZone tz;

    public TimeFmt(Messages m, TimeZone tz) {
        this.m = m;
        this.tz = tz == null ? TimeZone.getDefault() : tz;
    }

    /** 날짜 + 상대 시간. epochMs 가 0/음수/null 이면 unknown 문구만. */
    public String at(Long epochMs, long now) {
        if (epochMs == null || epochMs <= 0L) {
            return m.format("time-unknown");
        }
        return m.format("time",
                "date", date(epochMs),
                "ago", Messages.trusted(ago(epochMs, now)));
    }

    public String date(long epochMs) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and lookups
        // format from async tasks.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(tz);
        return f.format(new Date(epochMs));
    }

    /** 미래 시각(음수 차이)도 "방금" 으로 뭉갠다 */
    public String ago(long epochMs, long now) {
        // Example: 90 minutes gives ago-hours with n=1, 45 days gives ago-months with n=1 (45/30),
        // and 400 days gives ago-years with n=1. Months count as 30 days and years as 365.
        long d = now - epochMs;
        // A negative difference from a future timestamp is also below MIN and lands here.
        if (d < MIN) return m.format("ago-now");
        if (d < HOUR) return m.format("ago-minutes", "n", d / MIN);
        if (d < DAY) return m.format("ago-hours", "n", d / HOUR);
        if (d < 30 * DAY) return m.format("ago-days", "n", d / DAY);
        if (d < 365 * DAY) return m.format("ago-months", "n", d / (30 * DAY));
        return m.format("ago-years", "n", d / (365 * DAY));
    }
}
