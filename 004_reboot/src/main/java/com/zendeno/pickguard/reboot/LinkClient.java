package com.zendeno.pickguard.reboot;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * {@link LinkProvider} 가 주는 PickGuard Link 객체를 읽어 재부팅 API 자격증명을 제공한다.
 * 서비스가 없는 단독 운영에서는 PickGuard 의 {@code config.yml}(api-base/token) 을
 * 주기적으로 읽어 폴백으로 사용함 — Link 가 나중에 등장하면 자동으로 서비스 모드로 전환.
 * 리플렉션 호출은 모두 silent catch (서비스 모듈 부재/변경에 안전).
 */
public final class LinkClient implements ApiClient.Credentials {

    /** Link 서비스({@code PickGuardLinkApi}) 객체를 돌려주는 제공자. null 이면 서비스 없음. */
    public interface LinkProvider {
        Object get();
    }

    /** 자격증명을 어디서 얻는지. */
    public enum LinkMode {
        SERVICE,    // PickGuard Link 가 제공
        CONFIG,     // 단독 폴백 — PickGuard config.yml 의 api-base/token
        OFFLINE,    // 자격증명 없음
    }

    private static final String API_BASE = "https://api.service.example/api/mc/v1";
    private static final long FILE_INTERVAL_MS = 5 * 60_000L;
    private static final String LINK_API_IFACE = "com.zendeno.pickguard.api.PickGuardLinkApi";
    private static final String[] LINK_API_METHODS = {"apiBase", "token", "paired", "guildName", "version"};

    private final LinkProvider provider;
    private final File configFile;
    private final Supplier<String> versionSupplier;
    private final Logger logger;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * This one instance is passed to both addTokenListener and removeTokenListener, so removal
     * matches what was added. If the executor rejects the task, that token change is dropped until
     * the next sync.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The executor is read once into a local, so a concurrent setExecutor cannot swap it
            // between the null check and execute.
            Executor ex = executor;
            if (ex == null) {
                sync(true);
                return;
            }
            try {
                ex.execute(new Runnable() {
                    @Override
                    public void run() {
                        sync(true);
                    }
                });
            } catch (RejectedExecutionException closed) {
            }
        }
    };

    private volatile Executor executor;

    /**
     * The mode stays OFFLINE until the first sync, so getToken returns "" before then.
     */
    private volatile LinkMode mode = LinkMode.OFFLINE;
    private volatile ReflectedApi reflected;
    // config.yml 폴백 — 마지막으로 읽은 PickGuard config.yml 의 api-base / token.
    private volatile String apiBase = API_BASE;
    private volatile String configToken = "";
    private volatile long lastCheck;
    /**
     * This is null until revokeConfigToken runs, so any well-shaped config token counts as linked at
     * first.
     */
    private volatile String revokedConfigToken; // revokeConfigToken() 로 표시된 config 폴백 토큰
    private String lastSummary = "";
    private boolean warnedBadToken;

    /** @param configFile PickGuard 의 {@code config.yml} — 폴백용 (null 이면 폴백 끔) */
    public LinkClient(LinkProvider provider, File configFile, Supplier<String> versionSupplier, Logger logger) {
        this.provider = provider;
        this.configFile = configFile;
        this.versionSupplier = versionSupplier;
        this.logger = logger;
    }

    @Override
    public String getApiBase() {
        // If the service's base is missing or not http(s), the last config-read base is used
        // instead (API_BASE if config was never read).
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("apiBase"));
            if (isHttpUrl(remote)) {
                return ApiClient.stripTrailingSlashes(remote);
            }
        }
        return apiBase;
    }

    @Override
    public String getToken() {
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("token"));
            // The token is trimmed and never null; a non-String result gives "".
            return remote == null ? "" : remote.trim();
        }
        if (mode == LinkMode.CONFIG) {
            return configToken;
        }
        return "";
    }

    /**
     * 서버가 길드에 묶였는지 — 서비스 {@code paired()} 또는 유효 config 토큰.
     * <p>config 폴백은 토큰 모양이 유효하고 {@link #revokeConfigToken()} 로 표시된 토큰이
     * 아닐 때만 연동으로 본다.
     */
    public boolean isLinked() {
        if (mode == LinkMode.SERVICE) {
            Object paired = callApi("paired");
            // Only a Boolean result is trusted; anything else means linked if the service token is
            // non-blank.
            if (paired instanceof Boolean) {
                return (Boolean) paired;
            }
            return !TextUtil.isBlank(getToken());
        }
        if (mode == LinkMode.CONFIG) {
            String t = configToken;
            // After revokeConfigToken marks a token, this stays false until config.yml yields a
            // different token.
            return TextUtil.isValidToken(t) && !t.equals(revokedConfigToken);
        }
        return false;
    }

    /** 진단용 버전 — Link 서비스 우선, 없으면 versionSupplier. */
    public String getVersion() {
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("version"));
            if (!TextUtil.isBlank(remote)) {
                // Versions are capped at 32 chars from either source; a blank or throwing supplier
                // gives "none".
                return TextUtil.truncate(remote.trim(), 32);
            }
        }
        String value = null;
        try {
            value = versionSupplier == null ? null : versionSupplier.get();
        } catch (RuntimeException ignored) {
        }
        return TextUtil.isBlank(value) ? "none" : TextUtil.truncate(value.trim(), 32);
    }

    /** 토큰 변경 콜백에서 sync 를 돌릴 실행기 지정 (null 이면 그 자리에서 실행). */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void addListener(Runnable r) {
        if (r != null) {
            listeners.add(r);
        }
    }

    /** CONFIG 모드에서 현재 config 폴백 토큰을 더는 연동으로 보지 않도록 표시(토큰이 바뀌면 다시 연동으로 봄). */
    public void revokeConfigToken() {
        // This does nothing outside CONFIG mode, so a service token is never marked.
        if (mode == LinkMode.CONFIG) {
            revokedConfigToken = configToken;
            notifyListeners();
        }
    }

    /** 모드 재평가 요청 — config 재스캔은 주기에 따름. */
    public void refreshNow() {
        sync(false);
    }

    public synchronized void detach() {
        // Unsubscribes with the same refreshTask instance. Mode is left unchanged until the next
        // sync.
        ReflectedApi old = reflected;
        if (old != null) {
            toggleTokenListener(old, false);
        }
        reflected = null;
    }

    /**
     * 현재 모드/제공자 재평가. 서비스가 사라지면 즉시 config 폴백 진입, 폴백 파일은
     * force 가 아니면 {@link #FILE_INTERVAL_MS} 마다만 디스크 재스캔. 상태 변화 시 리스너 통지.
     */
    public void sync(boolean force) {
        synchronized (this) {
            Object api;
            try {
                // Provider failures, including LinkageError, are treated as "no service".
                api = provider == null ? null : provider.get();
            } catch (RuntimeException e) {
                api = null;
            } catch (LinkageError e) {
                api = null;
            }

            ReflectedApi cur = reflected;
            // This is an identity comparison. Re-reflection and resubscription happen only when
            // the provider returns a different object, so repeated syncs do not stack token
            // listeners.
            if (api != (cur == null ? null : cur.api)) {
                if (cur != null) {
                    toggleTokenListener(cur, false);
                }
                reflected = ReflectedApi.of(api);
                if (reflected != null) {
                    toggleTokenListener(reflected, true);
                }
            }

            if (reflected != null) {
                mode = LinkMode.SERVICE;
            } else {
                long now = System.currentTimeMillis();
                // Leaving SERVICE forces an immediate read, because the cached config values may
                // be up to 300,000 ms old. lastCheck == 0 covers the first call.
                if (force || lastCheck == 0 || now - lastCheck >= FILE_INTERVAL_MS || mode == LinkMode.SERVICE) {
                    readConfig(now);
                }
                // A blank config token means OFFLINE, even if the file had an api-base.
                mode = TextUtil.isBlank(configToken) ? LinkMode.OFFLINE : LinkMode.CONFIG;
            }
        }
        // Runs after the lock is released, so listeners never run while this monitor is held.
        notifyListeners();
    }

    private void readConfig(long now) {
        lastCheck = now;
        // Defaults are reset on every read. A missing file or a read failure clears the token and
        // restores API_BASE rather than keeping the previous values.
        String newBase = API_BASE;
        String newToken = "";
        if (configFile != null && configFile.isFile()) {
            try {
                String yaml = FileUtil.read(configFile).content;
                String base = FileUtil.getYamlValue(yaml, "api-base");
                if (isHttpUrl(base)) {
                    newBase = ApiClient.stripTrailingSlashes(base);
                }
                String token = FileUtil.getYamlValue(yaml, "token");
                newToken = token == null ? "" : token.trim();
            } catch (Exception ex) {
                if (logger != null) {
                    logger.warning("PickGuardLink 의 config.yml 을 읽지 못했어요 (" + ex.getClass().getSimpleName() + ")");
                }
            }
        }
        // A malformed token is still stored (mode becomes CONFIG), but isLinked rejects it. The
        // warning is logged once until a well-shaped or empty token is read.
        if (!newToken.isEmpty() && !TextUtil.isValidToken(newToken)) {
            if (!warnedBadToken && logger != null) {
                warnedBadToken = true;
                logger.warning("PickGuardLink config.yml 의 token 모양이 잘못됐어요 — Link 에서 pickguard link <코드> 로 다시 연결해 주세요.");
            }
        } else {
            warnedBadToken = false;
        }
        apiBase = newBase;
        configToken = newToken;
    }

    /** {@code api-base} 설정값 검증 — http(s) 스킴만 허용 (접두 검사, null 이면 false). */
    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String v = url.trim();
        return v.startsWith("https://") || v.startsWith("http://");
    }

    private void notifyListeners() {
        String summary;
        synchronized (this) {
            // The token appears in the summary only as its hex hashCode. Listeners fire only when
            // mode, base, token hash or linked state changes.
            summary = mode + "|" + getApiBase() + "|" + Integer.toHexString(getToken().hashCode()) + "|" + isLinked();
            if (summary.equals(lastSummary)) {
                return;
            }
            lastSummary = summary;
        }
        // A throwing listener is logged at fine level and does not stop the rest.
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                if (logger != null) {
                    logger.fine("토큰 바뀐 리스너 오류: " + e);
                }
            }
        }
    }

    /**
     * Returns null when there is no reflected service, the method is absent, or the call throws.
     */
    private Object callApi(String name) {
        ReflectedApi api = reflected;
        if (api == null) {
            return null;
        }
        Method m = api.methodsByName.get(name);
        if (m == null) {
            return null;
        }
        try {
            return ReflectionUtil.invokeMethod(m, api.api);
        } catch (RuntimeException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /** 토큰 변화 이벤트 구독/해제 — 미지원 서비스는 조용히 무시. */
    private void toggleTokenListener(ReflectedApi api, boolean add) {
        Method m = add ? api.addListenerMethod : api.removeListenerMethod;
        if (m == null) {
            return;
        }
        try {
            ReflectionUtil.invokeMethod(m, api.api, refreshTask);
        } catch (RuntimeException ignored) {
        } catch (LinkageError ignored) {
        }
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Reflection cache for one Link object, so method lookup happens once per object, not once per
     * call.
     */
    static final class ReflectedApi {
        final Object api;
        final Map<String, Method> methodsByName = new HashMap<String, Method>();
        final Method addListenerMethod;
        final Method removeListenerMethod;

        private ReflectedApi(Object api, Class<?> apiType) {
            this.api = api;
            for (String name : LINK_API_METHODS) {
                // Methods are looked up on PickGuardLinkApi when the object implements it,
                // otherwise on its own class. Missing methods are simply left out.
                Method m = findMethod(apiType, name);
                if (m != null) {
                    methodsByName.put(name, m);
                }
            }
            addListenerMethod = findMethod(apiType, "addTokenListener", Runnable.class);
            removeListenerMethod = findMethod(apiType, "removeTokenListener", Runnable.class);
        }

        static ReflectedApi of(Object api) {
            if (api == null) {
                return null;
            }
            Class<?> iface = findApiInterface(api.getClass());
            ReflectedApi result = new ReflectedApi(api, iface != null ? iface : api.getClass());
            // An object without a token() method is treated as no service.
            return result.methodsByName.containsKey("token") ? result : null;
        }

        static Class<?> findApiInterface(Class<?> type) {
            Class<?> current = type;
            while (current != null) {
                for (Class<?> iface : current.getInterfaces()) {
                    // The interface is matched by name, so its class need not be on this module's
                    // classpath.
                    if (LINK_API_IFACE.equals(iface.getName())) {
                        return iface;
                    }
                }
                current = current.getSuperclass();
            }
            return null;
        }

        private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
            try {
                Method method = type.getMethod(name, parameterTypes);
                // A public method declared in a non-public class cannot be invoked reflectively
                // without setAccessible.
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    try {
                        method.setAccessible(true);
                    } catch (RuntimeException ignored) {
                    }
                }
                return method;
            } catch (NoSuchMethodException ignored) {
                return null;
            } catch (RuntimeException ignored) {
                return null;
            } catch (LinkageError ignored) {
                return null;
            }
        }
    }
}
