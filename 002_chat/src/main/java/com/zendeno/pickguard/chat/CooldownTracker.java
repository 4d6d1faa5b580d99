package com.zendeno.pickguard.chat;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 플레이어·채널별 마지막 전송 시각. 비동기 채팅 스레드와 명령(메인) 스레드가 함께 쓰므로 동기화한다.
 */
final class CooldownTracker {

    private final Map<UUID, Map<ChatChannel, Long>> lastSent = new HashMap<>();

    /** 남은 대기 시간(ms). 0 이면 바로 보낼 수 있다. */
    synchronized long remainingCooldown(UUID uuid, ChatChannel channel, long cooldownMs, long nowMs) {
        final Map<ChatChannel, Long> sent = lastSent.get(uuid);
        final Long at = sent == null ? null : sent.get(channel);
        return at == null ? 0L : Math.max(0L, at + cooldownMs - nowMs);
    }

    synchronized void markSent(UUID uuid, ChatChannel channel, long nowMs) {
        lastSent.computeIfAbsent(uuid, k -> new EnumMap<>(ChatChannel.class)).put(channel, nowMs);
    }

    synchronized void clear(UUID uuid) {
        lastSent.remove(uuid);
    }
}
