package com.zendeno.pickguard.punish;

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
 * PickGuardLink 에서 API base 와 토큰을 얻는다. PickGuardLink 서비스가 있으면 그 값을(반사로 호출),
 * 없으면 plugins/PickGuardLink/config.yml 의 api-base/token 을 캐시해 쓴다.
 *
 * <p>모드/URL/토큰/페어링 상태가 바뀌면 등록된 리스너를 호출한다.
 */
public final class PickGuardLinkManager implements PickGuardApiClient.ApiSettings {

    /**
     * 토큰·URL 출처. {@link #SERVICE} = PickGuardLink 서비스, {@link #CONFIG} = config.yml,
     * {@link #OFFLINE} = 어느 쪽에서도 토큰을 구할 수 없음.
     */
    public enum LinkMode { SERVICE, CONFIG, OFFLINE }

    /** PickGuardLink 서비스 객체를 돌려주는 조회 훅. 없으면 null. */
    public interface ServiceLookup {
        Object get();
    }

    private static final long CONFIG_TTL_MS = 300_000L; // config.yml 재판독 주기
    private static final String CFG_API = "api-base";
    private static final String CFG_TOKEN = "token";
    /** config.yml 에 api-base 가 없을 때의 기본값 */
    private static final String DEFAULT_API_BASE = "https://api.host.example/api/mc/v1";

    private final ServiceLookup linkSource;
    private final File configFile;          // plugins/PickGuardLink/config.yml (null 가능)
    private final Supplier<String> versionSupplier;   // 서비스가 버전을 주지 않을 때의 버전 출처. null 가능.
    private final Logger logger;

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    // 서비스 토큰 리스너 콜백을 실행할 실행기. null 이면 호출 스레드에서 실행한다.
    private volatile Executor executor;

    /**
     * Starts OFFLINE, so getToken() returns "" until refreshLink() first runs.
     */
    private volatile LinkMode mode = LinkMode.OFFLINE;
    /** 현재 PickGuardLink 서비스 핸들. null = 서비스 없음/쓸 수 없음. */
    private volatile ReflectiveLink service;

    // config.yml 캐시
    private volatile String apiBase = DEFAULT_API_BASE;
    private volatile String configToken = "";
    private volatile long configLoadedAt;
    /**
     * Null until the first applyConfigToken(), so any valid-shaped config token initially counts
     * as paired.
     */
    private volatile String appliedConfigToken;   // applyConfigToken() 으로 반영된 config 토큰
    /**
     * 마지막으로 알린 상태 지문(모드/URL/토큰 해시/페어링). 같은 지문이면 리스너를 다시 부르지 않는다.
     */
    private String lastStateKey = "";
    private boolean tokenWarned;      // 잘못된 토큰 모양 경고를 이미 냈는지

    public PickGuardLinkManager(ServiceLookup linkSource, File configFile,
                                Supplier<String> versionSupplier,
                                Logger logger) {
        this.linkSource = linkSource;
        this.configFile = configFile;
        this.versionSupplier = versionSupplier;
        this.logger = logger;
    }

    // ── ApiSettings ─────────────────────────────────────────────────

    /** 후행 슬래시를 뗀 API base. 서비스 값이 http(s) URL 이 아니면 config 값. */
    @Override
    public String getApiBase() {
        // Service values are read on every call, not cached.
        if (this.mode == LinkMode.SERVICE) {
            String fromService = asString(readServiceValue("apiBase"));
            // A non-http service value falls back to the cached config base. If config was never
            // loaded, that is still the default.
            if (isHttpUrl(fromService)) return PickGuardApiClient.trimTrailingSlashes(fromService);
        }
        return this.apiBase;
    }

    /** 토큰. 없으면 빈 문자열. */
    @Override
    public String getToken() {
        if (this.mode == LinkMode.SERVICE) {
            String fromService = asString(readServiceValue("token"));
            return fromService == null ? "" : fromService.trim();
        }
        if (this.mode == LinkMode.CONFIG) return this.configToken;
        return "";
    }

    /**
     * 서비스 모드는 서비스의 {@code paired} 값(없으면 토큰 존재 여부).
     * config 모드는 토큰 모양이 올바르고 {@link #applyConfigToken()} 으로 반영된 토큰과 다를 때만 true.
     */
    public boolean isPaired() {
        if (this.mode == LinkMode.SERVICE) {
            Object paired = readServiceValue("paired");
            // Only a Boolean result counts. A missing getter, a failed call or another type falls
            // back to whether a token exists.
            if (paired instanceof Boolean) return (Boolean) paired;
            return !ChatText.isBlank(getToken());
        }
        if (this.mode == LinkMode.CONFIG) {
            String t = this.configToken;
            // Once a token is applied, that same token reads as unpaired until config yields a
            // different valid token.
            return ChatText.isValidToken(t) && !t.equals(this.appliedConfigToken);
        }
        return false;
    }

    /** PickGuardLink 버전(최대 32자). 서비스 값 우선, 없으면 versionSupplier, 그것도 없으면 {@code "none"}. */
    public String getVersion() {
        if (this.mode == LinkMode.SERVICE) {
            String sv = asString(readServiceValue("version"));
            if (!ChatText.isBlank(sv)) return ChatText.truncate(sv.trim(), 32);
        }
        String v = null;
        // Supplier exceptions are swallowed, so a failing supplier yields "none".
        try { v = (this.versionSupplier == null) ? null : this.versionSupplier.get(); } catch (RuntimeException ignored) { }
        if (ChatText.isBlank(v)) return "none";
        return ChatText.truncate(v.trim(), 32);
    }

    // ── lifecycle ───────────────────────────────────────────────────

    /** 서비스 토큰 리스너 콜백을 실행할 실행기를 설정한다(null 이면 호출 스레드에서 실행). */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /** 상태 변경 리스너 추가. null 은 무시. */
    public void addListener(Runnable listener) {
        if (listener != null) this.listeners.add(listener);
    }

    /**
     * config 모드일 때 현재 config 토큰을 반영된 토큰으로 기록하고 리스너에 알린다.
     */
    public void applyConfigToken() {
        if (this.mode == LinkMode.CONFIG) {
            this.appliedConfigToken = this.configToken;
            // Listeners fire only if the fingerprint changed; the paired flag usually flips here,
            // which changes it.
            notifyListeners();
        }
    }

    /** config.yml 은 TTL 이 지났을 때만 다시 읽는다. */
    public void refresh() {
        refreshLink(false);
    }

    /**
     * 서비스 핸들을 다시 조회하고 모드를 정한다. 서비스가 없으면 config.yml 을
     * (강제, 첫 로드, TTL 경과, 직전 서비스 모드일 때) 다시 읽는다. 끝나면 리스너에 알린다.
     */
    public void refreshLink(boolean forceConfigReload) {
        synchronized (this) {
            Object fresh = null;
            try {
                // The service is looked up on every refresh. A lookup failure is treated the same
                // as having no service.
                fresh = this.linkSource == null ? null : this.linkSource.get();
            } catch (RuntimeException ignored) {
                // 조회 실패 — 서비스 없음으로 간주
            } catch (LinkageError ignored) {
                // 클래스 불일치 — 서비스 없음으로 간주
            }

            ReflectiveLink current = this.service;
            Object currentHandleSource = (current == null) ? null : current.target;
            // Compared by identity, so the same service object is not re-registered on each
            // refresh.
            if (fresh != currentHandleSource) {
                // 서비스 객체가 바뀌면 이전 서비스의 토큰 리스너를 해지하고 새 서비스에 등록한다.
                if (current != null) invokeTokenListener(current, false);
                // wrap() returns null for an object without a token getter. The code then falls
                // through to config mode.
                this.service = ReflectiveLink.wrap(fresh);
                if (this.service != null) invokeTokenListener(this.service, true);
            }

            if (this.service != null) {
                this.mode = LinkMode.SERVICE;
            } else {
                long now = System.currentTimeMillis();
                if (forceConfigReload || this.configLoadedAt == 0L || (now - this.configLoadedAt) >= CONFIG_TTL_MS
                        || this.mode == LinkMode.SERVICE) {
                    loadConfig(now);
                }
                // A blank token means OFFLINE. A non-blank but badly shaped token still gives
                // CONFIG, where isPaired() is false.
                this.mode = ChatText.isBlank(this.configToken) ? LinkMode.OFFLINE : LinkMode.CONFIG;
            }
        }
        // Listeners run outside this lock, so they can call back into this manager.
        notifyListeners();
    }

    /** 서비스 토큰 리스너를 해지하고 서비스 핸들을 버린다. */
    public synchronized void detachService() {
        ReflectiveLink current = this.service;
        if (current != null) invokeTokenListener(current, false);
        // Mode is left unchanged. In SERVICE mode, getToken() returns "" until the next
        // refreshLink().
        this.service = null;
    }

    /** 진단 표시용 상태 설명. */
    public String describeStatus() {
        switch (this.mode) {
            case SERVICE: return "SERVICE (PickGuardLink " + getVersion() + ")";
            case CONFIG:  return "CONFIG (plugins/PickGuardLink/config.yml)"
                    + (isPaired() ? "" : " — 토큰 취소됨/모양 틀림");
            default:      return "OFFLINE (PickGuardLink 토큰 없음)";
        }
    }

    /** 간결 상태 라벨(진단 표시용). */
    public String getStatusLabel() {
        switch (this.mode) {
            case SERVICE: return "서비스";
            case CONFIG:  return "설정 파일";
            default:      return "없음";
        }
    }

    // ── internals ───────────────────────────────────────────────────

    /** config.yml 의 api-base / token 을 읽어 캐시한다. 읽기 실패 시 기본값과 빈 토큰. */
    private void loadConfig(long nowMs) {
        // The load time is set before reading, so a failed read also waits a full TTL before
        // retrying.
        this.configLoadedAt = nowMs;
        String newBase = DEFAULT_API_BASE;
        String newToken = "";
        File file = this.configFile;
        if (file != null && file.isFile()) {
            try {
                String yaml = ConfigReader.readFile(file).text;
                String mapped = ConfigReader.getValue(yaml, CFG_API);
                if (isHttpUrl(mapped)) newBase = PickGuardApiClient.trimTrailingSlashes(mapped);
                String rawToken = ConfigReader.getValue(yaml, CFG_TOKEN);
                newToken = rawToken == null ? "" : rawToken.trim();
            } catch (Exception e) {
                if (this.logger != null) this.logger.warning("PickGuardLink 의 config.yml 을 읽지 못했어요 ("
                        + e.getClass().getSimpleName() + ")");
            }
        }
        // Warns once per run of bad tokens; a valid or empty token re-arms the warning.
        if (!newToken.isEmpty() && !ChatText.isValidToken(newToken)) {
            // 잘못된 모양의 토큰은 한 번만 경고한다.
            if (!this.tokenWarned && this.logger != null) {
                this.tokenWarned = true;
                this.logger.warning("PickGuardLink config.yml 의 token 모양이 잘못됐어요 — Link 에서 pickguard link <코드> 로 다시 연결해 주세요.");
            }
        } else {
            // 올바른 모양(또는 토큰 없음)이 되면 다음 불량 토큰에서 다시 경고하게 한다.
            this.tokenWarned = false;
        }
        this.apiBase = newBase;
        this.configToken = newToken;
    }

    /** http:// 또는 https:// 로 시작하는지. */
    static boolean isHttpUrl(String value) {
        if (value == null) return false;
        String v = value.trim();
        return v.startsWith("https://") || v.startsWith("http://");
    }

    private void notifyListeners() {
        // 상태 지문이 지난번과 같으면 리스너를 부르지 않는다.
        synchronized (this) {
            String key = this.mode + "|" + getApiBase() + "|"
                    + Integer.toHexString(getToken().hashCode()) + "|" + this.isPaired();
            if (key.equals(this.lastStateKey)) return;
            this.lastStateKey = key;
        }
        for (final Runnable l : this.listeners) {
            try {
                // One failing listener does not stop the rest; its error is logged at fine level.
                l.run();
            } catch (RuntimeException e) {
                if (this.logger != null) this.logger.fine("토큰 바뀜 리스너 오류: " + e);
            }
        }
    }

    private Object readServiceValue(String getterName) {
        ReflectiveLink link = this.service;
        if (link == null) return null;
        Method getter = link.getters.get(getterName);
        if (getter == null) return null;
        try {
            return Reflection.invokeMethod(getter, link.target);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** 서비스에 토큰 리스너(notifier)를 등록/해지한다. 메서드가 없으면 아무것도 하지 않는다. */
    private void invokeTokenListener(ReflectiveLink link, boolean add) {
        Method method = add ? link.addListenerMethod : link.removeListenerMethod;
        if (method == null) return;
        try {
            // The same notifier instance is passed to add and remove, so removal can match the
            // registered listener.
            Reflection.invokeMethod(method, link.target, this.notifier);
        } catch (RuntimeException | LinkageError ignored) {
            // 등록/해지 실패는 무시
        }
    }

    private static String asString(Object v) {
        return (v instanceof String) ? (String) v : null;
    }

    /**
     * PickGuardLink 서비스 핸들. PickGuardLinkApi 계약의 메서드를 반사로 찾아 둔다.
     * token getter 가 없으면 쓰지 않는다.
     */
    static final class ReflectiveLink {
        /** PickGuardLink 계약 인터페이스의 이름. */
        private static final String API_IFACE = "com.zendeno.pickguard.api.PickGuardLinkApi";

        /**
         * Each key is a no-argument getter name on the contract interface.
         */
        private static final String[] KNOWN_KEYS =
                {"apiBase", "token", "paired", "guildName", "version"};

        final Object target;     // 서비스 객체
        final Map<String, Method> getters = new HashMap<>();
        final Method addListenerMethod;
        final Method removeListenerMethod;

        private ReflectiveLink(Object target, Class<?> apiIface) {
            this.target = target;
            for (String key : KNOWN_KEYS) {
                Method m = findMethod(apiIface, key);
                if (m != null) this.getters.put(key, m);
            }
            // Both lookups require exactly a Runnable parameter; other signatures leave these
            // fields null and registration is skipped.
            this.addListenerMethod = findMethod(apiIface, "addTokenListener", Runnable.class);
            this.removeListenerMethod = findMethod(apiIface, "removeTokenListener", Runnable.class);
        }

        /**
         * 서비스 객체를 감싼다. null 이거나 token getter 가 없으면 null.
         */
        static ReflectiveLink wrap(Object target) {
            if (target == null) return null;
            // 계약 인터페이스를 못 찾으면 구현 클래스에서 메서드를 찾는다.
            Class<?> iface = findApiInterface(target.getClass());
            ReflectiveLink link = new ReflectiveLink(target, iface != null ? iface : target.getClass());
            // The token getter is the only required member; the others are optional.
            return link.getters.containsKey("token") ? link : null;
        }

        /** 클래스와 상위 클래스가 직접 구현한 인터페이스 중 계약 인터페이스를 찾는다. 없으면 null. */
        static Class<?> findApiInterface(Class<?> cls) {
            Class<?> c = cls;
            while (c != null) {
                // Only directly implemented interfaces are checked, by name, so a same-named
                // interface from another class loader still matches.
                for (Class<?> i : c.getInterfaces()) {
                    if (API_IFACE.equals(i.getName())) return i;
                }
                c = c.getSuperclass();
            }
            return null;
        }

        private static Method findMethod(Class<?> iface, String name, Class<?>... params) {
            try {
                Method m = iface.getMethod(name, params);
                // 선언 클래스가 public 이 아니면 호출할 수 있도록 접근을 연다.
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    // If setAccessible fails, the method is still returned. Invoking it then
                    // fails, and readServiceValue returns null.
                    try { m.setAccessible(true); } catch (RuntimeException ignored2) { }
                }
                return m;
            } catch (NoSuchMethodException ex) {
                return null;
            } catch (RuntimeException ex) {
                return null;
            } catch (LinkageError ex) {
                return null;
            }
        }
    }

    /**
     * 서비스에 등록하는 토큰 리스너. 실행기가 있으면 그 위에서, 없으면 바로 config 강제 재판독과 함께 갱신한다.
     */
    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            Executor exec = PickGuardLinkManager.this.executor;
            // Without an executor, the refresh runs on whichever thread the service notifies from.
            if (exec == null) { refreshLink(true); return; }
            try {
                exec.execute(new Runnable() { @Override public void run() { refreshLink(true); } });
            } catch (RejectedExecutionException ignored) {
                // 실행기 종료 중 — 무시
            }
        }
    };
}
