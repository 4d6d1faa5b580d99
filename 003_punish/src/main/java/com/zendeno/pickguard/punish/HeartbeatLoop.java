package com.zendeno.pickguard.punish;

import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * punish heartbeat 폴링 루프. 주어진 스케줄러 위에서 tick 마다 1회 heartbeat 를 보내고,
 * 다음 지연은 {@link BackoffMath}로 계산한다. 미연결 상태에선 요청을 보내지 않는다.
 */
public final class HeartbeatLoop {

    /** 미연결 상태의 재확인 간격. */
    static final long UNLINKED_CHECK_MS = 60_000L;

    /** tick 의 세션 정보와 결과를 주고받는 콜백. */
    public interface SchedulerListener {
        /** heartbeat 에 실을 현재 세션 정보. */
        PunishModel.SessionInfo getSession();

        /** 연결되어 있지 않으면 false. 매 tick 확인한다. */
        boolean isLinked();

        void onSuccess(PunishModel.HeartbeatResponse response, LinkStatus.TransitionResult outcome);

        void onFailure(ApiException error, LinkStatus.TransitionResult outcome);
    }

    private final PunishClient source;
    private final LinkStatus state;
    private final SchedulerListener listener;
    private final ScheduledExecutorService executor;
    private final Random random = new Random();

    private ScheduledFuture<?> pending;
    private int consecutiveFailures;
    private volatile boolean stopped;

    public HeartbeatLoop(PunishClient source, LinkStatus state, SchedulerListener listener,
            ScheduledExecutorService executor) {
        this.source = source;
        this.state = state;
        this.listener = listener;
        this.executor = executor;
    }

    /** 시작 — 즉시 1회 tick 후 tick 이 스스로 재스케줄. */
    public synchronized void start() {
        stopped = false;
        // The first tick runs on the executor, not on the calling thread.
        schedule(0L);
    }

    /** 대기 중 tick 을 취소하고 실패 카운터를 초기화한 뒤 즉시 tick. 정지 상태면 무시. */
    public synchronized void wakeUp() {
        if (stopped) return;
        consecutiveFailures = 0;
        schedule(0L);
    }

    public synchronized void stop() {
        stopped = true;
        // A tick already running finishes, but stopped keeps schedule() from queuing another.
        if (pending != null) pending.cancel(false);
    }

    private synchronized void schedule(long delayMs) {
        if (stopped) return;
        // Cancelling first leaves at most one queued tick. wakeUp() therefore replaces any longer
        // pending delay.
        if (pending != null) pending.cancel(false);
        try {
            pending = executor.schedule(new Runnable() {
                @Override public void run() {
                    tick();
                }
            }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // 실행기 종료 경합 — 무시
        }
    }

    /** 한 번의 폴링 tick. */
    void tick() {
        if (stopped) return;
        // Checked every tick, so unlinking halts requests within one interval. The failure count
        // is not reset here.
        if (!listener.isLinked()) {
            state.reset(false); // 미연결: 상태 초기화 후 60s 뒤 재확인
            schedule(UNLINKED_CHECK_MS);
            return;
        }
        // The time is taken before the request, so both response and error handling use the send
        // time.
        long now = System.currentTimeMillis();
        try {
            PunishModel.HeartbeatResponse response =
                    source.sendHeartbeat(listener.getSession());
            LinkStatus.TransitionResult outcome = state.applyResponse(response, now);
            consecutiveFailures = 0;
            // A RuntimeException thrown by onSuccess reaches the last catch: it counts as a
            // failure with backoff, and onFailure is not called.
            listener.onSuccess(response, outcome);

            schedule(BackoffMath.resolveDelay(
                    response == null ? null : response.nextInMs,
                    outcome != LinkStatus.TransitionResult.NONE));
        } catch (ApiException e) {
            // 첫 401 은 5s 뒤 재확인, 그 외에는 지터 백오프.
            LinkStatus.TransitionResult outcome = state.applyError(e, now);
            // The count is incremented first, so the first failure backs off around 5s. Under the
            // lock, so a wakeUp() reset on another thread is not lost.
            synchronized (this) { consecutiveFailures++; }
            listener.onFailure(e, outcome);

            // Example: the first 401 waits 5s; a second consecutive 401 uses computeBackoff(2),
            // about 10s ±20%.
            schedule((e.isUnauthorized() && consecutiveFailures < 2)
                    ? 5_000L
                    : BackoffMath.computeBackoff(consecutiveFailures, random.nextDouble()));
        } catch (RuntimeException e) {
            // 예기치 않은 예외로 폴러가 멈추지 않게 백오프 후 재시도한다(실패 알림 없음).
            synchronized (this) { consecutiveFailures++; }
            // This also catches exceptions from the listener callbacks, not only from
            // sendHeartbeat.
            schedule(BackoffMath.computeBackoff(consecutiveFailures, random.nextDouble()));
        }
    }
}
