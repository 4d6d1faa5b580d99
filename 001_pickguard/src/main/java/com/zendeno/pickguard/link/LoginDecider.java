package com.zendeno.pickguard.link;

/**
 * Pure join-gate decision core: given the mode and the latest settings, what
 * happens to a joining player. Uses no Bukkit types; the listener supplies the
 * fetcher and applies the result.
 */
public final class LoginDecider {

    public enum Status {
        /** allow the join. */
        ALLOW,
        /** deny — the player is not linked. */
        NOT_LINKED,
        /** deny — the API is unreachable or returned garbage (fail-closed). */
        API_DOWN,
        /** deny — asked to retry or rate-limited. */
        RETRY_LATER,
        /** deny — the API rejected the request (see {@link Decision#message}). */
        REJECTED
    }

    public static final class Decision {
        public final Status status;
        /** Detail text from the API for the kick message, or null. */
        public final String message;
        /** Short machine reason for debug logging. */
        public final String reason;
        /**
         * True when the API reported the credential as unauthorized; the caller
         * marks the link unpaired.
         */
        public final boolean revoked;

        Decision(Status status, String message, String reason, boolean revoked) {
            this.status = status;
            this.message = message;
            this.reason = reason;
            this.revoked = revoked;
        }
    }

    /** Source of a single pre-login response. */
    public interface Fetcher {
        LinkModels.AccessDecision fetch() throws ApiException;
    }

    /**
     * @param paired              the link is active
     * @param settings            the latest server settings; may be null
     * @param configFailOpen      the config fail-open, used when the settings have no override
     * @param bypassed            OP / bypass-list player
     * @param recentlyAllowed     the join tracker saw an API allow for this player within the short cache window
     * @param knownPlayer         the player has a linked record within the known-player window
     * @param fetch               the pre-login API probe (only called on a cache miss)
     */
    public static Decision decide(boolean paired, LinkModels.Settings settings,
                                  boolean configFailOpen, boolean bypassed,
                                  boolean recentlyAllowed, boolean knownPlayer, Fetcher fetch) {
        // Order matters. Unpaired, non-kick mode, bypass and the recent-join cache all allow
        // without calling fetch.
        if (!paired) return allowWith("unpaired");
        if (settings == null || !settings.isKickMode()) {
            return allowWith("not-required");
        }
        if (bypassed) return allowWith("bypass");
        if (recentlyAllowed) return allowWith("cached");
        // A non-null per-server failOpen overrides the config value.
        boolean failOpen = settings.failOpen != null ? settings.failOpen : configFailOpen;
        try {
            LinkModels.AccessDecision decision = fetch.fetch();
            if (decision == null) {
                // A null response becomes status 200 "bad_response". isTransient counts 200 as
                // transient, so it follows the fail-open path.
                throw new ApiException(200, "bad_response", null);
            }
            if (decision.allow) return allowWith("api-allow");
            if (Boolean.TRUE.equals(decision.retry)) {
                // A known player is let in even when the API asks to retry.
                if (knownPlayer) return allowWith("known-linked:retry");
                return new Decision(Status.RETRY_LATER, decision.message, "api-retry", false);
            }
            return new Decision(Status.NOT_LINKED, decision.message, "api-deny", false);
        } catch (ApiException e) {
            // Checked before 429 and the transient branch, so an unauthorized credential always
            // allows with revoked set.
            if (e.isUnauthorized()) {
                // Credential rejected — allow, and let the caller mark the link unpaired.
                return new Decision(Status.ALLOW, null, "revoked", true);
            }
            // 429 is 4xx and would otherwise fall to REJECTED, so it is handled first.
            if (e.status == 429) {
                if (knownPlayer) return allowWith("known-linked:" + e.errorCode);
                return new Decision(Status.RETRY_LATER, null, "rate-limited", false);
            }
            if (isTransient(e)) { // anything outside 4xx: 5xx, network, bad response
                if (failOpen) return allowWith("fail-open:" + e.errorCode);
                // A known player is still let in while the API is down.
                if (knownPlayer) return allowWith("known-linked:" + e.errorCode);
                return new Decision(Status.API_DOWN, null, "fail-closed:" + e.errorCode, false);
            }
            // Any other 4xx is terminal: deny and surface the server detail.
            return new Decision(Status.REJECTED, e.detail, "rejected:" + e.errorCode, false);
        }
    }

    /** True for any status outside 4xx — the only errors that may fail open. */
    static boolean isTransient(ApiException e) {
        // Examples: 200 and 503 are transient; 404 is not.
        return e.status < 400 || e.status >= 500;
    }

    static Decision allowWith(String reason) {
        return new Decision(Status.ALLOW, null, reason, false);
    }
}
