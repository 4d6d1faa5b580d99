/*
 * Turns typed reboot times into absolute epoch milliseconds. parseTime accepts either a sum of
 * relative durations or a clock time, optionally with a day word, a month/day and a 오전/오후 marker.
 * It resolves that time against nowMillis in the given zone and rejects any target less than one
 * minute or more than 30 days away. parseTimeArgs tries ever shorter prefixes of the command
 * arguments, so the words left after the time become a free-text reason. Each ParseResult carries
 * either a target or an error message, and a failed result has epochMillis 0.
 */
package com.zendeno.pickguard.reboot;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RebootTimeParser {
    /**
     * The whole input must consist of number+unit pairs of up to five digits each, such as "1시간
     * 30분" or "2h30m". Here m means minutes. Case-insensitive matching lets "1H" through too.
     */
    private static final Pattern durationPattern = Pattern.compile("^(?:\\s*\\d{1,5}\\s*(?:일|시간|분|초|d|h|m|s)\\s*)+$", Pattern.CASE_INSENSITIVE);
    private static final Pattern durationPartPattern = Pattern.compile("(\\d{1,5})\\s*(일|시간|분|초|d|h|m|s)", Pattern.CASE_INSENSITIVE);
    /**
     * Groups: 1 is the day word (오늘/내일/모레), 2 and 3 are the month and day written with 월…일 or a
     * slash, 4 is 오전/오후, 5 is the hour, 6 is the minutes after a colon, and 7 is the minutes in
     * "N시 M분". "시 반" stands for half past.
     */
    private static final Pattern timePattern = Pattern.compile("^(?:(오늘|내일|모레)\\s*)?(?:(\\d{1,2})\\s*(?:월\\s*|/)\\s*(\\d{1,2})\\s*일?\\s*)?(?:(오전|오후)\\s*)?(\\d{1,2})\\s*(?::\\s*(\\d{2})|시(?:\\s*(\\d{1,2})\\s*분|\\s*반)?)?\\s*$");

    public static ParseResult parseTime(String input, long nowMillis, ZoneId zone) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
        }
        long target;
        if (durationPattern.matcher(text).matches()) {
            long duration = 0L;
            Matcher parts = durationPartPattern.matcher(text);
            while (parts.find()) {
                // Each part is capped at five digits, so parseLong cannot overflow, and 99999 days
                // in milliseconds still fits in a long.
                long n = Long.parseLong(parts.group(1));
                // Lower-casing lets "H" and "h" hit the same branch, since the pattern accepted
                // either case.
                String unit = parts.group(2).toLowerCase();
                if (unit.equals("일") || unit.equals("d")) {
                    duration += n * 86400000L;
                } else if (unit.equals("시간") || unit.equals("h")) {
                    duration += n * 3600000L;
                } else if (unit.equals("분") || unit.equals("m")) {
                    duration += n * 60000L;
                } else {
                    duration += n * 1000L;
                }
                // Stop summing once well past the 60-day mark
                if (duration > 5184000000L) {
                    // Any sum past this point already fails the 30-day check below, so later parts
                    // cannot change the outcome. Stopping here also keeps the running total far
                    // from long overflow, however many parts the input has.
                    break;
                }
            }
            target = nowMillis + duration;
        } else {
            Matcher matcher = timePattern.matcher(text);
            // && binds tighter than ||, so a match is rejected only when it has neither colon
            // minutes nor 시. A bare "5" fails, while "5시" and "05:00" pass.
            if (!matcher.matches() || matcher.group(6) == null && !text.contains("시")) {
                return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
            }
            int hour = Integer.parseInt(matcher.group(5));
            int minute = (matcher.group(6) != null) ? Integer.parseInt(matcher.group(6))
                    : ((matcher.group(7) != null) ? Integer.parseInt(matcher.group(7)) : (text.endsWith("반") ? 30 : 0));
            String meridiem = matcher.group(4);
            if (meridiem != null) {
                // With a meridiem only hours 1–12 are allowed. 오후 12 stays 12 (noon) and 오전 12
                // becomes 0 (midnight).
                if (hour < 1 || hour > 12) {
                    return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
                }
                if (meridiem.equals("오후") && hour < 12) {
                    hour += 12;
                }
                if (meridiem.equals("오전") && hour == 12) {
                    hour = 0;
                }
            }
            // Without a meridiem the hour is read on a 24-hour clock, so "25:00" and "5:75" are
            // rejected here.
            if (hour > 23 || minute > 59) {
                return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
            }
            ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
            LocalTime time = LocalTime.of(hour, minute);
            ZonedDateTime when;
            if (matcher.group(2) != null) {
                // A day word combined with an explicit date, such as "내일 10월 14일 5시", is ambiguous
                // and refused.
                if (matcher.group(1) != null) {
                    return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
                }
                LocalDate date;
                try {
                    // The date is built in the current year. Impossible dates such as 2/30 or
                    // month 13 make LocalDate.of throw a DateTimeException, which the catch below
                    // handles.
                    date = LocalDate.of(now.getYear(), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
                } catch (RuntimeException parseError) {
                    return new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
                }
                when = ZonedDateTime.of(LocalDateTime.of(date, time), zone);
                if (when.toInstant().toEpochMilli() <= nowMillis) {
                    // A date that has already passed this year rolls over to next year. For
                    // example, on December 20, "1/5 5:00" means January 5 of next year. Most
                    // rolled dates then fail the 30-day limit.
                    when = when.plusYears(1);
                }
            } else {
                String word = matcher.group(1);
                int daysAhead = "내일".equals(word) ? 1 : ("모레".equals(word) ? 2 : 0);
                when = ZonedDateTime.of(LocalDateTime.of(now.toLocalDate().plusDays(daysAhead), time), zone);
                // Only a bare time rolls over to tomorrow. "오늘 5시" entered after 05:00 stays in
                // the past and fails the one-minute check.
                if (word == null && when.toInstant().toEpochMilli() <= nowMillis) {
                    when = when.plusDays(1);
                }
            }
            target = when.toInstant().toEpochMilli();
        }
        // This check covers both branches, so "30초" is refused even though it parses.
        if (target < nowMillis + 60000L) {
            return new ParseResult(0, "재부팅은 지금부터 1분 뒤 이후로 정해 주세요.");
        }
        // 2592000000 ms is 30 days.
        if (target > nowMillis + 2592000000L) {
            return new ParseResult(0, "재부팅은 30일 안으로만 예약할 수 있어요.");
        }
        return new ParseResult(target, null);
    }

    public static ParsedInput parseTimeArgs(String[] args, long now, ZoneId zone) {
        ParseResult lastParseError = null;
        // The longest prefix is tried first. With args "10월 14일 05:00 점검", the first three tokens
        // form the time and "점검" becomes the reason. For n arguments this runs up to n parses.
        for (int splitPoint = args.length; splitPoint >= 1; --splitPoint) {
            StringBuilder candidate = new StringBuilder();
            for (int i = 0; i < splitPoint; ++i) {
                candidate.append((i > 0) ? " " : "").append(args[i]);
            }
            ParseResult result = parseTime(candidate.toString(), now, zone);
            if (result.isValid()) {
                StringBuilder remainder = new StringBuilder();
                for (int i = splitPoint; i < args.length; ++i) {
                    remainder.append((remainder.length() > 0) ? " " : "").append(args[i]);
                }
                String reason = remainder.toString().trim();
                if (reason.length() > 200) {
                    reason = reason.substring(0, 200);
                }
                return new ParsedInput(result, reason.isEmpty() ? null : reason);
            }
            // Keeps the first range error (too soon or too far) from the longest prefix that was
            // recognised as a time. A valid-looking but out-of-range time therefore reports that
            // specific message instead of the generic one.
            if (lastParseError == null && !"시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분".equals(result.error)) {
                lastParseError = result;
            }
        }
        ParseResult failure = (lastParseError != null) ? lastParseError
                : new ParseResult(0, "시각을 알아보지 못했어요. 예: 05:00 · 10월 14일 05:00 · 30분 · 1시간 30분");
        return new ParsedInput(failure, null);
    }

    public static final class ParseResult {
        public final long epochMillis;
        public final String error;

        ParseResult(long epochMillis, String error) {
            this.epochMillis = epochMillis;
            this.error = error;
        }

        /**
         * A result is valid exactly when error is null. epochMillis is meaningful only in that
         * case.
         */
        public boolean isValid() {
            return this.error == null;
        }
    }

    public static final class ParsedInput {
        public final ParseResult time;
        /**
         * Null when no words follow the time. Otherwise it holds at most 200 characters.
         */
        public final String remainder;

        ParsedInput(ParseResult time, String remainder) {
            this.time = time;
            this.remainder = remainder;
        }
    }
}
