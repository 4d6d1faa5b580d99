/*
 * Checks the pure decision code the jobs rely on, with no server or dashboard running. Fetchers
 * and backends are lambdas or anonymous classes that either throw a chosen ApiException or fail
 * the test if they are called at all. Times are passed in as plain millisecond values, so backoff
 * and window rules can be traced number by number.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.pickguard.Backoff;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: the pre-login decision, freeze decisions, the bot-absent gate, heartbeat delays. */
class LinkRulesTest {

    static LinkModels.Settings kickMode() {
        LinkModels.Settings s = new LinkModels.Settings();
        s.unlinkedMode = "kick";
        return s;
    }

    /**
     * Bypass and cached are false, so every call reaches the fetcher, which throws the given
     * failure. known sets the sixth argument, which decides whether a rate limit is ridden out.
     */
    static LoginDecider.Decision decide(boolean known, boolean failOpen, ApiException failure) {
        return LoginDecider.decide(true, kickMode(), failOpen, false, false, known, () -> {
            throw failure;
        });
    }

    @Test
    void loginDecisionOnApiFailures() {
        // A 401 still lets the player in, but sets revoked so the caller can treat the pairing as
        // cancelled.
        LoginDecider.Decision revoked = decide(false, false, new ApiException(401, "unauthorized", null));
        assertEquals(LoginDecider.Status.ALLOW, revoked.status);
        assertTrue(revoked.revoked);
        // A 429 for an unknown player is RETRY_LATER even with failOpen on. The same 429 for a
        // known player, in the next line, is ALLOW.
        assertEquals(LoginDecider.Status.RETRY_LATER, decide(false, true, new ApiException(429, "rate", null)).status);
        assertEquals(LoginDecider.Status.ALLOW, decide(true, false, new ApiException(429, "rate", null)).status);
        // A 503 with failOpen off becomes API_DOWN. A status-0 network failure with failOpen on,
        // in the next line, becomes ALLOW.
        assertEquals(LoginDecider.Status.API_DOWN, decide(false, false, new ApiException(503, "http_503", null)).status);
        assertEquals(LoginDecider.Status.ALLOW, decide(false, true, new ApiException(0, "network", null)).status);
        // A 403 rejects even a known player under failOpen, and its text becomes the refusal
        // message unchanged.
        LoginDecider.Decision rejected = decide(true, true, new ApiException(403, "forbidden", "차단된 서버"));
        assertEquals(LoginDecider.Status.REJECTED, rejected.status);
        assertEquals("차단된 서버", rejected.message);
    }

    @Test
    void loginDecisionSkipsTheApiOutsideKickModeAndForBypass() {
        LoginDecider.Fetcher never = () -> {
            throw new AssertionError("fetched");
        };
        // Default Settings need no link. The fourth argument set to true gives "bypass" and the
        // fifth gives "cached", all three without fetching.
        assertEquals("not-required", LoginDecider.decide(true, new LinkModels.Settings(), false, false, false, false, never).reason);
        assertEquals("bypass", LoginDecider.decide(true, kickMode(), false, true, false, false, never).reason);
        assertEquals("cached", LoginDecider.decide(true, kickMode(), false, false, true, false, never).reason);
    }

    @Test
    void joinDecisionTakesRememberedBeforeFailOpen() {
        // FreezeManager passes (status, remembered, failOpen): a remembered player rides out an API failure,
        // but a rejection still freezes unless fail-open.
        assertEquals(FreezeRules.FreezeDecision.RELEASE, FreezeRules.decideAction(true, false,
                FreezeModels.LinkStatus.FAILED, true, false));
        assertEquals(FreezeRules.FreezeDecision.FREEZE, FreezeRules.decideAction(true, false,
                FreezeModels.LinkStatus.REJECTED, true, false));
        // Without a remembered link, a FAILED status freezes when fail-open is off.
        assertEquals(FreezeRules.FreezeDecision.FREEZE, FreezeRules.decideAction(true, false,
                FreezeModels.LinkStatus.FAILED, false, false));
        // Unlinked reply: a frozen player stays, an unfrozen one is frozen.
        assertNull(FreezeRules.decideTetherAction(true, false, false, true));
        assertEquals(FreezeRules.FreezeDecision.FREEZE, FreezeRules.decideTetherAction(true, false, false, false));
    }

    @Test
    void botAbsentGate() {
        LoginDecider.Fetcher never = () -> {
            throw new AssertionError("fetched");
        };
        // The third argument false, or the fourth true, gives no decision at all. With the second
        // argument true, the stored message blocks without a fetch.
        assertNull(BotAbsentState.checkBotAbsent(true, true, false, false, null, never));
        assertNull(BotAbsentState.checkBotAbsent(true, true, true, true, null, never));
        assertTrue(BotAbsentState.checkBotAbsent(true, true, true, false, "봇 없음", never).blocked);

        // With the second argument false, a fetch happens. A 401 there marks the server unpaired
        // instead of blocking joins.
        BotAbsentState.Decision revoked = BotAbsentState.checkBotAbsent(true, false, true, false, null, () -> {
            throw new ApiException(401, "unauthorized", null);
        });
        assertTrue(revoked.markUnpaired);
        assertFalse(revoked.blocked);
        LinkModels.AccessDecision deny = new LinkModels.AccessDecision();
        deny.message = "새 문구";
        // A deny whose message differs from the stored one stays blocked and flags messageChanged
        // so the new text replaces it.
        BotAbsentState.Decision restored = BotAbsentState.checkBotAbsent(true, false, true, false, "옛 문구", () -> deny);
        assertTrue(restored.blocked && restored.messageChanged);
        assertEquals("새 문구", restored.message);
        // Once the same decision allows, the gate lifts and asks for a heartbeat retry.
        deny.allow = true;
        BotAbsentState.Decision back = BotAbsentState.checkBotAbsent(true, false, true, false, "옛 문구", () -> deny);
        assertTrue(back.retryHeartbeat && !back.blocked);
    }

    static final String UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";

    @Test
    void watchdogReadsUuidKeys() {
        LinkModels.DiscordLink link = new LinkModels.DiscordLink();
        Map<String, LinkModels.DiscordLink> raw = new HashMap<>();
        // The undashed upper-case key is normalized to the dashed lower-case form. The null entry
        // under that same key neither overwrites the link nor survives.
        raw.put(UUID.toUpperCase().replace("-", ""), link);
        raw.put(UUID, null);
        assertEquals(Map.of(UUID, link), LinkVerifier.normalizeKeys(raw));
    }

    @Test
    void watchdogBacksOffTenMinutesOnNotFoundUntilTriggered() {
        int[] calls = {0};
        // Only fetchLinks does anything here. It counts calls and always answers 404.
        LinkVerifier verifier = new LinkVerifier(new LinkVerifier.LinkBackend() {
            @Override public boolean isEnabled() { return true; }
            @Override public Collection<String> getOnlineNames() { return List.of(UUID); }
            @Override public Collection<String> getRecentNames() { return List.of(); }
            @Override public Map<String, LinkModels.DiscordLink> fetchLinks(List<String> names) throws ApiException {
                calls[0]++;
                throw new ApiException(404, "not_found", null);
            }
            @Override public void setLinked(String name, boolean linked) { }
            @Override public void logWarning(String message) { }
        });
        // After the 404 at 0, the check at 300000 (5 minutes) makes no call. The one at 600000 (10
        // minutes) calls again.
        verifier.check(0);
        verifier.check(300_000);
        assertEquals(1, calls[0]);
        verifier.check(600_000);
        assertEquals(2, calls[0]);
        // trigger cuts the wait, so a check 1 ms later fetches at once.
        verifier.getPlanner().trigger();
        verifier.check(600_001);
        assertEquals(3, calls[0]);
    }

    @Test
    void soundKeysFollowTheServerVersion() {
        // One event maps to a different sound key on 1.8.8, 1.12.2 and 1.21.4.
        assertEquals("note.bass", new SoundNotifier(GameVersion.parse("1.8.8-R0.1-SNAPSHOT")).soundFor(SoundNotifier.SoundEvent.DENIED));
        assertEquals("block.note.bass", new SoundNotifier(GameVersion.parse("1.12.2-R0.1-SNAPSHOT")).soundFor(SoundNotifier.SoundEvent.DENIED));
        assertEquals("block.note_block.bass", new SoundNotifier(GameVersion.parse("1.21.4-R0.1-SNAPSHOT")).soundFor(SoundNotifier.SoundEvent.DENIED));
    }

    @Test
    void heartbeatDelays() {
        // No hint gives 60 s, and a 2 s hint comes back as 10 s. The true flag yields 15 s.
        // Failure delays run from 15 s on the first failure up to 300 s by the ninth.
        assertEquals(60_000L, Backoff.nextHeartbeatMs(null, false));
        assertEquals(10_000L, Backoff.nextHeartbeatMs(2_000L, false));
        assertEquals(15_000L, Backoff.nextHeartbeatMs(120_000L, true));
        assertEquals(15_000L, Backoff.failureDelayMs(1, 0.5));
        assertEquals(300_000L, Backoff.failureDelayMs(9, 0.5));
    }

    @Test
    void redeemCodeShape() {
        // The parts are joined into one code. Letters, or a seventh digit, give null.
        assertEquals("123456", LinkCommand.joinArgs(new String[] {"123", "456"}));
        assertNull(LinkCommand.joinArgs(new String[] {"12ab"}));
        assertNull(LinkCommand.joinArgs(new String[] {"1234567"}));
    }

    @Test
    void eventBatchIsRetriedInOrderOrDroppedByStatus() {
        EventBuffer buffer = new EventBuffer();
        for (String text : new String[] {"a", "b", "c"}) buffer.enqueue(EventBuffer.create("chat", UUID, "Steve", text, 0));
        List<LinkJson.LinkEvent> batch = buffer.drain(0);
        // A 503 requeues the batch for 2 s. Nothing drains at 1999, and at 2000 the same three
        // events return in order.
        assertEquals(2_000L, buffer.applyBackoff(batch, 503, 0, 0.5));
        assertTrue(buffer.drain(1_999).isEmpty());
        batch = buffer.drain(2_000);
        assertEquals(List.of("a", "b", "c"), batch.stream().map(e -> e.message).collect(Collectors.toList()));
        // A 429 waits 30 s. A 404 waits 300 s and drops the batch, which leaves the buffer empty.
        assertEquals(30_000L, buffer.applyBackoff(batch, 429, 2_000, 0.5));
        batch = buffer.drain(40_000);
        assertEquals(300_000L, buffer.applyBackoff(batch, 404, 40_000, 0.5));
        assertEquals(0, buffer.size());
    }

    @Test
    void bridgeTogglesDefaultToChatJoinQuitOnlyWhileEnabled() {
        // With the bridge off, no event is sent. Once enabled, quit is on by default, while death
        // and advancement stay off.
        LinkJson.BridgeSettings bridge = new LinkJson.BridgeSettings();
        assertFalse(bridge.isEventEnabled("chat"));
        bridge.enabled = true;
        assertTrue(bridge.isEventEnabled("quit"));
        assertFalse(bridge.isEventEnabled("death"));
        assertFalse(bridge.isEventEnabled("advancement"));
    }

    @Test
    void challengeWindowTakesSevenDigitsForTenToNinetySeconds() {
        // A six-digit cap is refused, returning SAME with no active cap.
        MaxPlayersWindow window = new MaxPlayersWindow();
        assertEquals(MaxPlayersWindow.WindowState.SAME, window.start(999_999, 5_000L, 0));
        assertEquals(0, window.getActiveCap(0));
        long now = 2_000_000_000_000L;
        // A deadline only 5 s ahead still keeps the cap until now + 10000, which is the ten-second
        // floor.
        window.start(1_234_567, now + 5_000, now);
        assertEquals(1_234_567, window.getActiveCap(now + 9_999));
        assertEquals(0, window.getActiveCap(now + 10_000));
        // A deadline 200 s ahead is cut to 90 s, while a raw 5000 deadline returns 5000 unchanged.
        assertEquals(90_000L, MaxPlayersWindow.windowDelay(now + 200_000, now));
        assertEquals(5_000L, MaxPlayersWindow.windowDelay(5_000L, now));
    }
}
