package com.zendeno.pickguard.reboot;

import java.util.regex.Pattern;

/**
 * Bukkit-free model of the PickGuardLink connection state machine, driven by heartbeat results
 * and failures.
 */
public final class LinkStatusTracker {

    /** Dashboard-reported link states. */
    public enum LinkState {
        /** No active token. */
        OFFLINE,
        /** Two consecutive unauthorized failures. */
        REVOKED,
        /** Token saved; verification in progress. */
        STARTING,
        /** The dashboard reports the state {@code not_connected}. */
        NOT_CONNECTED,
        /** Disabled on the dashboard. */
        DISABLED,
        /** The Discord bot is absent from the guild. */
        BOT_ABSENT,
        /** Enabled, but a plugin update is required. */
        OUTDATED,
        /** Ready. */
        READY,
        /** The link API is unreachable. */
        API_DOWN
    }

    /**
     * The fields are volatile so the getters can read without locking. Every mutation goes through
     * a synchronized method.
     */
    private volatile LinkState state = LinkState.OFFLINE;
    private volatile String inviteUrl;
    private volatile String guildName;
    /** serverTime - localTime in millis; stays 0 when the response carried no clock data. */
    private volatile long serverClockOffset;
    private volatile long lastCheckedAt;
    /** Time when {@link #state} last changed. */
    private volatile long stateSince;
    /** True when a failed attempt left the last known settled state displayed (see {@link #applyFailure}). */
    private volatile boolean lastKnownStale;
    /** True after {@link #completeStart} until the next heartbeat settles. */
    private volatile boolean checkingAfterRestart;
    /** Consecutive {@code unauthorized} responses; one is tolerated. */
    private int failureCount;

    /** The reinstall URL to show, only while {@link LinkState#BOT_ABSENT}; never returns a stale one. */
    public String getInviteUrl() {
        // Outside BOT_ABSENT this returns null even if a URL is still stored.
        return state == LinkState.BOT_ABSENT ? inviteUrl : null;
    }

    /** Time when the displayed state last changed. */
    public long getStateSince() {
        return stateSince;
    }

    /** Records whether a valid token exists; losing it drops back to OFFLINE, adopting a token resets to STARTING. */
    public synchronized void setActive(boolean active) {
        // Any token change resets the unauthorized streak and both display flags.
        this.failureCount = 0;
        this.lastKnownStale = false;
        this.checkingAfterRestart = false;
        if (!active) {
            // REVOKED survives deactivation, so the revoked reason stays shown instead of the
            // generic OFFLINE.
            if (state != LinkState.REVOKED) {
                setState(LinkState.OFFLINE, 0L);
            }
            return;
        }
        // a fresh token restarts the whole lifecycle: no stale link info survives the adoption
        setState(LinkState.STARTING, 0L);
        this.inviteUrl = null;
    }

    /**
     * Completes a {@link LinkState#STARTING} attempt that resolved to a settled state
     * (not_connected / disabled / bot_absent).
     *
     * <p>No-op unless {@code target} is settled and the tracker is still STARTING.
     */
    public synchronized boolean completeStart(LinkState target, String url, long serverNow) {
        // Returns false without touching any field.
        if (!isSettled(target) || this.state != LinkState.STARTING) {
            return false;
        }
        this.state = target;
        // A serverNow of zero or less means the time is unknown, and the local clock is used.
        this.stateSince = serverNow > 0 ? serverNow : System.currentTimeMillis();
        this.inviteUrl = target == LinkState.BOT_ABSENT ? sanitizeInviteUrl(url) : null;
        // This marks the settled state as carried over until the next heartbeat clears the flag.
        this.checkingAfterRestart = true;
        this.lastKnownStale = false;
        return true;
    }

    /** Folds a successful heartbeat into the model. */
    public synchronized LinkChange applyHeartbeat(RebootModels.HeartbeatResponse response, long localNow) {
        // The streak is reset before the null check, so a null response sent to applyFailure
        // starts a fresh streak instead of extending one.
        this.failureCount = 0;
        LinkState previous = this.state;
        if (response == null) {
            // treated like any other failed attempt
            return applyFailure(new ApiException(200, "bad_response", null), localNow);
        }
        // For example, server now 1_000_500 and local 1_000_000 give an offset of 500.
        if (response.now != null && response.now > 0) {
            this.serverClockOffset = response.now - localNow;
        }
        // A null guild name keeps the previously known one.
        if (response.guildName != null) {
            this.guildName = response.guildName;
        }
        this.lastCheckedAt = localNow;
        this.lastKnownStale = false;
        this.checkingAfterRestart = false;

        LinkState next;
        // Precedence: bot absent, then not_connected, then disabled, then update required, then
        // ready.
        if (Boolean.TRUE.equals(response.botAbsent)) {
            next = LinkState.BOT_ABSENT;
            String url = sanitizeInviteUrl(response.inviteUrl);
            // A missing or rejected URL keeps the previously sanitized one rather than clearing
            // it.
            if (url != null) {
                this.inviteUrl = url;
            }
        } else if ("not_connected".equals(response.state)) {
            next = LinkState.NOT_CONNECTED;
        } else if ("disabled".equals(response.state) || Boolean.FALSE.equals(response.enabled)) {
            next = LinkState.DISABLED;
        } else if (response.update != null && Boolean.TRUE.equals(response.update.required)) {
            next = LinkState.OUTDATED;
        } else {
            next = LinkState.READY;
        }
        if (next != LinkState.BOT_ABSENT) {
            this.inviteUrl = null;
        }
        // stateSince moves only on a real transition, so a steady state keeps its original
        // timestamp.
        if (next != previous) {
            setState(next, localNow);
        }

        // Bot transitions are reported ahead of a generic CHANGED so callers can react to them
        // specifically.
        if (next == LinkState.BOT_ABSENT && previous != LinkState.BOT_ABSENT) {
            return LinkChange.BOT_LEFT;
        }
        if (previous == LinkState.BOT_ABSENT && next != LinkState.BOT_ABSENT) {
            return LinkChange.BOT_BACK;
        }
        return previous == next ? LinkChange.NONE : LinkChange.CHANGED;
    }

    /** Folds a failed heartbeat into the model. */
    public synchronized LinkChange applyFailure(ApiException error, long localNow) {
        LinkState previous = this.state;
        if (error != null && error.isUnauthorized()) {
            // The streak is reset by any heartbeat, any non-unauthorized failure and setActive.
            this.failureCount++;
            // two in a row are needed to mark the token revoked
            if (this.failureCount >= 2) {
                // stateSince moves only on a real transition, as in applyHeartbeat.
                if (previous != LinkState.REVOKED) setState(LinkState.REVOKED, localNow);
                this.checkingAfterRestart = false;
                this.lastKnownStale = false;
                return previous == LinkState.REVOKED ? LinkChange.NONE : LinkChange.REVOKED;
            }
            // The first unauthorized response leaves the state and timestamp untouched.
            return LinkChange.NONE;
        }
        this.failureCount = 0;
        // With no token, or one already revoked, other failures change nothing.
        if (previous == LinkState.OFFLINE || previous == LinkState.REVOKED) {
            return LinkChange.NONE;
        }
        if (isSettled(previous)) {
            // keep the last known state and mark it stale
            this.lastKnownStale = true;
            return LinkChange.NONE;
        }
        // STARTING, READY and OUTDATED drop to API_DOWN. An existing API_DOWN keeps its original
        // stateSince.
        if (previous != LinkState.API_DOWN) {
            setState(LinkState.API_DOWN, localNow);
        }
        return previous == LinkState.API_DOWN ? LinkChange.NONE : LinkChange.CHANGED;
    }

    private void setState(LinkState next, long localNow) {
        this.state = next;
        // Callers pass 0 (as setActive does) to mean "use the wall clock".
        this.stateSince = localNow > 0 ? localNow : System.currentTimeMillis();
    }

    /**
     * The settled states: kept (and marked stale) when a later attempt fails.
     */
    public static boolean isSettled(LinkState state) {
        return state == LinkState.NOT_CONNECTED
                || state == LinkState.DISABLED
                || state == LinkState.BOT_ABSENT;
    }

    /** The current state if it is settled, or {@code null}. */
    public LinkState getStableState() {
        LinkState current = this.state;
        return isSettled(current) ? current : null;
    }

    /**
     * True while the state is STARTING, OUTDATED, READY or API_DOWN.
     */
    public boolean isActiveState() {
        switch (state) {
            case STARTING:
            case OUTDATED:
            case READY:
            case API_DOWN:
                return true;
            default:
                return false;
        }
    }

    /** The chat reason for the current state, or null when nothing should be said. */
    public String getStatusMessage() {
        switch (state) {
            case OFFLINE:
            case REVOKED:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "PickGuardLink \uac00 \ub514\uc2a4\ucf54\ub4dc \uc11c\ubc84\uc640 \uc5f0\uacb0\ub3fc \uc788\uc9c0 \uc54a\uc544\uc694."
                        + " \ucf58\uc194\uc5d0\uc11c \u00a7fpickguard link <\ucf54\ub4dc>\u00a7c \ub85c \uba3c\uc800 \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694.";
            case NOT_CONNECTED:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "\ud53d\uac00\ub4dc \ub300\uc2dc\ubcf4\ub4dc\uc5d0\uc11c \ub9c8\ud06c \uc11c\ubc84 \uc5f0\uacb0 \ud655\uc778\uc774 \uc544\uc9c1 \uc548 \ub05d\ub0ac\uc5b4\uc694.";
            case DISABLED:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "\uc7ac\ubd80\ud305 \uc608\uc57d \uae30\ub2a5\uc774 \uaebc\uc838 \uc788\uc5b4\uc694. \ud53d\uac00\ub4dc \ub300\uc2dc\ubcf4\ub4dc\uc5d0\uc11c \ucf1c \uc8fc\uc138\uc694.";
            case BOT_ABSENT:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "\ub514\uc2a4\ucf54\ub4dc \uc11c\ubc84\uc5d0 \ud53d\uac00\ub4dc \ubd07\uc774 \uc5c6\uc5b4\uc11c \uc9c0\uae08\uc740 \uc4f8 \uc218 \uc5c6\uc5b4\uc694. \ubd07\uc744 \ub2e4\uc2dc \ucd08\ub300\ud574 \uc8fc\uc138\uc694.";
            case OUTDATED:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "\uc774 \ud50c\ub7ec\uadf8\uc778\uc740 \ub108\ubb34 \uc61b\ub0a0 \ubc84\uc804\uc774\uc5d0\uc694. \ub300\uc2dc\ubcf4\ub4dc\uc5d0\uc11c \uc0c8 \ubc84\uc804\uc744 \ubc1b\uc544 \ubc14\uafd4 \uc8fc\uc138\uc694.";
            case API_DOWN:
                return "\u00a78[\u00a7b\uc7ac\ubd80\ud305\u00a78] \u00a7r\u00a7c"
                        + "\ud53d\uac00\ub4dc \uc11c\ubc84\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc5b4\uc694. \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc \ud574 \uc8fc\uc138\uc694.";
            default:
                return null;
        }
    }

    /** Human-readable current state (never a raw enum token). */
    public String getStatusLabel() {
        // Stale takes precedence over checking-after-restart. Only the settled states append this
        // suffix.
        String stale = lastKnownStale
                ? " (\ud53d\uac00\ub4dc \uc5f0\uacb0 \uc548 \ub428 \u2014 \ub9c8\uc9c0\ub9c9\uc73c\ub85c \uc54c\ub358 \uc0c1\ud0dc)"
                : checkingAfterRestart ? " (\uc7ac\uc2dc\uc791 \uc804 \uc0c1\ud0dc \u2014 \ud655\uc778 \uc911)" : "";
        switch (state) {
            case OFFLINE:
                return "\uc5f0\uacb0 \uc548 \ub428 (PickGuardLink)";
            case REVOKED:
                return "\uc5f0\uacb0 \ub04a\uae40";
            case STARTING:
                return "\ud655\uc778 \uc911";
            case NOT_CONNECTED:
                return "\uc5f0\uacb0 \ud655\uc778 \uc804" + stale;
            case DISABLED:
                return "\uaebc\uc9d0(\ub300\uc2dc\ubcf4\ub4dc)" + stale;
            case BOT_ABSENT:
                return "\ubd07 \uc5c6\uc74c \u2014 \ubaa8\ub450 \uba48\ucda4" + stale;
            case OUTDATED:
                return "\uc0c8 \ubc84\uc804 \ud544\uc694";
            case READY:
                return "\uc900\ube44\ub428";
            case API_DOWN:
            default:
                return "\ud53d\uac00\ub4dc \uc5f0\uacb0 \uc548 \ub428";
        }
    }

    // -------------------------------------------------------------------------
    // invite URL handling
    // -------------------------------------------------------------------------

    private static final Pattern INVITE_URL_PATTERN = Pattern.compile(
            "^https://(?:(?:www\\.|ptb\\.|canary\\.)?discord(?:app)?\\.com|(?:[a-z0-9-]+\\.)?vendor\\.example)/[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*$");

    /**
     * Returns the trimmed {@code url} only when it is a reasonable reinstall link, else {@code null}.
     *
     * <p>It must be https to an allowed host, at most 512 characters, with no whitespace.
     */
    public static String sanitizeInviteUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        // The 512-character cap and the anchored pattern allow only https, the listed host forms
        // and URL-safe characters. Whitespace is rejected, and so is a port, because the host must
        // be followed directly by '/'.
        if (trimmed.isEmpty() || trimmed.length() > 512 || !INVITE_URL_PATTERN.matcher(trimmed).matches()) {
            return null;
        }
        return trimmed;
    }

    /** What changed as a result of a heartbeat or failure. */
    public enum LinkChange {
        NONE, BOT_LEFT, BOT_BACK, REVOKED, CHANGED
    }
}
