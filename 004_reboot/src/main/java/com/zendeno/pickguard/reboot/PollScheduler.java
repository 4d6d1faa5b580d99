/*
 * Runs a repeating heartbeat loop on the given executor. Each cycle sends the listener's status
 * through the sync client, passes the response or failure to the tracker, tells the listener, and
 * then schedules the next cycle. Only one task is kept pending. On success the next delay comes
 * from the server's nextInMs, and on failure it is a jittered backoff driven by the failure count.
 * stop() sets a flag that makes every later schedule call a no-op.
 */
package com.zendeno.pickguard.reboot;

import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PollScheduler {
    public interface PollListener {
        RebootModels.ServerInfo getStatus();
        boolean isLinked();
        void onHeartbeat(RebootModels.HeartbeatResponse response, LinkStatusTracker.LinkChange change);
        void onError(ApiException error, LinkStatusTracker.LinkChange change);
        boolean wantsFastPoll();  // true 면 다음 폴링을 15s 이내로 당긴다
    }

    private final RebootClient syncClient;
    private final LinkStatusTracker tracker;
    private final PollListener listener;
    private final ScheduledExecutorService executor;
    private final Random random = new Random();
    /**
     * The single queued cycle. schedule() cancels it before queuing a new one, so start or restart
     * never runs two loops.
     */
    private ScheduledFuture<?> pending;
    /**
     * Consecutive failed cycles. A successful heartbeat or restart() sets it back to 0, and it is
     * the attempt number fed to Backoff.
     */
    private int failures;
    private volatile boolean stopped;

    public PollScheduler(RebootClient syncClient, LinkStatusTracker tracker,
                         PollListener listener, ScheduledExecutorService executor) {
        this.syncClient = syncClient;
        this.tracker = tracker;
        this.listener = listener;
        this.executor = executor;
    }

    public synchronized void start() {
        stopped = false;
        schedule(0);
    }

    /**
     * Restarting after stop() does nothing. Clearing failures makes the next error start again
     * from the 5 s backoff base.
     */
    public synchronized void restart() {
        if (stopped) return;
        failures = 0;
        schedule(0);
    }

    public synchronized void stop() {
        stopped = true;
        // cancel(false) lets a cycle that is already running finish; its own schedule call then
        // returns early because stopped is set.
        if (pending != null) pending.cancel(false);
    }

    private synchronized void schedule(long delayMs) {
        if (stopped) return;
        if (pending != null) pending.cancel(false);
        try {
            pending = executor.schedule(new Runnable() {
                @Override public void run() { runCycle(); }
            }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // 실행기가 이미 종료됨 — 조용히 중단한다.
        }
    }

    void runCycle() {  // 패키지 가시성
        if (stopped) return;
        // When unlinked, no request is sent: the tracker is marked inactive and the cycle checks
        // again in 60 s.
        if (!listener.isLinked()) {
            tracker.setActive(false);
            schedule(60_000);
            return;
        }
        long now = System.currentTimeMillis();
        try {
            RebootModels.HeartbeatResponse response = syncClient.heartbeat(listener.getStatus());
            LinkStatusTracker.LinkChange change = tracker.applyHeartbeat(response, now);
            failures = 0;
            listener.onHeartbeat(response, change);
            // A state change or a fast-poll request limits the next poll to 15 s or less.
            schedule(Backoff.serverDelay(response == null ? null : response.nextInMs,
                    change != LinkStatusTracker.LinkChange.NONE || listener.wantsFastPoll()));
        } catch (ApiException error) {
            try {
                LinkStatusTracker.LinkChange change = tracker.applyFailure(error, now);
                synchronized (this) { failures++; }
                listener.onError(error, change);
            } catch (RuntimeException callbackError) {
                // A throwing tracker or listener does not end polling: the next cycle is still
                // scheduled below.
            }
            // Example: the first 401 raises failures to 1 and retries in 5 s; a second 401 gives
            // failures 2, so jitteredBackoff(2, r) is 10 s ±20%.
            long delay = error.isUnauthorized() && failures < 2
                    ? 5_000 : Backoff.jitteredBackoff(failures, random.nextDouble());
            // A fast-poll request caps the error delay, e.g. an 80 s backoff becomes 15 s.
            schedule(listener.wantsFastPoll() ? Math.min(delay, 15_000) : delay);
        } catch (RuntimeException ignored) {
            // 예외로 주기적 예약이 끊기지 않게 백오프 후 다시 돌린다.
            synchronized (this) { failures++; }
            // Unexpected runtime errors also count as failures, so repeated crashes back off up to
            // the 300 s cap.
            schedule(Backoff.jitteredBackoff(failures, random.nextDouble()));
        }
    }
}
