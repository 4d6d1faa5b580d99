/*
 * Unit tests that call the parsing, cache lookup, login decision and link-state code directly,
 * with no host or dashboard. Each test builds its own BanCache, request or LinkStatus. Several of
 * them assert a sequence in which later calls depend on state left by earlier ones, such as the
 * run of 401 errors in LinkStatus.
 */
package com.zendeno.pickguard.punish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the commands and the login check rest on, called directly. */
class PunishRulesTest {

    @Test
    void durationsAddUpFromOneMinuteToOneYear() {
        // Results are minutes: 1d2h = 1440 + 120 = 1560, 2주 = 14 × 1440 = 20160, 1y = 365 × 1440 =
        // 525600.
        assertEquals(1560, DurationParser.parse("1d2h"));
        assertEquals(20160, DurationParser.parse("2주"));
        assertEquals(30, DurationParser.parse("30min"));
        assertEquals(525600, DurationParser.parse("1y"));
        // 1y1m goes past the one-year limit, 0m is below one minute and a negative part is
        // refused; each gives -1.
        assertEquals(-1, DurationParser.parse("1y1m"));
        assertEquals(-1, DurationParser.parse("0m"));
        assertEquals(-1, DurationParser.parse("1d-2h"));
        // 1500 minutes = 1440 + 60, formatted as one day and one hour.
        assertEquals("1일 1시간", DurationParser.format(1500));
    }

    @Test
    void parserChecksEachCommandsArguments() {
        // 3x is no duration, the same error that makes the console tempban refuse it.
        assertEquals(PunishmentParser.ParseError.BAD_DURATION,
                PunishmentParser.parse(PunishMessages.Action.TEMPBAN, new String[] {"Steve", "3x", "욕설"}).error);
        assertEquals(PunishmentParser.ParseError.USAGE,
                PunishmentParser.parse(PunishMessages.Action.WARN, new String[] {"Steve"}).error);
        // The space and the ! make the name invalid.
        assertEquals(PunishmentParser.ParseError.BAD_NAME,
                PunishmentParser.parse(PunishMessages.Action.BAN, new String[] {"St eve!", "욕설"}).error);
        assertEquals(3, PunishmentParser.parse(PunishMessages.Action.UNWARN, new String[] {"Steve", "#3"}).warnNumber);
        // #0 is refused, since warning numbers start at 1.
        assertEquals(PunishmentParser.ParseError.BAD_NUMBER,
                PunishmentParser.parse(PunishMessages.Action.UNWARN, new String[] {"Steve", "#0"}).error);
        // A 32-digit dashless uuid is turned into lowercase dashed form, the address-like word is
        // left out of the reason and the extra spaces before the last word are collapsed.
        PunishmentParser.ParsedPunishment ban = PunishmentParser.parse(PunishMessages.Action.BAN,
                new String[] {"069A79F444E94726A5BEFCA90E38AAF5", "1.2.3.4", "에서", "  도배"});
        assertEquals("069a79f4-44e9-4726-a5be-fca90e38aaf5", ban.targetUuid);
        assertFalse(ban.reason.contains("1.2.3.4"), ban.reason);
        assertTrue(ban.reason.endsWith("에서 도배"), ban.reason);
        // Confirm codes are upper-cased, so ab12 matches AB12.
        assertEquals("AB12", PunishmentParser.parse(PunishMessages.Action.CONFIRM, new String[] {"ab12"}).confirmCode);
        assertFalse(PunishmentParser.parse(PunishMessages.Action.ADMIN, new String[] {"restart"}).isValid());
        // A namespaced label still maps to its action.
        assertEquals(PunishMessages.Action.CONFIRM, PunishMessages.Action.parse("pickguardpunish:pgok"));
    }

    private static PunishModel.BanRecord record(long id, String kind, String uuid, String name, String pk) {
        PunishModel.BanRecord r = new PunishModel.BanRecord();
        r.id = id;
        r.no = (int) id;
        r.kind = kind;
        if (uuid != null) r.uuids.add(uuid);
        if (name != null) r.names.add(name);
        if (pk != null) r.pks.add(PunishModel.PkEntry.of(pk, null));
        return r;
    }

    private static final String A = "00000000-0000-0000-0000-00000000000a";
    private static final String B = "00000000-0000-0000-0000-00000000000b";

    @Test
    void cacheMatchesUuidBeforeNameBeforeIpAndSkipsOpsAndTunnelKeys() {
        BanCache cache = new BanCache();
        cache.replaceAll(List.of(record(1, "ban", null, "Alex", "k1"), record(2, "tempban", A, null, null),
                record(3, "warn", B, null, null)), 5);
        assertEquals(2, cache.size(), "only ban kinds are kept");
        // A carries the tempban by uuid and the name alex matches the ban, but the uuid match is
        // reported first.
        BanCache.LookupResult hit = cache.lookup(A, "alex", List.of("k1"), false, BanCache.ConnectMode.ONLINE, 0);
        assertEquals(PunishMessages.TargetType.UUID, hit.match.type);
        // Name matching ignores case: ALEX hits record 1.
        assertEquals(PunishMessages.TargetType.NAME,
                cache.lookup(B, "ALEX", List.of(), false, BanCache.ConnectMode.ONLINE, 0).match.type);
        // Only the address key k1 matches here.
        assertEquals(PunishMessages.TargetType.IP,
                cache.lookup(B, "Steve", List.of("k1"), false, BanCache.ConnectMode.ONLINE, 0).match.type);
        // The true flag marks an op, which skips IP matches.
        assertNull(cache.lookup(B, "Steve", List.of("k1"), true, BanCache.ConnectMode.ONLINE, 0).match, "ops skip IP");
        // Whitelisting K1 removes the k1 match, so whitelist keys compare ignoring case.
        cache.setWhitelist(List.of("K1"));
        assertNull(cache.lookup(B, "Steve", List.of("k1"), false, BanCache.ConnectMode.ONLINE, 0).match);
    }

    @Test
    void loginCheckAsksOnlineOnlyWhenStaleAndFailsOpen() {
        BanCache cache = new BanCache();
        PunishEvaluator.DecisionRequest req = new PunishEvaluator.DecisionRequest();
        req.enforcing = true;
        req.checkLive = true;
        req.now = 100_000L;
        // The last sync was 20 s before now.
        req.lastSyncAt = 80_000L;
        req.uuid = A;
        req.name = "Alex";
        int[] asked = {0};
        PunishEvaluator.OnlineChecker deny = () -> {
            asked[0]++;
            PunishModel.CheckResponse r = new PunishModel.CheckResponse();
            r.allow = false;
            r.ban = new PunishModel.BanEntry();
            r.ban.no = 7;
            r.ban.kind = "tempban";
            r.ban.match = "ip";
            return r;
        };
        // A recent sync leaves the decision to the cache, and the empty cache allows.
        assertTrue(PunishEvaluator.evaluate(req, cache, deny).allowed, "synced 20 s ago: no online check");
        assertEquals(0, asked[0]);
        // forceCheck asks online whatever the sync age; the tempban answer matched by ip gives a
        // denial that is not permanent.
        req.forceCheck = true;
        PunishEvaluator.Decision denied = PunishEvaluator.evaluate(req, cache, deny);
        assertFalse(denied.allowed);
        assertEquals(PunishMessages.TargetType.IP, denied.matchType);
        assertFalse(denied.permanent);
        // A checker that throws ApiException lets the player in.
        assertTrue(PunishEvaluator.evaluate(req, cache, () -> {
            throw new ApiException(0, "timeout", null);
        }).allowed);
        // Without enforcement the player is allowed without asking.
        req.enforcing = false;
        assertTrue(PunishEvaluator.evaluate(req, cache, deny).allowed);
        // Only the forced call reached deny; the first call skipped it and the throwing lambda is
        // a different checker.
        assertEquals(1, asked[0]);
    }

    @Test
    void linkStatusFollowsHeartbeatsAndRevokesOnSecond401() {
        LinkStatus status = new LinkStatus();
        // Starts every test from the same fresh state.
        status.reset(true);
        PunishModel.HeartbeatResponse res = new PunishModel.HeartbeatResponse();
        res.botAbsent = true;
        res.state = "disabled";
        res.inviteUrl = "https://discord.com/invite/abc";
        // botAbsent takes precedence over the disabled state and reports BOT_LEFT.
        assertEquals(LinkStatus.TransitionResult.BOT_LEFT, status.applyResponse(res, 1L));
        assertEquals("https://discord.com/invite/abc", status.getInviteUrl());
        // A 500 changes nothing.
        assertEquals(LinkStatus.TransitionResult.NONE, status.applyError(new ApiException(500, "x", null), 2L));
        assertEquals(LinkStatus.State.BOT_ABSENT, status.getState(), "an outage keeps the last blocked state");
        res.botAbsent = null;
        res.state = null;
        res.update = new PunishModel.UpdateInfo();
        res.update.required = true;
        // A null botAbsent counts as the bot being back, and update.required then sets OUTDATED.
        assertEquals(LinkStatus.TransitionResult.BOT_BACK, status.applyResponse(res, 3L));
        assertEquals(LinkStatus.State.OUTDATED, status.getState());
        assertTrue(status.isEnforcing(), "outdated still enforces bans");
        // The first 401 is tolerated and only the second revokes, after which nothing is enforced.
        assertEquals(LinkStatus.TransitionResult.NONE, status.applyError(new ApiException(401, "unauthorized", null), 4L));
        assertEquals(LinkStatus.TransitionResult.REVOKED, status.applyError(new ApiException(401, "unauthorized", null), 5L));
        assertFalse(status.isEnforcing());
    }
}
