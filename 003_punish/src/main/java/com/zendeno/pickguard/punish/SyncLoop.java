/*
 * Polls the server for punishment changes on one daemon thread and hands each response or failure
 * to a SyncClient. After each pass, SyncBackoff picks the wait: a success that took 2 s or more
 * polls again at once, repeated quick successes wait longer, and errors back off. A 401 or 403
 * pauses the loop until reset. The worker sleeps on a shared lock so that stop, wakeUp and reset
 * can interrupt a wait, and the thread identity check lets only the newest worker keep looping.
 */
package com.zendeno.pickguard.punish;

import java.util.Random;

/**
 * Server → Client pull-sync loop (runs on a daemon thread).
 */
public final class SyncLoop {

    public interface SyncClient {
        boolean canSync();
        long getLocalVersion();
        long getAnnouncementCursor();
        void handleResponse(PunishModel.SyncResponse response);
        void handleFailure(ApiException e);
    }

    private final PunishClient server;
    private final SyncClient client;
    private final Random random = new Random();
    private volatile boolean running;
    private volatile Thread thread;
    private final Object lock = new Object();
    /**
     * Wall-clock time of the last non-null response; it is set before handleResponse runs, so it
     * changes even when the handler throws.
     */
    private volatile long lastSuccessTime;
    private final SyncBackoff backoff = new SyncBackoff();
    /**
     * Set by a 401 or 403; only reset clears it, and while it is set the loop just wakes every 5 s
     * to recheck.
     */
    private volatile boolean paused;
    private volatile boolean warned;
    /**
     * Incremented by reset so that a thread in waitForBackoff sees the count change and ends its
     * wait early.
     */
    private volatile long wakeCount;
    private volatile java.util.logging.Logger logger;

    // Used to warn once when sync is paused after a permission denial.
    public void setLogger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public SyncLoop(PunishClient server, SyncClient client) {
        this.server = server;
        this.client = client;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    /**
     * Synchronized with stop so the two don't interleave; a second start while running does
     * nothing, and the daemon flag lets the JVM exit without stop.
     */
    public synchronized void start(String name) {
        if (running) {
            return;
        }
        running = true;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, name);
        worker.setDaemon(true);
        thread = worker;
        worker.start();
    }

    /**
     * Only wakes the current wait; inside waitForBackoff the worker goes back to waiting until the
     * deadline unless stop or reset has changed state.
     */
    public void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public synchronized void stop() {
        running = false;
        // Clearing thread makes the old worker leave its loop even if start runs again before it
        // notices running went false.
        Thread worker = thread;
        thread = null;
        if (worker != null) {
            worker.interrupt();
        }
        wakeUp();
    }

    public void reset() {
        if (paused) {
            paused = false;
            warned = false;
        }
        backoff.reset();
        // The count is changed before the notify, so the worker that wakes already sees the new
        // value.
        wakeCount++;
        wakeUp();
    }

    private void runLoop() {
        // A worker replaced by stop() and start() leaves even though running is true again.
        while (running && thread == Thread.currentThread()) {
            // While paused, or while the client cannot sync, no request is sent and the worker
            // rechecks every 5 s.
            if (paused || !client.canSync()) {
                waitLocked(5000L);
                continue;
            }
            long delay;
            try {
                long startTime = System.currentTimeMillis();
                PunishModel.SyncResponse response = server.syncPunishments(
                        client.getLocalVersion(), client.getAnnouncementCursor());
                long elapsed = System.currentTimeMillis() - startTime;
                // A null response counts as a failure and raises the error count, just as an error
                // status would.
                delay = backoff.nextDelayAfterCheck(response != null, elapsed, random.nextDouble());
                if (response != null) {
                    lastSuccessTime = System.currentTimeMillis();
                    try {
                        // If the handler throws, the delay becomes at least the error backoff, and
                        // the error count goes up.
                        client.handleResponse(response);
                    } catch (RuntimeException handleError) {
                        // Prevent a broken caller from causing tight retry loops.
                        delay = Math.max(delay, backoff.nextDelayAfterStatus(0, 0L, random.nextDouble()));
                    }
                }
            } catch (ApiException e) {
                // nextDelayAfterStatus returns -1 only for 401 and 403.
                delay = backoff.nextDelayAfterStatus(e.status, e.retryAfterMs, random.nextDouble());
                try {
                    client.handleFailure(e);
                } catch (RuntimeException ignore) {
                    // Keep the sync loop alive if the failure handler throws.
                }
                // A pause skips the backoff wait; the next pass goes straight into the 5 s paused
                // wait, and the warning is logged once until reset clears warned.
                if (delay == -1L) {
                    paused = true;
                    if (!warned) {
                        warned = true;
                        if (logger != null) {
                            logger.warning("[PickGuardPunish] 동기화 권한 거부 (HTTP " + e.status
                                    + ") — 설정을 다시 읽을 때까지 멈춰요");
                        }
                    }
                    continue;
                }
            } catch (RuntimeException ioError) {
                delay = backoff.nextDelayAfterStatus(0, 0L, random.nextDouble());
            }
            // A delay of 0 means poll again at once.
            if (delay > 0L) {
                waitForBackoff(delay);
            }
        }
    }

    private void waitForBackoff(long delayMs) {
        long deadline = System.currentTimeMillis() + delayMs;
        long baseWake = wakeCount;
        // Ends at the deadline, on stop, on a reset that changes wakeCount, or on interrupt.
        while (running && baseWake == wakeCount) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                break;
            }
            waitLocked(remaining);
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
    }

    private void waitLocked(long timeoutMs) {
        synchronized (lock) {
            // Checking running under the lock means a notify sent by stop after clearing running
            // cannot be missed by a thread about to wait.
            if (!running) {
                return;
            }
            try {
                lock.wait(timeoutMs);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so waitForBackoff can see it and stop waiting.
                Thread.currentThread().interrupt();
            }
        }
    }
}
