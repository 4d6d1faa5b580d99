/*
 * Chooses which names go into the next link-check batch, given the online names and the recently
 * joined names. Recent names, plus requeued names that are still online, are due every 3 s and
 * fill the batch first. Other online names are due every 10 s, but once a batch is being formed,
 * any of them last checked 5 s or more ago ride along. A batch holds at most 100 names, and a
 * non-empty plan runs at most once per 2 s. Failures open a backoff window through
 * scheduleBackoff, which plan honours until resetBackoff, clear or trigger. Every public method is
 * synchronized, so lastSeen, pending and the timing fields change together.
 */
package com.zendeno.pickguard.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LinkCheckPlanner {
    private static final long ONLINE_INTERVAL_MS = 10000L;
    private static final long RECENT_INTERVAL_MS = 3000L;
    private static final long RECENT_FRESH_MS = 5000L;
    private static final long BACKOFF_MIN_MS = 3000L;
    private static final long BACKOFF_MAX_MS = 60000L;
    private static final long JITTER_MS = 300L;
    private static final long NOT_FOUND_BACKOFF_MS = 600000L;
    /**
     * A quarter of Long.MIN_VALUE, so now minus this value stays within long range. For a positive
     * now, the difference is about now plus 2.3e18, which keeps the 2-second spacing test from
     * overflowing.
     */
    private static final long FAR_PAST_MS = Long.MIN_VALUE / 4;

    /**
     * Time each name was last put into a batch. A missing name counts as never checked: it is due
     * at once and sorts first.
     */
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();
    /**
     * Names handed to requeue, kept in insertion order. They leave when chosen for a batch or when
     * no longer online.
     */
    private final Set<String> pending = new LinkedHashSet<String>();
    private long lastPlanAt = FAR_PAST_MS;
    private long nextAllowedAt = FAR_PAST_MS;
    /**
     * Consecutive failures, capped at 16 in scheduleBackoff and reset to 0 by a success.
     */
    private int failureCount;

    public synchronized List<String> plan(long now, Collection<String> online, Collection<String> recentNames) {
        // Both early exits return before any pruning, so lastSeen and pending stay untouched while
        // plan is held back.
        if (now < nextAllowedAt) {
            return Collections.emptyList();
        }
        // lastPlanAt only moves when plan gets past the due checks below, and such a plan always
        // returns at least one name.
        if (now - lastPlanAt < 2000L) {
            return Collections.emptyList();
        }

        Set<String> onlineSet = new HashSet<String>();
        if (online != null) {
            for (String name : online) {
                if (name != null) {
                    onlineSet.add(name);
                }
            }
        }

        Set<String> recentSet = new LinkedHashSet<String>();
        if (recentNames != null) {
            for (String name : recentNames) {
                if (name != null) {
                    recentSet.add(name);
                }
            }
        }
        // A requeued name that is online is treated as recent, so it gets the 3 s cadence and a
        // place at the front of the batch.
        for (String name : pending) {
            if (onlineSet.contains(name)) {
                recentSet.add(name);
            }
        }

        // Forgets names that are neither online nor recent. This keeps the map bounded, and a
        // returning name counts as never checked.
        Iterator<String> seenIterator = lastSeen.keySet().iterator();
        while (seenIterator.hasNext()) {
            String name = seenIterator.next();
            if (!onlineSet.contains(name) && !recentSet.contains(name)) {
                seenIterator.remove();
            }
        }
        // A requeue for a name that is not online is lost on the next plan that gets this far.
        pending.retainAll(onlineSet);

        // The 3 s interval less the 300 ms jitter means a recent name is due 2700 ms after its
        // last check.
        boolean recentDue = false;
        for (String name : recentSet) {
            if (isDue(name, now, RECENT_INTERVAL_MS)) {
                recentDue = true;
                break;
            }
        }

        List<String> freshOnline = new ArrayList<String>();
        boolean onlineDue = false;
        for (String name : onlineSet) {
            if (recentSet.contains(name)) {
                continue;
            }
            freshOnline.add(name);
            if (!onlineDue && isDue(name, now, ONLINE_INTERVAL_MS)) {
                onlineDue = true;
            }
        }
        // No batch unless at least one recent name is due or one online-only name is due at 10 s,
        // which is 9700 ms with jitter.
        if (!recentDue && !onlineDue) {
            return Collections.emptyList();
        }

        List<String> chosen = new ArrayList<String>();
        List<String> orderedRecent = new ArrayList<String>(recentSet);
        sortByLastChecked(orderedRecent);
        // Once a batch is formed, every recent name is taken whether due or not, oldest check
        // first. With 100 or more recent names, no online-only name fits.
        for (String name : orderedRecent) {
            if (chosen.size() >= 100) {
                break;
            }
            chosen.add(name);
        }
        sortByLastChecked(freshOnline);
        for (String name : freshOnline) {
            if (chosen.size() >= 100) {
                break;
            }
            // Online-only names fill the rest only if last checked at least 4700 ms ago.
            if (isDue(name, now, RECENT_FRESH_MS)) {
                chosen.add(name);
            }
        }

        // Stamping each chosen name with now restarts its intervals from this plan.
        for (String name : chosen) {
            lastSeen.put(name, now);
        }
        pending.removeAll(chosen);
        lastPlanAt = now;
        return chosen;
    }

    public synchronized void requeue(String name) {
        if (name == null) {
            return;
        }
        lastSeen.remove(name);
        pending.add(name);
    }

    /**
     * Clearing the streak makes the next failure start again at the 3 s minimum delay.
     */
    public synchronized void resetBackoff(long now) {
        failureCount = 0;
        nextAllowedAt = FAR_PAST_MS;
    }

    public synchronized void scheduleBackoff(long now, boolean rateLimited, boolean notFound) {
        // The delay doubles from 3 s up to the 60 s cap: 3, 6, 12, 24, 48, then 60. A rate limit
        // raises it to at least 15 s, and not-found replaces it with 10 minutes.
        failureCount = Math.min(failureCount + 1, 16);
        long delay = BACKOFF_MIN_MS;
        for (int i = 1; i < failureCount && delay < BACKOFF_MAX_MS; i++) {
            delay *= 2L;
        }
        delay = Math.min(delay, BACKOFF_MAX_MS);
        if (rateLimited) {
            delay = Math.max(delay, 15000L);
        }
        if (notFound) {
            delay = NOT_FOUND_BACKOFF_MS;
        }
        // Example: a third failure that is rate limited gives 12 s raised to 15 s, so plan returns
        // empty until now plus 15000.
        nextAllowedAt = now + delay;
    }

    /**
     * Unlike trigger, this keeps lastPlanAt, so the 2-second spacing still holds for the next
     * plan.
     */
    public synchronized void clear() {
        lastSeen.clear();
        pending.clear();
        failureCount = 0;
        nextAllowedAt = FAR_PAST_MS;
    }

    /**
     * Makes the next plan run at once: every name counts as never checked, and neither the backoff
     * nor the 2-second spacing holds it back. Requeued names stay queued.
     */
    public synchronized void trigger() {
        lastSeen.clear();
        failureCount = 0;
        nextAllowedAt = FAR_PAST_MS;
        lastPlanAt = FAR_PAST_MS;
    }

    private boolean isDue(String name, long now, long intervalMs) {
        Long checked = lastSeen.get(name);
        // The 300 ms jitter lets a check that lands slightly early still count as due, instead of
        // waiting one more tick.
        return checked == null || now - checked.longValue() >= intervalMs - JITTER_MS;
    }

    /**
     * Never-checked names sort first, as Long.MIN_VALUE, then the oldest check times. Ties are
     * broken by name, so the order is deterministic.
     */
    private void sortByLastChecked(List<String> names) {
        Collections.sort(names, new Comparator<String>() {
            public int compare(String left, String right) {
                Long leftSeen = lastSeen.get(left);
                Long rightSeen = lastSeen.get(right);
                long leftTime = leftSeen == null ? Long.MIN_VALUE : leftSeen.longValue();
                long rightTime = rightSeen == null ? Long.MIN_VALUE : rightSeen.longValue();
                return leftTime != rightTime ? (leftTime < rightTime ? -1 : 1) : left.compareTo(right);
            }
        });
    }
}
