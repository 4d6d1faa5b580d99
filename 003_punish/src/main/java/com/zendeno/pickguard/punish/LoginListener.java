package com.zendeno.pickguard.punish;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * 접속 전 판정 — 막힌 플레이어는 AsyncPlayerPreLoginEvent 단계에서 KICK_BANNED 로 거절한다.
 */
public final class LoginListener implements Listener {

    /** 접속 판정과 기록을 맡는 핸들러. */
    public interface PreLoginHandler {
        PunishEvaluator.Decision decide(UUID uuid, String name, String ip);
        String denyMessage(PunishEvaluator.Decision decision);
        void recordNameReused(PunishEvaluator.Decision decision, UUID uuid, String name);
        void recordDenied(PunishEvaluator.Decision decision, UUID uuid, String name, String ip);
    }

    private final PreLoginHandler handler;

    public LoginListener(PreLoginHandler handler) {
        this.handler = handler;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs only while the login is still allowed, so a denial by another plugin is never
        // overwritten.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // 이미 다른 플러그인이 막았다
        }
        UUID uuid = event.getUniqueId();
        String name = event.getName();
        // Without an address, ip is null and decide must accept that.
        String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();

        PunishEvaluator.Decision decision;
        try {
            decision = handler.decide(uuid, name, ip);
        } catch (RuntimeException ignored) {
            return; // 판정 실패로 로그인을 막지 않는다
        }
        if (decision == null) {
            return;
        }
        if (decision.allowed) {
            // A name reuse is recorded only for an allowed login where the cache lookup left a
            // record.
            if (decision.banRecord != null) {
                handler.recordNameReused(decision, uuid, name);
            }
            return;
        }
        // The denial is set before recording, so a failure in recordDenied cannot let the player
        // in.
        disallowWithMessage(event, handler.denyMessage(decision));
        handler.recordDenied(decision, uuid, name, ip);
    }

    /**
     * 거절 사유를 실어 접속을 막는다. 문자열 disallow 가 없으면 Adventure Component 를 받는
     * disallow 를, 그것도 안 되면 결과만 KICK_BANNED 로 둔다.
     */
    static void disallowWithMessage(AsyncPlayerPreLoginEvent event, String denyMessage) {
        try {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, denyMessage);
            return;
        } catch (LinkageError ignored) {
            // disallow 시그니처 부재 — 아래 경로로 fallback
        }
        try {
            Object component = buildKickMessage(denyMessage);
            java.lang.reflect.Method disallow = component == null ? null : Reflection.findMethod(event.getClass(),
                "disallow", AsyncPlayerPreLoginEvent.Result.class, component.getClass());
            if (disallow != null) {
                Reflection.invokeMethod(disallow, event, AsyncPlayerPreLoginEvent.Result.KICK_BANNED, component);
                return;
            }
        } catch (Throwable ignored) {
            // Adventure 경로도 불가 — 결과만 바꾼다
        }
        // Last fallback: the login is refused with KICK_BANNED but without the message.
        java.lang.reflect.Method setResult = Reflection.findMethod(event.getClass(),
            "setLoginResult", AsyncPlayerPreLoginEvent.Result.class);
        if (setResult != null) {
            Reflection.invokeMethod(setResult, event, AsyncPlayerPreLoginEvent.Result.KICK_BANNED);
        }
    }

    /**
     * 레거시 §코드 문자열 → Adventure Component (리플렉션). Adventure 가 없으면 null.
     */
    static Object buildKickMessage(String legacy) {
        Class<?> serializerClass;
        try {
            serializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
        } catch (ClassNotFoundException e) {
            return null;
        }
        java.lang.reflect.Method section = Reflection.findMethod(serializerClass, "legacySection");
        if (section == null) {
            return null;
        }
        // legacySection is static, so it is invoked with a null target.
        Object serializer = Reflection.invokeMethod(section, null);
        if (serializer == null) {
            return null;
        }
        java.lang.reflect.Method deserialize = Reflection.findMethod(serializer.getClass(), "deserialize", String.class);
        if (deserialize == null) {
            return null;
        }
        return Reflection.invokeMethod(deserialize, serializer, legacy);
    }
}
