package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * 디스코드 연결 동기화. 플레이어 이벤트를 {@link EventBuffer}에 모아 1초 타이머에서
 * /events 로 일괄 전송하고, /inbox 롱폴링으로 받은 항목을 {@link BridgeHandler}로 넘긴다.
 * 전송 실패 시 같은 배치를 백오프 후 다시 보낸다.
 */
public final class DiscordBridge {

    private final PickGuardPlugin plugin;
    private final ApiClient api;
    private final Logger logger;
    private final EventBuffer buffer = new EventBuffer();
    private final InboxPoller inboxPoller;
    private final BridgeHandler relay;
    private final Random random = new Random();

    private volatile ScheduledFuture<?> task;
    /** 직전에 평가한 연결 판정 — 끊김→연결 전환을 감지한다. */
    private volatile boolean connected;
    /** 마지막으로 /events 전송에 성공한 시각. 아직 한 번도 못 보냈으면 0. */
    private volatile long lastSent;

    public DiscordBridge(PickGuardPlugin plugin, ApiClient api) {
        this.plugin = plugin;
        this.api = api;
        this.logger = plugin.getLogger();
        this.relay = new BridgeHandler(plugin);
        this.inboxPoller = new InboxPoller(new InboxPoller.InboxSource() {
            @Override public boolean isReady() {
                return isLinked();
            }
            @Override public LinkJson.InboxResponse fetchPage(String cursor) throws ApiException {
                // 롱폴링이므로 읽기 타임아웃을 길게 잡는다.
                return api.request("POST", "/inbox", new LinkJson.InboxRequest(cursor),
                        LinkJson.InboxResponse.class, true, 5000, 35000);
            }
            @Override public void deliver(List<LinkJson.InboxItem> items) {
                relay.handleItems(items);
            }
            @Override public void onUnauthorized() {
                LinkManager lm = plugin.getLinkManager();
                if (lm != null && lm.hasToken()) lm.markUnpaired();
            }
            @Override public void showMessage(String message) {
                logger.warning(message);
            }
            // 디버그 모드일 때만 콘솔에 남긴다.
            @Override public void logError(String message) {
                debug(message);
            }
        });
    }

    /**
     * 1초 간격 전송 타이머를 주어진 executor 에 등록하고 인박스 롱폴링을 시작한다.
     * executor 가 작업을 거부해도 롱폴링은 시작한다.
     */
    public void start(ScheduledExecutorService executor) {
        // Cancels any earlier timer so that calling start twice never runs two flush loops.
        cancelTask();
        try {
            // With a fixed delay, the next flush starts one second after the previous one ends, so
            // a slow /events request never overlaps another flush.
            task = executor.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    // Catching everything matters because a scheduled task that throws is never
                    // run again, so one failure would stop all later sends.
                    try {
                        flush(System.currentTimeMillis());
                    } catch (Throwable t) {
                        debug("이벤트 보내기 중 오류: " + t);
                    }
                }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
        // connected is set before polling starts so the first onSettingsChanged compares against a real
        // previous state.
        connected = isLinked();
        inboxPoller.start("PickGuardLink-inbox");
    }

    /** 전송 타이머와 롱폴링을 멈추고 버퍼를 비운다. */
    public void stop() {
        cancelTask();
        inboxPoller.stop();
        buffer.clear();
    }

    private void cancelTask() {
        ScheduledFuture<?> current = task;
        // cancel(false) lets a flush that is already sending finish.
        if (current != null) current.cancel(false);
        task = null;
    }

    /**
     * 새 상태를 반영한다. 연결로 바뀌는 순간 인박스를 깨우고, 브리지가 꺼졌거나
     * 활성 세션이 없으면 모은 이벤트를 버린다.
     */
    void onSettingsChanged(LinkModels.Settings settings) {
        boolean now = isLinked();
        // Only the disconnected-to-connected transition wakes the poller. A repeated connected
        // status does not.
        if (now && !connected) {
            inboxPoller.wake();
        }
        connected = now;
        // Events gathered while the bridge is off or no session is active are discarded, not held
        // for later.
        if (settings == null || !settings.isBridgeEnabled() || getActiveSettings() == null) {
            buffer.clear();
        }
    }

    /** 버퍼와 인박스 상태를 비우고 연결 판정을 다시 한다. */
    public void reconnect() {
        buffer.clear();
        inboxPoller.reset();
        connected = isLinked();
    }

    private LinkModels.Settings getActiveSettings() {
        LinkManager lm = plugin.getLinkManager();
        return (lm != null && lm.isActive() && !lm.isBotAbsent()) ? lm.getSettings() : null;
    }

    /** 활성 세션의 설정이 있고 동기화 기능이 하나라도 켜져 있으면 연결됨이다. */
    boolean isLinked() {
        LinkModels.Settings settings = getActiveSettings();
        return settings != null && settings.hasAnySync();
    }

    /** 활성 세션의 bridge 설정에서 이 이벤트 종류가 켜져 있을 때만 true. */
    boolean isBridgeEnabled(String eventType) {
        LinkModels.Settings settings = getActiveSettings();
        return settings != null && settings.bridge != null && settings.bridge.isEventEnabled(eventType);
    }

    /**
     * 리스너가 호출하는 단일 진입점. player 가 있고 해당 이벤트 종류가 켜져 있을 때만
     * 버퍼에 넣는다.
     *
     * @param eventType 이벤트 종류(chat|join|quit|death|advancement). bridge.events
     *                  토글 키와 1:1이다.
     * @param player 이벤트의 플레이어. UUID 와 현재 이름만 취한다.
     * @param message 채팅 원문/사망 메시지/발전 과제 텍스트 등, 없으면 null.
     */
    void recordEvent(String eventType, Player player, String message) {
        // Dropped silently when the player is missing, the type is off, reading the UUID or name
        // throws, or EventBuffer.create returns null.
        if (player == null || !isBridgeEnabled(eventType)) return;
        String uuid;
        String name;
        try {
            uuid = player.getUniqueId().toString();
            name = player.getName();
        } catch (RuntimeException ignored) {
            return;
        }
        LinkJson.LinkEvent event = EventBuffer.create(eventType, uuid, name, message, System.currentTimeMillis());
        if (event != null) buffer.enqueue(event);
    }

    /** 1초 타이머 본체 — 버퍼에서 배치를 꺼내 /events 로 보낸다. */
    void flush(long now) {
        // 버퍼가 비었으면 세션 확인도 하지 않는다.
        if (buffer.size() == 0) return;
        LinkModels.Settings settings = getActiveSettings();
        if (settings == null || !settings.isBridgeEnabled()) {
            buffer.clear();
            return;
        }
        List<LinkJson.LinkEvent> batch = buffer.drain(now);
        if (batch.isEmpty()) return;

        try {
            api.request("POST", "/events", new LinkJson.EventBatchRequest(batch),
                    LinkModels.OkResponse.class, true, 5000, 7000);
            buffer.resetBackoff();
            // lastSent moves only on success, so it stays 0 until the first batch is accepted.
            lastSent = now;
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                // 인증이 풀렸으면 큐를 비우고 페어링 해제 상태로 돌린다.
                buffer.clear();
                LinkManager lm = plugin.getLinkManager();
                if (lm != null && lm.hasToken()) lm.markUnpaired();
                return;
            }
            // 그 밖의 실패는 같은 배치를 백오프 후 다시 보낸다. 경고는 첫 실패와
            // 10번째마다만 남긴다.
            long delay = buffer.applyBackoff(batch, e.status, now, random.nextDouble());
            int fails = buffer.attemptCount();
            // Warnings go out when the count is 1, 10, 20 and so on. The delay is shown in whole
            // seconds, so 2500 ms prints as 2.
            if (fails == 1 || fails % 10 == 0) {
                logger.warning("디스코드로 채팅 · 접속 소식을 보내지 못했어요 (" + e.errorCode
                        + (e.status > 0 ? ", HTTP " + e.status : "") + ") — " + delay / 1000L + "초 뒤 다시 보낼게요.");
            }
        }
    }

    private void debug(String message) {
        PickGuardConfig config = plugin.getSettings();
        if (config != null && config.debug) logger.info("[debug] " + message);
    }
}
