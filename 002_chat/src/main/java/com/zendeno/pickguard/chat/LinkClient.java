package com.zendeno.pickguard.chat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * PickGuardLink 연결 정보(API 주소·토큰). PickGuardLink 서비스({@code PickGuardLinkApi})가 있으면
 * 그 값을 리플렉션으로 읽고, 없으면 PickGuardLink 의 {@code config.yml}(api-base/token) 을 쓴다.
 * 채팅 플러그인은 따로 새로고침을 부르지 않으므로, 켜져 있는 동안 1분마다 스스로 다시 확인한다.
 */
public final class LinkClient implements ApiClient.Pairing {

    /** Link 서비스 객체를 돌려준다. null 이면 서비스 없음. */
    public interface LinkApiSource {
        Object getApi();
    }

    private static final String LINK_API_IFACE = "com.zendeno.pickguard.api.PickGuardLinkApi";
    private static final long RESYNC_MS = 60_000L;

    private final LinkApiSource source;
    private final File configFile;
    private final Supplier<String> versionSupplier;
    private final Logger logger;

    /** 서비스가 토큰이 바뀌었다고 알리면 확인 스레드에서 다시 읽는다. add/remove 에 같은 객체를 넘긴다. */
    private final Runnable tokenListener = new Runnable() {
        @Override
        public void run() {
            final ScheduledExecutorService s = scheduler;
            if (s == null) {
                sync();
                return;
            }
            try {
                s.execute(new Runnable() {
                    @Override
                    public void run() {
                        sync();
                    }
                });
            } catch (RejectedExecutionException closed) {
            }
        }
    };

    private volatile ScheduledExecutorService scheduler;
    private ScheduledFuture<?> resync;
    /** 지금 쓰는 Link 서비스 객체. null 이면 config.yml 폴백. */
    private volatile Object api;
    private volatile String configBase = "";
    private volatile String configToken = "";
    /** clearPairing() 으로 취소 표시한 config 토큰. config.yml 에 다른 토큰이 들어오면 다시 연결로 본다. */
    private volatile String clearedToken;

    public LinkClient(LinkApiSource source, File configFile, Supplier<String> versionSupplier, Logger logger) {
        this.source = source;
        this.configFile = configFile;
        this.versionSupplier = versionSupplier;
        this.logger = logger;
    }

    public void setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /** 켜면 바로 한 번 읽고 1분마다 다시 읽는다. 끄면 주기 확인을 멈춘다. */
    public synchronized void setActive(boolean active) {
        if (resync != null) {
            resync.cancel(false);
            resync = null;
        }
        if (!active) {
            return;
        }
        sync();
        if (scheduler != null) {
            resync = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            }, RESYNC_MS, RESYNC_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public String getBaseUrl() {
        final Object link = api;
        if (link != null) {
            final Object remote = call(link, "apiBase", null);
            if (remote instanceof String && isHttpUrl((String) remote)) {
                return ApiClient.trimTrailingSlashes((String) remote);
            }
        }
        return configBase;
    }

    @Override
    public String getToken() {
        final Object link = api;
        if (link != null) {
            final Object remote = call(link, "token", null);
            return remote instanceof String ? ((String) remote).trim() : "";
        }
        return configToken;
    }

    /** 서비스면 paired(), config 폴백이면 토큰이 있고 취소 표시된 토큰이 아닐 때 연결로 본다. */
    public boolean isLinked() {
        final Object link = api;
        if (link != null) {
            final Object paired = call(link, "paired", null);
            return paired instanceof Boolean ? (Boolean) paired : !Strings.isBlank(getToken());
        }
        final String t = configToken;
        return !Strings.isBlank(t) && !t.equals(clearedToken);
    }

    /** 하트비트에 보낼 Link 버전 — 서비스 값 우선, 없으면 versionSupplier, 그것도 없으면 "none". */
    public String getLinkVersion() {
        final Object link = api;
        final Object remote = link == null ? null : call(link, "version", null);
        if (remote instanceof String && !Strings.isBlank((String) remote)) {
            return ((String) remote).trim();
        }
        String value = null;
        try {
            value = versionSupplier == null ? null : versionSupplier.get();
        } catch (RuntimeException ignored) {
        }
        return Strings.isBlank(value) ? "none" : value.trim();
    }

    /** 토큰이 취소됐다(401). config 폴백 토큰을 더는 연결로 보지 않는다. 서비스 토큰은 Link 가 관리한다. */
    public void clearPairing() {
        if (api == null) {
            clearedToken = configToken;
        }
    }

    /** 서비스를 다시 찾고(바뀌었으면 토큰 리스너를 옮긴다), 없으면 config.yml 을 다시 읽는다. */
    synchronized void sync() {
        Object found;
        try {
            found = source == null ? null : source.getApi();
        } catch (RuntimeException | LinkageError e) {
            found = null;
        }
        if (found != null && findMethod(found, "token", false) == null) {
            found = null; // token() 이 없는 객체는 서비스로 보지 않는다.
        }
        final Object old = api;
        if (found != old) {
            if (old != null) {
                call(old, "removeTokenListener", tokenListener);
            }
            api = found;
            if (found != null) {
                call(found, "addTokenListener", tokenListener);
            }
        }
        if (found == null) {
            readConfig();
        }
    }

    private void readConfig() {
        String base = null;
        String token = null;
        if (configFile != null && configFile.isFile()) {
            try {
                final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
                base = yaml.getString("api-base", null);
                token = yaml.getString("token", null);
            } catch (RuntimeException ex) {
                if (logger != null) {
                    logger.warning("PickGuardLink 의 config.yml 을 읽지 못했어요 (" + ex.getClass().getSimpleName() + ")");
                }
            }
        }
        configBase = isHttpUrl(base) ? ApiClient.trimTrailingSlashes(base) : "";
        configToken = token == null ? "" : token.trim();
    }

    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        final String v = url.trim();
        return v.startsWith("https://") || v.startsWith("http://");
    }

    /** PickGuardLinkApi 의 메서드를 부른다. listener 가 있으면 Runnable 하나를 받는 메서드. 실패하면 null. */
    private static Object call(Object target, String name, Runnable listener) {
        final Method m = findMethod(target, name, listener != null);
        if (m == null) {
            return null;
        }
        try {
            return listener == null ? m.invoke(target) : m.invoke(target, listener);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Looked up on the PickGuardLinkApi interface (matched by name, so another class loader's copy
     * still matches) when the object implements it, else on its own class.
     */
    private static Method findMethod(Object target, String name, boolean takesRunnable) {
        Class<?> type = target.getClass();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                if (LINK_API_IFACE.equals(iface.getName())) {
                    type = iface;
                }
            }
        }
        try {
            return takesRunnable ? type.getMethod(name, Runnable.class) : type.getMethod(name);
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
