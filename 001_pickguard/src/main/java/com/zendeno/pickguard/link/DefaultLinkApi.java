package com.zendeno.pickguard.link;

import com.zendeno.pickguard.api.PickGuardLinkApi;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The live {@link PickGuardLinkApi} handed to dependent plugins.
 *
 * <p>It never throws to its callers, and a faulty listener is contained to itself.
 */
public final class DefaultLinkApi implements PickGuardLinkApi {

    /**
     * What this needs from the host plugin, read on every call so changes are picked up without
     * rebuilding the API.
     */
    public interface LinkSource {
        String getApiBase();

        String getToken();

        boolean isPaired();

        String getGuildName();

        boolean isDebug();
    }

    private final LinkSource source;
    private final String versionText;
    private final Logger logger;

    /** Registered token listeners; a listener already present is not added again. */
    private final CopyOnWriteArrayList<Runnable> tokenListeners = new CopyOnWriteArrayList<Runnable>();

    private volatile boolean closed;

    /** So exceeding {@link #MAX_LISTENERS} logs once; see {@link #addTokenListener}. */
    private volatile boolean warned;

    public DefaultLinkApi(LinkSource source, String versionText, Logger logger) {
        if (source == null) throw new IllegalArgumentException("source");
        this.source = source;
        // A null version is stored as "", so version() never returns null.
        this.versionText = versionText == null ? "" : versionText.trim();
        this.logger = logger;
    }

    @Override public String apiBase() {
        String raw;
        // A failing source yields "". Trailing slashes are stripped, so a base ending in "/" or
        // "//" comes back without them.
        try { raw = trimToEmpty(source.getApiBase()); } catch (final RuntimeException ignored) { return ""; }
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        return raw;
    }

    @Override public String token() {
        // Returns "" unless paired() holds.
        if (!paired()) return "";
        try { return trimToEmpty(source.getToken()); } catch (final RuntimeException ignored) { return ""; }
    }

    @Override public boolean paired() {
        try {
            // Paired requires both the source flag and a non-blank token.
            return source.isPaired() && !trimToEmpty(source.getToken()).isEmpty();
        } catch (final RuntimeException ignored) { return false; }
    }

    @Override public String guildName() {
        String name;
        try { name = source.getGuildName(); } catch (final RuntimeException ignored) { return null; }
        // A blank name is reported as null; a non-blank name is returned untrimmed.
        return name == null || name.trim().isEmpty() ? null : name;
    }

    @Override public String version() { return versionText; }

    @Override public void addTokenListener(final Runnable listener) {
        // Once closed, new listeners are refused, including ones added during the final
        // notification in close().
        if (listener == null || closed) return;
        // De-dup: a dependent plugin re-running its enable hook must not stack handlers.
        if (tokenListeners.contains(listener)) return;
        // Bound the listener count: a dependent plugin that registers per enable but never removes on
        // disable would otherwise grow this array without limit.
        if (tokenListeners.size() >= MAX_LISTENERS) {
            if (!warned && logger != null) {
                warned = true;
                logger.warning("PickGuardLinkApi 토큰 리스너가 너무 많아요 ("
                        + MAX_LISTENERS + "개) — 더는 받지 않아요. 다른 플러그인이 removeTokenListener 를 빠뜨렸는지 확인해 주세요.");
            }
            return;
        }
        // addIfAbsent still guards against two threads passing the contains check together.
        tokenListeners.addIfAbsent(listener);
    }

    @Override public void removeTokenListener(final Runnable listener) {
        if (listener == null) return;
        tokenListeners.remove(listener);
    }

    /** Cap on registered listeners. */
    private static final int MAX_LISTENERS = 64;

    /** Fires the registered listeners. */
    public void notifyListeners() {
        // Iteration runs over a snapshot, so a listener that removes itself or adds another while
        // running does not disturb this pass.
        for (final Runnable listener : tokenListeners) {
            try {
                listener.run();
            } catch (final Throwable thrown) { // NOSONAR — a listener throwing must not break another plugin
                // VM errors such as OutOfMemoryError are rethrown. Anything else is swallowed and
                // logged only when debug is on.
                if (thrown instanceof VirtualMachineError) throw (VirtualMachineError) thrown;
                if (logger != null && debugOn()) {
                    logger.log(java.util.logging.Level.INFO,
                            "[debug] PickGuardLinkApi 토큰 리스너 오류 (" + listener.getClass().getName() + ")", thrown);
                }
            }
        }
    }

    /** Flags the API closed, notifies the listeners once more and drops the registry. */
    public void close() {
        if (closed) return;
        // The flag is set before notifying, so close runs once and later adds are refused.
        closed = true;
        // Let the listeners still registered hear the end before the registry is dropped.
        notifyListeners();
        tokenListeners.clear();
    }

    private boolean debugOn() {
        try { return source.isDebug(); } catch (final RuntimeException ignored) { return false; }
    }

    private static String trimToEmpty(final String value) { return value == null ? "" : value.trim(); }
}
