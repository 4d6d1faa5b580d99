/*
 * Finds a display title for an advancement purely by reflection, so it tolerates whichever
 * advancement and Adventure API methods exist at runtime. advancementText reads the advancement
 * through the argument's getAdvancement() and skips recipe advancements. It then tries the legacy
 * String title, the component title() and displayName(), cleans the result, and falls back to the
 * last segment of the key path. toPlainText flattens Adventure components with the plain-text
 * serializer. Every reflective miss or failure becomes null rather than an exception.
 */
package com.zendeno.pickguard.link;

import java.lang.reflect.Method;

/** Reflective readers for Paper/Kyori advancement display data (version-tolerant lookups). */
final class AdvancementText {

    /** The localised display title of a (non-recipe) advancement, or null. */
    static String advancementText(final Object advancement) {
        // The argument is not the advancement itself; its getAdvancement() result is, and a
        // missing method or null result ends with null.
        Object adv = callNoArg(advancement, "getAdvancement");
        if (adv == null) return null;
        String key = advancementKey(adv);
        // Recipe-unlock advancements, whose key path starts with "recipes/", never produce text.
        if (key != null && key.startsWith("recipes/")) return null;
        Method getDisplay = Reflect.findMethod(adv.getClass(), "getDisplay");
        String raw = null;
        if (getDisplay != null) {
            Object display;
            try { display = Reflect.invoke(getDisplay, adv); } catch (final RuntimeException ignored) { display = null; }
            // A present getDisplay returning null means no title at all, while an absent
            // getDisplay falls through to displayName below.
            if (display == null) return null;
            // Two method names are tried for the announce flag; only an explicit false suppresses,
            // so if neither exists the title is still read.
            Boolean show = callBoolean(display, "shouldAnnounceChat");
            if (show == null) show = callBoolean(display, "doesAnnounceToChat");
            if (Boolean.FALSE.equals(show)) return null;
            Object title = callNoArg(display, "getTitle");
            if (title instanceof String) raw = (String) title;
            // If getTitle is missing or does not return a String, the component returned by
            // title() is flattened instead.
            if (raw == null) raw = toPlainText(callNoArg(display, "title"));
        }
        if (raw == null) raw = toPlainText(callNoArg(adv, "displayName"));
        if (raw != null) {
            // sanitize may return null, hence the null checks that follow.
            raw = EventBuffer.sanitize(raw, 300);
            // Strips one pair of surrounding brackets, e.g. "[Stone Age]" becomes "Stone Age"; the
            // length check leaves a bare "[]" as it is.
            if (raw != null && raw.startsWith("[") && raw.endsWith("]") && raw.length() > 2) {
                raw = raw.substring(1, raw.length() - 1).trim();
            }
            if (raw != null && (raw.isEmpty() || raw.startsWith("advancements."))) raw = null; // unresolved lang key
        }
        // Falls back to the last key segment, e.g. "story/mine_stone" gives "mine_stone"; a key
        // with no slash is used whole because lastIndexOf returns -1.
        if (raw == null && key != null) raw = key.substring(key.lastIndexOf('/') + 1);
        return raw == null || raw.isEmpty() ? null : raw;
    }

    /** The key string of an advancement's key (its {@code getKey().getKey()}), or null. */
    static String advancementKey(final Object advancement) {
        Object key = callNoArg(advancement, "getKey");
        if (key == null) return null;
        // The key object's own getKey() holds the path string; any non-String result yields null.
        Object path = callNoArg(key, "getKey");
        return path instanceof String ? (String) path : null;
    }

    /** Reflectively flattens a Kyori/Adventure component to plain text (version-tolerant), or null. */
    static String toPlainText(final Object component) {
        if (component == null) return null;
        if (component instanceof String) return (String) component;
        try {
            // Loads the serializer through the component's own class loader, so it matches the
            // Adventure copy that produced the component.
            Method plainText = Reflect.findMethod(
                    Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer", true, component.getClass().getClassLoader()),
                    "plainText");
            if (plainText == null) return null;
            // plainText() is static, so it is invoked with a null target.
            Object serializer = Reflect.invoke(plainText, null);
            if (serializer == null) return null;
            // serialize is looked up with the component's runtime class as the parameter type.
            Method serialize = Reflect.findMethod(serializer.getClass(), "serialize", component.getClass());
            if (serialize == null) return null;
            Object flat = Reflect.invoke(serialize, serializer, component);
            return flat instanceof String ? (String) flat : null;
        } catch (final ClassNotFoundException expected) {
            return null;
        } catch (final RuntimeException ignored) {
            return null;
        } catch (final LinkageError ignored) {
            return null;
        }
    }

    private static Object callNoArg(final Object target, final String name) {
        if (target == null) return null;
        // A null target, a missing method and a throwing call all collapse to null, so null cannot
        // tell "absent" from "returned null".
        Method m = Reflect.findMethod(target.getClass(), name);
        if (m == null) return null;
        try { return Reflect.invoke(m, target); } catch (final RuntimeException ignored) { return null; }
    }

    private static Boolean callBoolean(final Object target, final String name) {
        Object value = callNoArg(target, name);
        // Any non-Boolean result, including null, becomes null so callers can try another name.
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
