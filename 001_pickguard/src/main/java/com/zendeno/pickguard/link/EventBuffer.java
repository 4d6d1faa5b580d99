package com.zendeno.pickguard.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 업로드 대기 이벤트의 선입선출 큐 — 상한 보충 삭제(가장 오래된 것부터) + 백오프.
 * 격리 순수 코어 — 호스트 API 참조 없음.
 */
final class EventBuffer {

    /**
     * Oldest event sits at the head. Enqueue appends at the tail, while trimming, draining and
     * returning failed batches all work at the head.
     */
    private final ArrayDeque<LinkJson.LinkEvent> queue = new ArrayDeque<>();
    private int attempts;
    private long cooldownUntil;
    private long dropped;

    /** 상한을 넘으면 가장 오래된 것부터 버리고 누적한다. */
    synchronized void enqueue(LinkJson.LinkEvent event) {
        if (event == null) return;
        // Capped at 500. Evicting from the head before adding keeps the newest events, and each
        // eviction counts toward dropped.
        while (queue.size() >= 500) {
            queue.pollFirst();
            dropped++;
        }
        queue.addLast(event);
    }

    /**
     * 쿨다운이 지났고 큐가 비어있지 않으면 한 배치(최대 50개)를 꺼낸다.
     */
    synchronized List<LinkJson.LinkEvent> drain(long now) {
        // During cooldown nothing is removed, not even expired events.
        if (now < cooldownUntil) return Collections.emptyList();

        // 오래된(TTL 초과) 이벤트는 재생하지 않고 버린다.
        Iterator<LinkJson.LinkEvent> it = queue.iterator();
        while (it.hasNext()) {
            // Expiry is 300,000 ms measured against now. Expired events are removed wherever they
            // sit, and before batching, so a batch never carries them.
            if (now - it.next().ts > 300_000L) {
                it.remove();
                dropped++;
            }
        }
        if (queue.isEmpty()) return Collections.emptyList();

        // At most 50 events are taken from the head in queue order. They are no longer in the
        // queue, so the caller must pass them back to applyBackoff or they are gone.
        List<LinkJson.LinkEvent> batch = new ArrayList<>(Math.min(50, queue.size()));
        while (batch.size() < 50 && !queue.isEmpty()) {
            batch.add(queue.pollFirst());
        }
        return batch;
    }

    /** 백오프 시도 횟수와 쿨다운을 초기화한다. */
    synchronized void resetBackoff() {
        attempts = 0;
        cooldownUntil = 0L;
    }

    /**
     * 전송 실패 후 — 응답 코드에 따라 배치를 큐 앞에 되돌리거나 폐기하고 다음 재시도까지 백오프한다.
     * @param batch 되돌릴 배치. 큐가 가득 차 되돌리지 못한 것은 폐기로 집계.
     * @param statusCode 응답 코드 (영구 오류면 장기 쿨다운)
     * @param now 기준 시각
     * @param jitterUnit 지터용 [0,1) 난수
     * @return 적용한 대기 시간(ms)
     */
    synchronized long applyBackoff(List<LinkJson.LinkEvent> batch, int statusCode, long now, double jitterUnit) {
        // Attempts also grow on the discard codes below and keep lengthening later exponential
        // delays until resetBackoff.
        attempts++;

        long delay;
        if (statusCode == 404 || statusCode == 405) {
            // 엔드포인트 없음: 짧게 되풀이하지 않고 긴 백오프. 배치 폐기.
            delay = 300_000L;
            if (batch != null) dropped += batch.size();
        } else if (statusCode == 400 || statusCode == 413 || statusCode == 422) {
            // 배치 자체가 거부됨 — 재시도해도 안 됨. 폐기.
            delay = 2_000L;
            if (batch != null) dropped += batch.size();
        } else {
            // 지수 백오프 + ±20% 지터.
            long base = 2_000L;
            // Attempt 1 gives 2,000, 2 gives 4,000, 3 gives 8,000, and so on. Attempt 6 reaches
            // 64,000, which is clamped to 60,000. The loop stops at the cap, so large attempt
            // counts cannot overflow.
            for (int i = 1; i < attempts && base < 60_000L; i++) {
                base *= 2;
            }
            base = Math.min(base, 60_000L);
            // jitterUnit is clamped to [0, 0.999999] and shifted to ±0.5, then scaled by 0.4 to
            // give ±20%. A base of 8,000 yields 6,400 up to just under 9,600.
            delay = base + (long) (base * 0.4 * (Math.max(0.0, Math.min(jitterUnit, 0.999999)) - 0.5));
            // A 429 waits at least 30,000 ms even on early attempts.
            if (statusCode == 429) delay = Math.max(delay, 30_000L);
            // 배치를 원래 순서대로 다시 큐 앞에 되돌린다.
            if (batch != null) {
                // Walking backwards with addFirst restores the batch's original order at the head.
                // Once the queue holds 500, the remaining older items are counted as dropped
                // instead of evicting newer ones.
                for (int i = batch.size() - 1; i >= 0; i--) {
                    if (queue.size() >= 500) {
                        dropped++;
                    } else {
                        queue.addFirst(batch.get(i));
                    }
                }
            }
        }
        cooldownUntil = now + delay;
        return delay;
    }

    /**
     * The dropped total survives clear.
     */
    synchronized void clear() {
        queue.clear();
        attempts = 0;
        cooldownUntil = 0L;
    }

    synchronized int size() {
        return queue.size();
    }

    synchronized int attemptCount() {
        return attempts;
    }

    /** 폐기 누계. */
    synchronized long droppedCount() {
        return dropped;
    }

    // ── 페이로드 위생 (순수 함수) ─────────────────────────────────────────────

    /** 제어문자/§색상을 제거하고 {@code maxLen} 으로 자른다. 빈 결과면 null. */
    static String sanitize(String input, int maxLen) {
        if (input == null) return null;
        StringBuilder sb = new StringBuilder(Math.min(input.length(), maxLen + 8));
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Skips the '§' and the one character after it. A trailing '§' simply ends the loop.
            if (c == '§') {
                i += 1; // '§' + 코드 1자 건너뜀
                continue;
            }
            // Line breaks and tabs become spaces, so they still count toward maxLen.
            if (c == '\n' || c == '\r' || c == '\t') {
                sb.append(' ');
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                continue; // 그 외 제어문자 제거
            }
            sb.append(c);
        }
        String out = sb.toString().trim();
        if (out.isEmpty()) return null;
        return truncate(out, maxLen);
    }

    /** 상한 길이로 자른다 (서로게이트 쌍 중간에서 끊기지 않도록). */
    static String truncate(String input, int maxLen) {
        if (input == null || input.length() <= maxLen) return input;
        int cut = maxLen;
        // Drops a trailing high surrogate so a pair is never split. The result can then be maxLen
        // - 1 chars long.
        if (cut > 0 && Character.isHighSurrogate(input.charAt(cut - 1))) cut--;
        return input.substring(0, cut);
    }

    /**
     * 검증·위생 처리된 이벤트를 생성한다. 필수 값이 없으면 null.
     */
    static LinkJson.LinkEvent create(String type, String uuid, String name, String message, long ts) {
        String u = TextUtils.formatUuid(uuid);
        if (u == null || TextUtils.isBlank(name)) return null;
        String n = sanitize(name, 32);
        if (n == null) return null; // 위생 처리 후 비어버린 이름 → 보류
        // Chat bodies are capped at 256 chars and other types at 300. Non-chat events may carry a
        // null message.
        String m = sanitize(message, "chat".equals(type) ? 256 : 300);
        if ("chat".equals(type) && m == null) return null; // 채팅은 본문 필수
        return new LinkJson.LinkEvent(type, u, n, m, ts);
    }

}
