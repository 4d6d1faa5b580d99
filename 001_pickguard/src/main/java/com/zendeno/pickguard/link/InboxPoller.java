/*
 * Polls an inbox source on a daemon thread and hands each fetched page's items to the source.
 * start() launches runLoop, which calls poll() and then waits for the delay that poll returns.
 * stop() clears running, drops the worker reference and interrupts the thread. poll() counts
 * consecutive failures to size its backoff and to limit how often messages are shown, and it
 * advances the cursor only from pages fetched since the latest reset(). wake() cuts a pending wait
 * short, and reset() calls it so a fetch with a null cursor happens soon.
 */
package com.zendeno.pickguard.link;

import java.util.Collections;
import java.util.List;
import java.util.Random;

final class InboxPoller {
    private final InboxSource source;
    private final Random random = new Random();
    private final Object lock = new Object();
    private volatile boolean running;
    /**
     * Set by wake() under lock and consumed by waitFor, so a request made while poll() runs ends
     * the next allowed wait at once.
     */
    private volatile boolean wakeRequested;
    private volatile String cursor;
    /** reset() 마다 늘어난다 — 그 전에 시작한 fetch 의 cursor 는 버린다. */
    private volatile int resets;
    /**
     * Consecutive failed fetches, zeroed by success, a not-ready source, an unauthorized response
     * or reset(); it drives backoff growth and message throttling.
     */
    private int failures;
    /**
     * Limits the 404/405 notice to once per run of such failures.
     */
    private boolean unsupportedNotified;
    private volatile Thread worker;

    InboxPoller(InboxSource source) {
        this.source = source;
    }

    void reset() {
        resets++;
        cursor = null;
        failures = 0;
        unsupportedNotified = false;
        wake();
    }

    long poll(long nowMs) {
        if (!source.isReady()) {
            failures = 0;
            return 5000L;
        }

        LinkJson.InboxResponse page;
        // The reset count is read before the fetch so a reset() during the request can be detected
        // afterwards.
        int resetsAtFetch = resets;
        try {
            page = source.fetchPage(cursor);
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                source.onUnauthorized();
                failures = 0;
                return 5000L;
            }

            failures++;
            long delay = backoffDelay(failures, e.status, random.nextDouble());
            // A 404 or 405 shows its notice once and gets the five-minute delay from backoffDelay.
            if (e.status == 404 || e.status == 405) {
                if (!unsupportedNotified) {
                    unsupportedNotified = true;
                    source.showMessage("픽가드 서버가 아직 디스코드 연동(받은 편지함)을 지원하지 않아요 — 5분 뒤 다시 확인할게요.");
                }
            } else if (failures == 1 || failures % 10 == 0) {
                source.showMessage("디스코드 연동 소식을 받지 못했어요 ("
                        + e.errorCode + (e.status > 0 ? ", HTTP " + e.status : "") + ") — "
                        + (delay / 1000L) + "초 뒤 다시 시도할게요.");
            }
            return delay;
        } catch (RuntimeException e) {
            failures++;
            source.logError("받은 편지함(/inbox) 오류: " + e);
            return backoffDelay(failures, 0, random.nextDouble());
        }

        if (failures > 0) {
            source.logError("받은 편지함(/inbox) 다시 연결됐어요");
        }
        failures = 0;
        unsupportedNotified = false;

        if (page == null) {
            return 1000L;
        }
        String nextCursor = page.cursor;
        // A blank or over-512-character cursor is ignored and the previous cursor is reused on the
        // next fetch. A page fetched before a reset() does not bring its cursor back.
        if (resetsAtFetch == resets && nextCursor != null && !nextCursor.trim().isEmpty() && nextCursor.length() <= 512) {
            cursor = nextCursor;
        }
        List<LinkJson.InboxItem> items = page.items == null ? Collections.<LinkJson.InboxItem>emptyList() : page.items;
        // The cursor has already been taken from this page before the list is cut to its first 200
        // items.
        if (items.size() > 200) {
            source.logError("받은 아이템이 너무 많아서 200개만 처리해요 (" + items.size() + "개)");
            items = items.subList(0, 200);
        }
        if (!items.isEmpty()) {
            try {
                source.deliver(items);
            } catch (RuntimeException e) {
                source.logError("받은 아이템 처리 중 오류: " + e);
            }
        }
        return 0L;
    }

    // Exponential backoff capped at 60s with +/-20% jitter; unsupported endpoints wait 5 minutes.
    static long backoffDelay(int attempt, int httpStatus, double random) {
        if (httpStatus == 404 || httpStatus == 405) {
            return 5L * 60L * 1000L;
        }
        long base = 2000L;
        // Example: attempt 3 doubles 2000 twice to 8000; attempt 6 reaches 64000 and is capped to
        // 60000. With random 0.75, 8000 becomes 8000 + 8000 × 0.4 × 0.25 = 8800, so jitter stays
        // within ±20%.
        int exponent = Math.max(1, Math.min(attempt, 16));
        for (int i = 1; i < exponent && base < 60_000L; i++) {
            base *= 2L;
        }
        base = Math.min(base, 60_000L);
        double safeRandom = Math.max(0.0, Math.min(random, 0.999999));
        long jittered = base + (long) (base * 0.4 * (safeRandom - 0.5));
        // Rate-limited responses wait at least 30 seconds whatever the attempt count.
        if (httpStatus == 429) {
            jittered = Math.max(jittered, 30_000L);
        }
        return Math.max(1000L, jittered);
    }

    /**
     * Calling start() while running does nothing.
     */
    synchronized void start(String name) {
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, name);
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void stop() {
        running = false;
        Thread current = worker;
        // Clearing worker before the interrupt makes the old thread's loop check fail even if
        // start() sets running again at once.
        worker = null;
        wake();
        if (current != null) {
            current.interrupt();
        }
    }

    void wake() {
        synchronized (lock) {
            wakeRequested = true;
            lock.notifyAll();
        }
    }

    private void runLoop() {
        // A worker replaced by stop() and start() leaves even though running is true again.
        Thread self = Thread.currentThread();
        while (running && worker == self) {
            long startedAt = System.currentTimeMillis();
            long delay;
            try {
                delay = poll(startedAt);
            } catch (Throwable e) {
                source.logError("받은 편지함 반복 중 오류: " + e);
                delay = 60_000L;
            }
            if (!running || worker != self) {
                return;
            }
            long elapsed = System.currentTimeMillis() - startedAt;
            // Each pass takes at least one second from its start: a poll that took 300 ms and
            // returned 0 then waits 700 ms.
            long remaining = 1000L - elapsed;
            if (delay < remaining) {
                delay = remaining;
            }
            if (delay > 0L) {
                // Wake requests may end a wait only if it is 5 seconds or more or no failures are
                // pending, so short failure backoffs run in full.
                waitFor(delay, delay >= 5000L || failures == 0);
            }
        }
    }

    // Sleeps until the deadline; a wake request cuts the wait short only when allowWake is set.
    private void waitFor(long delayMs, boolean allowWake) {
        long deadline = System.currentTimeMillis() + delayMs;
        synchronized (lock) {
            if (allowWake && wakeRequested) {
                wakeRequested = false;
                return;
            }
            // A request that cannot end this wait is discarded rather than left for a later wait.
            wakeRequested = false;
            while (running) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    return;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException ignored) {
                    // An interrupt, as sent by stop(), ends the wait; runLoop then rechecks
                    // running and worker.
                    return;
                }
                if (allowWake && wakeRequested) {
                    wakeRequested = false;
                    return;
                }
            }
        }
    }

    interface InboxSource {
        boolean isReady();

        LinkJson.InboxResponse fetchPage(String cursor) throws ApiException;

        void deliver(List<LinkJson.InboxItem> items);

        void onUnauthorized();

        void showMessage(String message);

        void logError(String message);
    }
}
