package com.zendeno.pickguard.reboot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * PickGuardReboot — 서버 이벤트 한 줄씩을 모아 두는 큐.
 *
 * 직전 이벤트와 같은 내용이 2초 안에 다시 오면 쌓지 않고, 50개를 넘으면 가장 오래된 것부터 버린다.
 *
 * 스레드 안전: 모든 메서드에 synchronized.
 */
public final class EventQueue {

    /** kind/detail 은 변경 불가 — 중복 판정과 페이로드 직렬화에만 쓴다. */
    public static final class QueuedEvent {
        public final String kind;   // ≤16자
        public final String detail; // 짧은 사람이 읽는 한 줄 (≤36자)
        public final long time;     // epoch ms

        QueuedEvent(String kind, String detail, long time) {
            this.kind = kind;
            this.detail = detail;
            this.time = time;
        }
    }

    private static final int MAX = 50;        // 메모리 캡
    private static final long DEDUPE_MS = 2_000L;
    private static final int KIND_MAX = 16;   // kind ≤16자
    private static final int DETAIL_MAX = 36; // detail ≤36자

    private final ArrayDeque<QueuedEvent> events = new ArrayDeque<>();

    /**
     * 이벤트를 한 줄 넣는다. 직전 이벤트와 kind/detail 이 같고 2초 안이면 드롭, 최대 50 캡.
     */
    public synchronized void enqueue(String kind, String detail, long now) {
        // kind 는 16자, detail 은 36자로 미리 잘라 둔다.
        String k = (kind == null) ? "" : (kind.length() > KIND_MAX ? kind.substring(0, KIND_MAX) : kind);
        // Truncation happens before the duplicate check. Two details that differ only after
        // character 36 count as the same event.
        String d = (detail == null) ? "" : (detail.length() > DETAIL_MAX ? detail.substring(0, DETAIL_MAX) : detail);
        QueuedEvent last = events.peekLast();
        // Only the newest event is compared. A, B, A within 2 s keeps all three.
        if (last != null
                && last.kind.equals(k)
                && last.detail.equals(d)
                && now - last.time < DEDUPE_MS) {
            return; // 동일 이벤트 중복
        }
        events.addLast(new QueuedEvent(k, d, now));
        // Overflow drops from the front, so the oldest events are lost first.
        while (events.size() > MAX) {
            events.removeFirst();
        }
    }

    /**
     * 큐를 전부 꺼내고 비운다. 다시 보내야 하면 requeue()로 되돌린다.
     */
    public synchronized List<QueuedEvent> drain() {
        List<QueuedEvent> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /**
     * drain()으로 꺼낸 events[]를 원래 순서 그대로 큐 앞에 되돌린다.
     * 50개를 넘으면 앞(가장 오래된 것)부터 버린다.
     */
    public synchronized void requeue(List<QueuedEvent> restored) {
        if (restored == null || restored.isEmpty()) return;
        // Restored events go ahead of anything enqueued since drain(). If the total is over 50,
        // the restored ones are trimmed first. No duplicate check is done at the join.
        ArrayDeque<QueuedEvent> merged = new ArrayDeque<>(restored);
        merged.addAll(events);
        events.clear();
        events.addAll(merged);
        while (events.size() > MAX) {
            events.removeFirst();
        }
    }
}
