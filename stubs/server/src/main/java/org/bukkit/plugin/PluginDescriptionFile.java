package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** Stand-in of Bukkit's PluginDescriptionFile: plugin.yml read with SnakeYAML. */
public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.map = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        // A missing name or main throws IllegalArgumentException here, while Bukkit throws
        // InvalidDescriptionException and also rejects a missing version or a name with invalid
        // characters.
        if (getName().isEmpty() || getMain().isEmpty()) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    private String str(String key) { Object v = map.get(key); return v == null ? "" : String.valueOf(v); }
    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = map.get(key);
        if (v instanceof List) { List<String> out = new ArrayList<>(); for (Object o : (List<Object>) v) out.add(String.valueOf(o)); return out; }
        return v == null ? Collections.emptyList() : Collections.singletonList(String.valueOf(v));
    }
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get(key) instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get(key)).entrySet())
                out.put(e.getKey(), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
        }
        return out;
    }

    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }
    public String getDescription() { return map.containsKey("description") ? str("description") : null; }
    public String getWebsite() { return map.containsKey("website") ? str("website") : null; }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getAuthors() { List<String> a = new ArrayList<>(list("author")); a.addAll(list("authors")); return a; }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }
    public List<String> getLoadBefore() { return list("loadbefore"); }
    public String getAPIVersion() { return map.containsKey("api-version") ? str("api-version") : null; }
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    /** Raw permissions section (node → {default, description, children}); the host applies the defaults. */
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }
}
