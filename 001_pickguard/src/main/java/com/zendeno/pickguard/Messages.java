package com.zendeno.pickguard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** User-facing messages keyed by name, with {placeholder} substitution. Colors are expressed with &
 *  color codes. Substituted values are cleaned via Texts.clean, except already-assembled fragments
 *  wrapped in {@link Trusted}, which are inserted as-is. */
public final class Messages {

    private final Map<String, String> templates; // raw templates ({placeholder} + &color codes)

    public Messages(Map<String, String> templates) {
        // The templates are copied into a read-only map, so later changes to the caller's map have
        // no effect here.
        this.templates = Collections.unmodifiableMap(new HashMap<>(templates));
    }

    /** Wraps an already-assembled fragment for {@link #format}/{@link #fill} so it is inserted without cleaning. */
    public static Trusted trusted(String s) {
        return new Trusted(s);
    }

    public static final class Trusted {
        final String value;

        Trusted(String value) {
            this.value = value == null ? "" : value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public boolean has(String key) {
        return templates.containsKey(key);
    }

    /** Template for a key (missing returns the key itself). */
    public String template(String key) {
        String t = templates.get(key);
        return t == null ? key : t;
    }

    /** placeholder&rarr;value substitution + color. `kv` is Key (String) &rarr; Value (Object, cleaned after toString). */
    public String format(String key, Object... kv) {
        return fill(template(key), kv);
    }

    public String fill(String template, Object... kv) {
        String s = Texts.color(template);
        // Without a brace there is nothing to substitute, and kv is ignored.
        if (s.indexOf('{') < 0) return s;
        Map<String, String> vals = new HashMap<>();
        // These two are always available, and kv entries with the same names replace them.
        vals.put("prefix", Texts.color(template("prefix")));
        vals.put("error-prefix", Texts.color(template("error-prefix")));
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String name = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            vals.put(name, v instanceof Trusted
                    ? ((Trusted) v).value
                    : Texts.clean(v == null ? "" : String.valueOf(v)));
        }
        return substitute(s, vals);
    }

    /** Fixed-map substitution (linear scan). Unknown {keys} are kept as-is. */
    static String substitute(String s, Map<String, String> vals) {
        StringBuilder out = new StringBuilder(s.length() + 32);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '{') {
                int j = s.indexOf('}', i + 1);
                // "{}" is rejected, and names are limited to 39 characters. Otherwise the '{' is
                // copied and the scan moves on one character.
                if (j > i + 1 && j - i <= 40) { // placeholder name is short (ignore pathological braces)
                    String v = vals.get(s.substring(i + 1, j));
                    if (v != null) {
                        // Inserted values are not rescanned, so a value containing "{prefix}"
                        // stays literal.
                        out.append(v);
                        i = j + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** ON/OFF state label. */
    public String onOff(boolean v) {
        return format(v ? "state-on" : "state-off");
    }

    /**
     * Code-notification line: prefix + white body with the code highlighted in aqua. <br>
     * If {@code discordHint} is present, {@code {ttl}} in it is replaced and the code goes into its
     * {@code {code}} slot, or is appended when there is none. Without a hint, falls back to the
     * template {@code code}.
     */
    public String codeLine(String discordHint, String code, int ttl) {
        // The hint is cleaned and flattened to one line before use.
        String h = discordHint == null ? "" : Texts.clean(discordHint).replace('\n', ' ').trim();
        if (h.isEmpty()) return format("code", "code", code, "ttl", ttl);
        if (h.length() > 256) h = h.substring(0, 256);
        String white = Texts.color("&f");
        // The code is shown in aqua and then reset to white, so the text after it stays white.
        String hi = Texts.color("&b") + Texts.clean(code) + white;
        String body = h.replace("{ttl}", String.valueOf(ttl));
        body = body.contains("{code}") ? body.replace("{code}", hi) : body + " " + hi;
        String pre = Texts.color(template("prefix"));
        // White is added only when the prefix doesn't already end with it.
        return (pre.endsWith(white) ? pre : pre + white) + body;
    }

    /** Human-readable text for an API error. */
    public String describe(ApiException e) {
        if (e == null) return format("error-unknown", "code", "?");
        // A server-provided message takes precedence over any error code.
        if (!Texts.isBlank(e.serverMessage)) return Texts.clean(e.serverMessage);
        if ("network".equals(e.code) || "timeout".equals(e.code)) return format("error-network");
        if ("bad_response".equals(e.code)) return format("error-bad-response");
        // Colors are stripped because error() inserts this text verbatim into the "error"
        // template.
        if ("unpaired".equals(e.code)) return Texts.stripColor(format("not-paired")); // Plain text without colors.
        return format("error-unknown", "code", e.code);
    }

    /** The error line reported to the sender. Unauthorized errors use `not-paired`. */
    public String error(ApiException e) {
        // Unauthorized errors return the not-paired line on its own, not wrapped in the "error"
        // template.
        if (e != null && e.isUnauthorized()) return format("not-paired");
        // describe() already cleans or formats its result, so it is inserted without further
        // cleaning.
        return format("error", "message", trusted(describe(e)));
    }
}
