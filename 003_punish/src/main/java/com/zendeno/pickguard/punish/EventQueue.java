package com.zendeno.pickguard.punish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 처벌 전송 대기 큐. 메모리 전용, 유계(capacity 500), FIFO. 같은 항목은 dedup 창 안에 한 번만 적재한다.
 * 스레드 안전(synchronized).
 */
public final class EventQueue {

    /**
     * 동일 적재 항목 dedup 창. 같은 (type,banId,uuid,pk) 가 이 창 안에 또 적재되면 offer() 가 false.
     */
    private static final long DEDUP_WINDOW_MS = 10L * 60L * 1000L;

    /** 큐 최대 크기 */
    static final int QUEUE_CAP = 500;

    /** drain 1회 최대 건수 */
    static final int DRAIN_LIMIT = 50;

    private final LinkedList<PunishModel.Event> queue = new LinkedList<PunishModel.Event>();
    /** dedup 키 → 마지막 적재 시각. purgeExpired 로 정리한다. */
    private final Map<String, Long> recentKeys = new HashMap<String, Long>();

    /**
     * 적재. key = type|banId|uuid|pk. 창 안의 중복이거나 p/type 이 null 이면 false, 적재하면 true.
     * 큐가 넘치면 가장 오래된 항목부터 버린다.
     */
    public synchronized boolean offer(PunishModel.Event p, long nowMs) {
        if (p == null || p.type == null) return false;
        // Null fields appear as "null" in the key. Entries that differ only in pk are distinct.
        String key = p.type + "|" + p.banId + "|" + p.uuid + "|" + p.pk;
        Long last = recentKeys.get(key);
        // A duplicate is rejected inside the window even if the earlier entry was already drained
        // or dropped.
        if (last != null && (nowMs - last) < DEDUP_WINDOW_MS) return false;
        // The time is recorded only on acceptance, so rejected duplicates do not extend the
        // window.
        recentKeys.put(key, nowMs);
        this.queue.addLast(p);
        while (this.queue.size() > QUEUE_CAP) this.queue.removeFirst();
        return true;
    }

    /**
     * 앞에서부터 최대 {@link #DRAIN_LIMIT} 건 꺼낸다. 비면 빈 리스트.
     */
    public synchronized List<PunishModel.Event> drain() {
        if (this.queue.isEmpty()) return new ArrayList<PunishModel.Event>();
        List<PunishModel.Event> out = new ArrayList<PunishModel.Event>(Math.min(DRAIN_LIMIT, this.queue.size()));
        while (!this.queue.isEmpty() && out.size() < DRAIN_LIMIT) {
            out.add(this.queue.removeFirst());
        }
        return out;
    }

    /**
     * 꺼냈던 항목을 순서 보존해 큐 <b>앞</b>에 되돌린다. 넘치면 뒤쪽부터 버린다.
     */
    public synchronized void requeue(List<PunishModel.Event> items) {
        if (items == null) return;
        // Iterating in reverse with addFirst keeps the original order: requeuing [a,b] leaves a
        // then b at the front.
        for (int i = items.size() - 1; i >= 0; i--) this.queue.addFirst(items.get(i));
        while (this.queue.size() > QUEUE_CAP) this.queue.removeLast();
    }

    public synchronized int size() {
        return this.queue.size();
    }

    /** dedup 창이 지난 키를 지운다. */
    public synchronized void purgeExpired(long nowMs) {
        Iterator<Map.Entry<String, Long>> it = this.recentKeys.entrySet().iterator();
        while (it.hasNext()) {
            // Expired keys leave recentKeys only here, because offer() never removes them.
            if ((nowMs - it.next().getValue()) >= DEDUP_WINDOW_MS) it.remove();
        }
    }
}
