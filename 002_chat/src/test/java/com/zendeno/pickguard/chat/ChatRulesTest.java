/*
 * Unit tests for the prefix parser, per-channel cooldown bookkeeping and backoff arithmetic, all
 * run without a server.
 */
package com.zendeno.pickguard.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChatRulesTest {

    @Test
    void parserPicksChannelByPrefix() {
        MessageParser p = new MessageParser("", "!", "$");
        assertEquals(ChatChannel.GLOBAL, p.parse("! hi ", ChatChannel.LOCAL).channel);
        assertEquals("hi", p.parse("! hi ", ChatChannel.LOCAL).message);
        assertEquals(ChatChannel.TRADE, p.parse("$", ChatChannel.LOCAL).channel);
        assertEquals("", p.parse("$", ChatChannel.LOCAL).message);
        assertEquals(ChatChannel.TRADE, p.parse("plain", ChatChannel.TRADE).channel);   // empty prefix unused
        // With an empty global prefix, "!x" matches no prefix and falls back to the GLOBAL channel
        // passed in.
        assertEquals(ChatChannel.GLOBAL, new MessageParser("", "", "$").parse("!x", ChatChannel.GLOBAL).channel);
    }

    @Test
    void cooldownPerChannel() {
        CooldownTracker c = new CooldownTracker();
        UUID u = UUID.randomUUID();
        c.markSent(u, ChatChannel.GLOBAL, 1000L);
        // Expects a message sent at 1000 under a 5000 ms cooldown to leave 1000+5000-2000 = 4000
        // ms at 2000, none at 7000, and none for TRADE, which was never marked.
        assertEquals(4000L, c.remainingCooldown(u, ChatChannel.GLOBAL, 5000L, 2000L));
        assertEquals(0L, c.remainingCooldown(u, ChatChannel.GLOBAL, 5000L, 7000L));
        assertEquals(0L, c.remainingCooldown(u, ChatChannel.TRADE, 5000L, 2000L));
    }

    @Test
    void backoffDoublesUpToCeilingAndIntervalIsClamped() {
        // Expects delays of 5000 then 10000 ms, capped at 300000. An interval below 5000 is raised
        // to 5000, and a null interval gives 60000.
        assertEquals(5000L, Backoff.computeDelay(1, 0.5));
        assertEquals(10000L, Backoff.computeDelay(2, 0.5));
        assertEquals(300000L, Backoff.computeDelay(20, 0.5));
        assertEquals(5000L, Backoff.resolveInterval(1000L, false));
        assertEquals(60000L, Backoff.resolveInterval(null, false));
    }
}
