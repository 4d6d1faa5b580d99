// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in a LinkedHashMap (keys stay in insertion order). Paths are split at '.';
 * a path missing here is looked up in the root's defaults, as Bukkit does.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<String, Object>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section: only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.parent = parent;
        this.path = path;
        this.fullPath = createPath(parent, path);
    }

    /** The path of key under section, from the root. */
    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        return base.isEmpty() ? key : key == null || key.isEmpty() ? base : base + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<String>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.addAll(defaults.getKeys(deep));
        }
        addKeys(result, "", deep);
        return result;
    }

    private void addKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                ((MemorySection) e.getValue()).addKeys(out, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String key : getKeys(deep)) result.put(key, get(key));
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.' in get, set and createSection here, while Bukkit reads it
        // from the root's options (pathSeparator).
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection
                ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    /** The value at path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    protected ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        Object section = defaults == null ? null : defaults.get(fullPath);
        return section instanceof ConfigurationSection ? (ConfigurationSection) section : null;
    }

    /** Sets (or with null removes) the value; missing sections on the way are created. */
    @Override
    public void set(String path, Object value) {
        // An empty path is stored as a key here, while Bukkit rejects an empty path with an
        // IllegalArgumentException.
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String node = path.substring(0, dot);
        ConfigurationSection section = getConfigurationSection(node);
        if (section == null) {
            if (value == null) return;
            section = createSection(node);
        }
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path makes a child section here, unlike Bukkit, which throws an
        // IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection result = new MemorySection(this, path);
            map.put(path, result);
            return result;
        }
        String node = path.substring(0, dot);
        ConfigurationSection section = getConfigurationSection(node);
        if (section == null) section = createSection(node);
        return section.createSection(path.substring(dot + 1));
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    /** Strings and numbers/booleans/characters of the list, as text; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<String>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            // Any Number is kept here, including BigInteger, which SnakeYAML gives for very large
            // integers; Bukkit keeps only the primitive wrapper types and skips such entries.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<Map<?, ?>>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof Map) result.add((Map<?, ?>) o);
        }
        return result;
    }

    /** The section at path; a section only the defaults hold is created here (empty), as Bukkit does. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }
}
