/*
 * Runs the periodic link check. Once a second, after a 1-second delay, check asks the planner for
 * a batch, fetches link records for it through the backend, and reports each returned name as
 * linked or not. LinkBackend supplies the enabled flag, the name lists, the remote fetch, the
 * result sink and logging. Failed fetches feed the planner's backoff, and a successful fetch
 * resets it. When the backend goes from enabled to disabled, planner state is cleared once.
 */
package com.zendeno.pickguard.link;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class LinkVerifier {
    private final LinkBackend backend;
    private final LinkCheckPlanner planner = new LinkCheckPlanner();
    /**
     * volatile so start and stop, possibly on different threads, see the latest task handle.
     */
    private volatile ScheduledFuture<?> future;
    /**
     * Records whether the previous check ran enabled, so planner.clear runs only on the
     * enabled-to-disabled transition and not on every disabled tick.
     */
    private volatile boolean wasLinked;

    LinkVerifier(LinkBackend backend) {
        this.backend = backend;
    }

    void start(ScheduledExecutorService scheduler) {
        // Stopping first means calling start twice never leaves two repeating tasks.
        stop();
        try {
            future = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // With scheduleWithFixedDelay, an exception escaping run cancels all later
                    // runs, so catching Throwable here keeps the loop alive.
                    try {
                        check(System.currentTimeMillis());
                    } catch (Throwable exc) {
                        backend.logWarning("인증 확인 중 오류: " + exc);
                    }
                }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exc) {
            // 스케줄러가 작업을 받지 않으면 주기 확인 없이 넘어간다.
        }
    }

    void stop() {
        ScheduledFuture<?> activeFuture = future;
        if (activeFuture != null) {
            // cancel(false) lets a check that is already running finish instead of interrupting
            // it.
            activeFuture.cancel(false);
        }
        future = null;
    }

    void requeue(String name) {
        // Names are keyed by their formatUuid form; input it turns into null is ignored.
        String uuid = TextUtils.formatUuid(name);
        if (uuid != null) {
            planner.requeue(uuid);
        }
    }

    LinkCheckPlanner getPlanner() {
        return planner;
    }

    void check(long now) {
        if (!backend.isEnabled()) {
            if (wasLinked) {
                planner.clear();
            }
            wasLinked = false;
            return;
        }
        wasLinked = true;
        // An empty batch means backoff, the 2-second spacing, or nothing being due, and no request
        // is made.
        List<String> batch = planner.plan(now, backend.getOnlineNames(), backend.getRecentNames());
        if (batch.isEmpty()) {
            return;
        }
        Map<String, LinkModels.DiscordLink> response;
        try {
            response = backend.fetchLinks(batch);
            if (response == null) {
                // A null response is treated as an API failure with status 200 and "bad_response",
                // so it backs off like any other error.
                throw new ApiException(200, "bad_response", null);
            }
        } catch (ApiException exc) {
            // HTTP 429 applies the 15 s rate-limit floor, and a not-found error sets the 10-minute
            // delay.
            planner.scheduleBackoff(now, exc.status == 429, exc.isNotFound());
            backend.logWarning("인증 확인(/linked) 실패: " + exc.errorCode
                    + (exc.status > 0 ? " (HTTP " + exc.status + ")" : ""));
            return;
        } catch (RuntimeException exc) {
            planner.scheduleBackoff(now, false, false);
            backend.logWarning("인증 확인(/linked) 실패: " + exc);
            return;
        }
        planner.resetBackoff(now);
        // Response keys are formatted the same way as requeued names so they can match batch
        // entries.
        Map<String, LinkModels.DiscordLink> normalizedResponse = normalizeKeys(response);
        for (String name : batch) {
            // Names missing from the response keep their current state. Present with a null value
            // means not linked; non-null means linked.
            if (!normalizedResponse.containsKey(name)) {
                continue;
            }
            backend.setLinked(name, normalizedResponse.get(name) != null);
        }
    }

    /**
     * When several raw keys format to the same key, a non-null value replaces whatever is stored,
     * and a null is stored only if the key is still absent. Example: a null entry and a link entry
     * for the same formatted key yield the link, in either order.
     */
    static Map<String, LinkModels.DiscordLink> normalizeKeys(Map<String, LinkModels.DiscordLink> response) {
        Map<String, LinkModels.DiscordLink> normalized = new HashMap<String, LinkModels.DiscordLink>();
        if (response == null) {
            return normalized;
        }
        for (Map.Entry<String, LinkModels.DiscordLink> entry : response.entrySet()) {
            String key = TextUtils.formatUuid(entry.getKey());
            if (key == null) {
                continue;
            }
            if (entry.getValue() != null || !normalized.containsKey(key)) {
                normalized.put(key, entry.getValue());
            }
        }
        return normalized;
    }

    interface LinkBackend {
        boolean isEnabled();

        Collection<String> getOnlineNames();

        Collection<String> getRecentNames();

        Map<String, LinkModels.DiscordLink> fetchLinks(List<String> names) throws ApiException;

        void setLinked(String name, boolean linked);

        void logWarning(String message);
    }
}
