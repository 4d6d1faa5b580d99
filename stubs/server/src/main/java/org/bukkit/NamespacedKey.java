package org.bukkit;

/** Stand-in of Bukkit's NamespacedKey ({@code namespace:key}). */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    /**
     * Bukkit throws IllegalArgumentException on invalid namespaces or keys; this stub stores any
     * text.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }
    public static NamespacedKey fromString(String s) { int i = s.indexOf(':'); return i < 0 ? minecraft(s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1)); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey && toString().equals(o.toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
