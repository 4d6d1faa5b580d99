/*
 * Holds at most one pending punishment per sender, waiting for that sender to repeat a short
 * random code. createPending stores a new entry and replaces any earlier one; consume removes the
 * entry on a match or on expiry; findCode only reads; purgeExpired sweeps out old entries. All
 * four synchronize on the instance, which guards the shared map.
 */
package com.zendeno.pickguard.punish;

import com.zendeno.pickguard.punish.PunishMessages.Action;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class PendingConfirmations {

    public enum Origin { OP_TARGET, BOT, IP_ONLY }

    /**
     * Immutable snapshot of the action to run once the code is confirmed; the duration is stored
     * both in milliseconds and in minutes, as the caller passed them.
     */
    public static final class PendingConfirmation {
        public final Origin origin;
        public final Action action;
        public final String targetUuid;
        public final String targetName;
        public final long durationMs;
        public final long durationMinutes;
        public final String reason;
        public final String confirmToken;
        public final String confirmCode;
        public final long expiresAt;

        PendingConfirmation(Origin origin, Action action, String targetUuid, String targetName,
                long durationMs, long durationMinutes, String reason, String confirmToken,
                String confirmCode, long expiresAt) {
            this.origin = origin;
            this.action = action;
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            this.durationMs = durationMs;
            this.durationMinutes = durationMinutes;
            this.reason = reason;
            this.confirmToken = confirmToken;
            this.confirmCode = confirmCode;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * NONE covers both a missing entry and a wrong code, and in both cases the result carries no
     * pending value.
     */
    public enum ConfirmStatus { NONE, MATCH, EXPIRED }

    public static final class ConfirmResult {
        public final ConfirmStatus status;
        public final PendingConfirmation pending;

        ConfirmResult(ConfirmStatus status, PendingConfirmation pending) {
            this.status = status;
            this.pending = pending;
        }
    }

    private final Map<String, PendingConfirmation> pending = new HashMap<>();
    private final Random random;

    public PendingConfirmations() { this(new SecureRandom()); }

    /**
     * Lets a caller supply its own Random, for example a seeded one; the public constructor uses
     * SecureRandom.
     */
    PendingConfirmations(Random random) { this.random = random; }

    public synchronized PendingConfirmation createPending(String senderId, Origin origin, Action action,
            String targetUuid, String targetName, long durationMs, long durationMinutes, String reason,
            String confirmToken, long ttlMillis, long nowMillis) {
        // A non-positive TTL falls back to 60,000 ms, and any other TTL is capped at 300,000 ms: a
        // TTL of 600,000 gives an expiry of now + 300,000.
        long expiration = ttlMillis <= 0L ? 60_000L : Math.min(ttlMillis, 5 * 60_000L);
        PendingConfirmation value = new PendingConfirmation(origin, action, targetUuid, targetName, durationMs,
                durationMinutes, reason == null ? "" : reason, confirmToken, generateCode(), nowMillis + expiration);
        // Replacing the earlier entry means only the sender's most recent code can ever match.
        pending.put(senderId, value);
        return value;
    }

    public synchronized ConfirmResult consume(String senderId, String code, long nowMillis) {
        PendingConfirmation value = pending.get(senderId);
        if (value == null) return new ConfirmResult(ConfirmStatus.NONE, null);
        // The comparison is strict, so a code is still accepted at exactly expiresAt.
        if (nowMillis > value.expiresAt) {
            pending.remove(senderId);
            return new ConfirmResult(ConfirmStatus.EXPIRED, value);
        }
        // Input such as " ab2c " becomes "AB2C", which can match, because generated codes are
        // uppercase.
        String normalizedCode = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // A wrong code leaves the entry in place, so the sender can retry until it expires.
        if (!value.confirmCode.equals(normalizedCode)) return new ConfirmResult(ConfirmStatus.NONE, null);
        pending.remove(senderId);
        return new ConfirmResult(ConfirmStatus.MATCH, value);
    }

    public synchronized String findCode(String senderId, long nowMillis) {
        PendingConfirmation value = pending.get(senderId);
        // Unlike consume, this leaves an expired entry in the map and just reports null.
        return value == null || nowMillis > value.expiresAt ? null : value.confirmCode;
    }

    public synchronized void purgeExpired(long nowMillis) {
        // Removing through the iterator is what allows deletion during the loop without a
        // ConcurrentModificationException.
        Iterator<PendingConfirmation> iterator = pending.values().iterator();
        while (iterator.hasNext()) if (nowMillis > iterator.next().expiresAt) iterator.remove();
    }

    private String generateCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder(4);
        for (int i = 0; i < 4; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }

}
