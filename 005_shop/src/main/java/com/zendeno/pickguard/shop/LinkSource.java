package com.zendeno.pickguard.shop;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * {@link ServiceProvider} 가 주는 PickGuard Link 객체를 읽어 상점 API 연결 정보를 제공한다.
 * 서비스가 없는 단독 운영에서는 PickGuardLink 의 {@code config.yml}(api-base/token) 을
 * 주기적으로 읽어 폴백으로 사용함 — Link 가 나중에 등장하면 자동으로 서비스 모드로 전환.
 * 리플렉션 호출은 모두 silent catch (서비스 모듈 부재/변경에 안전).
 */
public final class LinkSource {

    /** Link 서비스({@code PickGuardLinkApi}) 객체를 돌려주는 제공자. null 이면 서비스 없음. */
    public interface ServiceProvider {
        Object getService();
    }

    /** 연결 정보를 어디서 얻는지. */
    enum LinkMode {
        SERVICE,    // PickGuard Link 가 제공
        CONFIG,     // 단독 폴백 — PickGuardLink config.yml 의 api-base/token
        OFFLINE,    // 연결 정보 없음
    }

    private static final String API_BASE = "https://api.service.example/api/mc/v1";
    private static final long FILE_INTERVAL_MS = 5 * 60_000L;
    private static final String LINK_API_IFACE = "com.zendeno.pickguard.api.PickGuardLinkApi";
    private static final String[] LINK_API_METHODS = {"apiBase", "token", "paired", "version"};
    private static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{20,200}$");

    private final ServiceProvider provider;
    private final File configFile;
    private final Supplier<String> versionSupplier;
    private final Logger logger;
    /** Link 의 토큰이 바뀌면 실행기에서 다시 읽는다 (같은 인스턴스로 구독/해지). */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Executor ex = executor;
            if (ex == null) {
                refresh(true);
                return;
            }
            try {
                ex.execute(new Runnable() {
                    @Override
                    public void run() {
                        refresh(true);
                    }
                });
            } catch (RejectedExecutionException closed) {
            }
        }
    };

    private volatile Executor executor;
    private volatile LinkMode mode = LinkMode.OFFLINE;
    private volatile ReflectedApi reflected;
    private volatile String apiBase = API_BASE;
    private volatile String configToken = "";
    private volatile long lastCheck;
    /** markConfigTokenRejected() 로 표시된 config 폴백 토큰 — 거절된 토큰. */
    private volatile String rejectedConfigToken;
    private boolean warnedBadToken;

    /** @param configFile PickGuardLink 의 {@code config.yml} — 폴백용 (null 이면 폴백 끔) */
    public LinkSource(ServiceProvider provider, File configFile, Supplier<String> versionSupplier, Logger logger) {
        this.provider = provider;
        this.configFile = configFile;
        this.versionSupplier = versionSupplier;
        this.logger = logger;
    }

    public String getApiBase() {
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("apiBase"));
            if (isHttpUrl(remote)) {
                return ApiClient.stripTrailingSlashes(remote);
            }
        }
        return apiBase;
    }

    public String getToken() {
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("token"));
            return remote == null ? "" : remote.trim();
        }
        if (mode == LinkMode.CONFIG) {
            return configToken;
        }
        return "";
    }

    /**
     * 서버가 길드에 묶였는지 — 서비스 {@code paired()} 또는 유효 config 토큰.
     * config 폴백은 토큰 모양이 유효하고 {@link #markConfigTokenRejected()} 로 표시된 토큰이 아닐 때만 연결로 본다.
     */
    public boolean isPaired() {
        // Looks the service up again (config.yml at most every 5 min), so a Link API registered
        // after this plugin started is still found.
        refresh(false);
        if (mode == LinkMode.SERVICE) {
            Object paired = callApi("paired");
            if (paired instanceof Boolean) {
                return (Boolean) paired;
            }
            return !isBlank(getToken());
        }
        if (mode == LinkMode.CONFIG) {
            String t = configToken;
            return TOKEN_PATTERN.matcher(t).matches() && !t.equals(rejectedConfigToken);
        }
        return false;
    }

    /** 진단용 버전 — Link 서비스 우선, 없으면 versionSupplier. */
    public String getVersion() {
        if (mode == LinkMode.SERVICE) {
            String remote = asString(callApi("version"));
            if (!isBlank(remote)) {
                return truncate(remote.trim(), 32);
            }
        }
        String value = null;
        try {
            value = versionSupplier == null ? null : versionSupplier.get();
        } catch (RuntimeException ignored) {
        }
        return isBlank(value) ? "none" : truncate(value.trim(), 32);
    }

    /** 토큰 변경 콜백에서 refresh 를 돌릴 실행기 지정 (null 이면 그 자리에서 실행). */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /** CONFIG 모드에서 현재 config 토큰을 더는 연결로 보지 않도록 표시(토큰이 바뀌면 다시 연결로 봄). */
    public void markConfigTokenRejected() {
        if (mode == LinkMode.CONFIG) {
            rejectedConfigToken = configToken;
        }
    }

    /**
     * 현재 모드/제공자 재평가. 서비스가 사라지면 즉시 config 폴백 진입, 폴백 파일은
     * force 가 아니면 {@link #FILE_INTERVAL_MS} 마다만 디스크 재스캔.
     */
    public synchronized void refresh(boolean force) {
        Object api;
        try {
            api = provider == null ? null : provider.getService();
        } catch (RuntimeException e) {
            api = null;
        } catch (LinkageError e) {
            api = null;
        }

        ReflectedApi cur = reflected;
        // Identity comparison: re-reflection and resubscription happen only for a new object.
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
            if (force || lastCheck == 0 || now - lastCheck >= FILE_INTERVAL_MS || mode == LinkMode.SERVICE) {
                readConfig(now);
            }
            mode = isBlank(configToken) ? LinkMode.OFFLINE : LinkMode.CONFIG;
        }
    }

    private void readConfig(long now) {
        lastCheck = now;
        String newBase = API_BASE;
        String newToken = "";
        if (configFile != null && configFile.isFile()) {
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
                String base = yaml.getString("api-base", null);
                if (isHttpUrl(base)) {
                    newBase = ApiClient.stripTrailingSlashes(base);
                }
                String token = yaml.getString("token", null);
                newToken = token == null ? "" : token.trim();
            } catch (Exception ex) {
                if (logger != null) {
                    logger.warning("PickGuardLink 의 config.yml 을 읽지 못했어요 (" + ex.getClass().getSimpleName() + ")");
                }
            }
        }
        if (!newToken.isEmpty() && !TOKEN_PATTERN.matcher(newToken).matches()) {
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

    /** {@code api-base} 설정값 검증 — http(s) 스킴만 허용. */
    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String v = url.trim();
        return v.startsWith("https://") || v.startsWith("http://");
    }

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
            return m.invoke(api.api);
        } catch (Exception e) {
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
            m.invoke(api.api, refreshTask);
        } catch (Exception ignored) {
        } catch (LinkageError ignored) {
        }
    }

    private static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Link 객체 하나의 리플렉션 캐시 — 메서드 조회는 객체마다 한 번. */
    static final class ReflectedApi {
        final Object api;
        final Map<String, Method> methodsByName = new HashMap<String, Method>();
        final Method addListenerMethod;
        final Method removeListenerMethod;

        private ReflectedApi(Object api, Class<?> apiType) {
            this.api = api;
            for (String name : LINK_API_METHODS) {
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
                    // Matched by name, so the interface need not be on this module's classpath.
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
