/*
 * Unit checks that need no host: the time parser against a fixed clock in Seoul, MaintenanceState
 * revisions, local off, allow list and file round trip, LinkStatusTracker transitions on heartbeat
 * replies and failures, RebootAlerts thresholds and kinds, Backoff delays, and EventQueue dedupe
 * and requeue. Each test builds its own objects, and NOW and SEOUL are the only shared values, so
 * the results do not depend on the machine's clock or zone.
 */
package com.zendeno.pickguard.reboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: time parsing, maintenance state, link states, alerts, backoff, the join queue. */
class RebootRulesTest {

    /**
     * A fixed zone keeps clock-time parsing independent of the machine's default zone.
     */
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /** Tuesday 2026-10-13 10:00 in Seoul. */
    private static final long NOW = at(10, 13, 10, 0);

    /**
     * Epoch millis of a Seoul wall-clock time, the unit the parser returns.
     */
    private static long at(int month, int day, int hour, int minute) {
        return ZonedDateTime.of(2026, month, day, hour, minute, 0, 0, SEOUL).toInstant().toEpochMilli();
    }

    /**
     * Every parse runs against NOW, so a past clock time always rolls forward in the same way.
     */
    private static RebootTimeParser.ParseResult parse(String text) {
        return RebootTimeParser.parseTime(text, NOW, SEOUL);
    }

    @Test
    void timeFormsParseAndOutOfRangeIsRefused() {
        // Durations add to NOW: 30분 is +1,800,000 ms and 1h30m is +5,400,000 ms.
        assertEquals(NOW + 30 * 60_000L, parse("30분").epochMillis);
        assertEquals(NOW + 90 * 60_000L, parse("1h30m").epochMillis);
        // 05:00 is already past at 10:00, so it lands on the next day.
        assertEquals(at(10, 14, 5, 0), parse("05:00").epochMillis, "a past clock time rolls to tomorrow");
        // 오후 3시 is read as 15:00, still ahead of 10:00, so it stays on the same day.
        assertEquals(at(10, 13, 15, 0), parse("오후 3시").epochMillis);
        assertEquals(at(10, 14, 5, 0), parse("내일 5시").epochMillis);
        assertEquals(at(10, 14, 5, 30), parse("5시 반").epochMillis);
        assertEquals(at(10, 14, 5, 0), parse("10월 14일 05:00").epochMillis);

        // 30 s is under the one-minute minimum lead time.
        assertEquals("재부팅은 지금부터 1분 뒤 이후로 정해 주세요.", parse("30초").error);
        assertEquals("재부팅은 30일 안으로만 예약할 수 있어요.", parse("31일").error);
        // A date earlier in the month than NOW is taken as next year, which breaks the 30-day
        // limit.
        assertEquals("재부팅은 30일 안으로만 예약할 수 있어요.", parse("10월 1일 05:00").error, "a past date moves a year on");
        // A bare number with no unit is not a time, and PM with hour 13 is refused.
        assertTrue(parse("5").error.startsWith("시각을 알아보지 못했어요"));
        assertTrue(parse("오후 13시").error.startsWith("시각을 알아보지 못했어요"));

        // parseTimeArgs takes the leading words as the time and joins the rest with spaces as the
        // remainder.
        RebootTimeParser.ParsedInput input = RebootTimeParser.parseTimeArgs(
                new String[]{"내일", "5시", "정기", "점검"}, NOW, SEOUL);
        assertEquals(at(10, 14, 5, 0), input.time.epochMillis);
        assertEquals("정기 점검", input.remainder);
        // A time error comes back in time.error even when a reason follows the time.
        assertEquals("재부팅은 지금부터 1분 뒤 이후로 정해 주세요.",
                RebootTimeParser.parseTimeArgs(new String[]{"10초", "사유"}, NOW, SEOUL).time.error);
    }

    @Test
    void maintenanceRevisionsLocalOffAllowListAndSavedText() {
        MaintenanceState state = new MaintenanceState();
        // applyRemote returns true when it accepts a new revision; here until is NOW plus 60 s.
        assertTrue(state.applyRemote(true, "&e\"잠깐\" 점검\n곧 끝나요", NOW + 60_000L, 3L));
        assertTrue(state.isBlockingAt(NOW));
        // Blocking ends at the until instant itself, not one millisecond after it.
        assertFalse(state.isBlockingAt(NOW + 60_000L), "until has passed");
        // The same revision is refused even though its content differs.
        assertFalse(state.applyRemote(false, "", null, 3L), "a resend of the same rev is ignored");
        // suppressAt turns maintenance off locally, so it stops blocking while the remote state
        // stays on.
        assertTrue(state.suppressAt(NOW));
        assertFalse(state.isBlockingAt(NOW));
        assertTrue(state.applyRemote(true, "", null, 4L));
        // Accepting rev 4 clears the local off, and with a null until it blocks with no end.
        assertTrue(state.isBlockingAt(NOW + 999_999L), "a new rev clears the local off; no until blocks on");

        state.setAllowList(Arrays.asList("Alex", "069A79F4-44E9-4726-A5BE-FCA90E38AAF5"));
        // Names match case-insensitively after trimming, and a null UUID still allows a name
        // match.
        assertTrue(state.isAllowed(null, " ALEX "));
        // The dashed, upper-case UUID entry matches the undashed, lower-case UUID of the join.
        assertTrue(state.isAllowed("069a79f444e94726a5befca90e38aaf5", "Steve"));
        // Neither value given here is on the list.
        assertFalse(state.isAllowed("Steve", "8667ba71-b85a-4004-af54-457a9734eed7"));

        // The message's quotes and newline test how the text is escaped in toFileText and read
        // back by parseFileText.
        MaintenanceState old = new MaintenanceState();
        assertTrue(old.applyRemote(true, "&e\"잠깐\" 점검\n곧 끝나요", NOW + 60_000L, 3L));
        old.setAllowList(Arrays.asList("Alex"));
        MaintenanceState restored = new MaintenanceState();
        restored.parseFileText(old.toFileText());
        assertEquals(old.formatDisplay(), restored.formatDisplay());
        // The revision survives the file, so a resend of rev 3 is still deduplicated after a
        // restart.
        assertEquals(3L, restored.getRevision());
        assertTrue(restored.isBlockingAt(NOW) && restored.isAllowed(null, "alex"));
        assertFalse(restored.applyRemote(true, "", null, 3L), "the saved rev still dedupes");
    }

    @Test
    void heartbeatRepliesAndFailuresMoveTheLinkState() {
        LinkStatusTracker tracker = new LinkStatusTracker();
        tracker.setActive(true);
        RebootModels.HeartbeatResponse r = new RebootModels.HeartbeatResponse();
        // A missing bot together with the disabled state reports BOT_LEFT and stores the invite
        // URL.
        r.botAbsent = true;
        r.state = "disabled";
        r.inviteUrl = "https://discord.com/oauth2/authorize?client_id=1";
        assertEquals(LinkStatusTracker.LinkChange.BOT_LEFT, tracker.applyHeartbeat(r, NOW));
        assertEquals("https://discord.com/oauth2/authorize?client_id=1", tracker.getInviteUrl());
        // A URL with an explicit port is refused, and the earlier invite URL is kept.
        r.inviteUrl = "https://discord.com:8443/x";
        tracker.applyHeartbeat(r, NOW);
        assertEquals("https://discord.com/oauth2/authorize?client_id=1", tracker.getInviteUrl(), "a port is refused");

        // A null botAbsent counts as the bot being back; the disabled state then becomes stable
        // and inactive.
        r.botAbsent = null;
        assertEquals(LinkStatusTracker.LinkChange.BOT_BACK, tracker.applyHeartbeat(r, NOW));
        assertEquals(LinkStatusTracker.LinkState.DISABLED, tracker.getStableState());
        assertFalse(tracker.isActiveState());
        String settled = tracker.getStatusLabel();
        // A network failure (status 0) keeps a settled state and only adds a stale marker after
        // the old label.
        assertEquals(LinkStatusTracker.LinkChange.NONE, tracker.applyFailure(new ApiException(0, "network", null), NOW));
        assertEquals(LinkStatusTracker.LinkState.DISABLED, tracker.getStableState(), "a settled state is kept");
        assertTrue(tracker.getStatusLabel().startsWith(settled) && !tracker.getStatusLabel().equals(settled), "marked stale");

        // When an update is required, plans keep running but a status message is set; set and
        // cancel are refused.
        r.state = null;
        r.update = new RebootModels.Update();
        r.update.required = true;
        tracker.applyHeartbeat(r, NOW);
        assertTrue(tracker.isActiveState() && tracker.getStatusMessage() != null, "outdated: plans run, set/cancel refused");
        r.update = null;
        tracker.applyHeartbeat(r, NOW);
        assertNull(tracker.getStatusMessage());
        // A 503 changes the label but leaves the state active, so plans keep running while the API
        // is down.
        assertEquals(LinkStatusTracker.LinkChange.CHANGED, tracker.applyFailure(new ApiException(503, "http_503", null), NOW));
        assertTrue(tracker.isActiveState() && tracker.getStatusMessage() != null, "api down keeps plans");

        // The first 401 changes nothing and the second revokes, so a single 401 never revokes.
        assertEquals(LinkStatusTracker.LinkChange.NONE, tracker.applyFailure(new ApiException(401, "unauthorized", null), NOW));
        assertEquals(LinkStatusTracker.LinkChange.REVOKED, tracker.applyFailure(new ApiException(401, "unauthorized", null), NOW));
        assertFalse(tracker.isActiveState());
        // Revoked stays in place after the token is dropped, and a later network failure reports
        // NONE.
        tracker.setActive(false);
        assertEquals(LinkStatusTracker.LinkChange.NONE, tracker.applyFailure(new ApiException(0, "network", null), NOW),
                "revoked survives losing the token");
    }

    @Test
    void alertsThresholdsWindowsAndBackoff() {
        // Going from 31 min to 4 min left crosses several thresholds, and the smallest one, 5, is
        // returned.
        assertEquals(5, RebootAlerts.minutesToWarn(31 * 60_000L, 4 * 60_000L), "the smallest crossed threshold");
        assertEquals(60, RebootAlerts.minutesToWarn(61 * 60_000L, 59 * 60_000L));
        // Going from 600,001 ms to 600,000 ms crosses 10 min; going from exactly 600,000 ms
        // returns 0, because landing on 10:00 already warned.
        assertEquals(10, RebootAlerts.minutesToWarn(600_001L, 600_000L));
        assertEquals(0, RebootAlerts.minutesToWarn(600_000L, 599_000L), "landing on 10:00 warned already");
        // At 200 s left a boss bar is used, an action bar when the last flag is set, and nothing
        // for opted-out players except at 60 s; 300,001 ms is outside the window.
        assertEquals(RebootAlerts.AlertKind.BOSS, RebootAlerts.alertKind(200_000L, false, true, false));
        assertEquals(RebootAlerts.AlertKind.ACTION, RebootAlerts.alertKind(200_000L, false, true, true), "boss fight");
        assertEquals(RebootAlerts.AlertKind.NONE, RebootAlerts.alertKind(200_000L, true, true, false), "opted out");
        assertEquals(RebootAlerts.AlertKind.BOSS, RebootAlerts.alertKind(60_000L, true, true, false));
        assertEquals(RebootAlerts.AlertKind.NONE, RebootAlerts.alertKind(300_001L, false, true, false));
        // Opted-out players still get the one-minute alert but not the five-minute one.
        assertFalse(RebootAlerts.shouldAlert(5, true));
        assertTrue(RebootAlerts.shouldAlert(1, true));

        // Attempt 1 with no jitter is raised to the 5 s floor, attempt 3 with 0.75 jitter gives 22
        // s, and attempt 7 hits the 300 s cap.
        assertEquals(5_000L, Backoff.jitteredBackoff(1, 0.0), "clamped up to 5 s");
        assertEquals(22_000L, Backoff.jitteredBackoff(3, 0.75));
        assertEquals(300_000L, Backoff.jitteredBackoff(7, 0.5));
        // No server hint gives 60 s, or 15 s when the flag is true; a hint is clamped to between 5
        // s and 300 s.
        assertEquals(60_000L, Backoff.serverDelay(null, false));
        assertEquals(5_000L, Backoff.serverDelay(1_000L, false));
        assertEquals(300_000L, Backoff.serverDelay(900_000L, false));
        assertEquals(15_000L, Backoff.serverDelay(null, true));
    }

    @Test
    void blockedJoinQueueDedupesAndRequeuesInOrder() {
        EventQueue queue = new EventQueue();
        queue.enqueue("Steve", "8667ba71-b85a-4004-af54-457a9734eed7", NOW);
        // A repeat of the same join 1,999 ms later is dropped, while Alex 2,000 ms after the first
        // is kept, so 2 are drained.
        queue.enqueue("Steve", "8667ba71-b85a-4004-af54-457a9734eed7", NOW + 1_999L);
        queue.enqueue("Alex", null, NOW + 2_000L);
        java.util.List<EventQueue.QueuedEvent> sent = queue.drain();
        assertEquals(2, sent.size());
        queue.enqueue("Steve", "8667ba71-b85a-4004-af54-457a9734eed7", NOW + 3_000L);
        // Requeued events go back ahead of the newer Steve, so the order is Steve, Alex, Steve.
        queue.requeue(sent);
        java.util.List<EventQueue.QueuedEvent> again = queue.drain();
        assertEquals(Arrays.asList("Steve", "Alex", "Steve"),
                Arrays.asList(again.get(0).kind, again.get(1).kind, again.get(2).kind));
        // Alex was queued with a null detail, which comes back as an empty string.
        assertEquals("", again.get(1).detail);
    }
}
