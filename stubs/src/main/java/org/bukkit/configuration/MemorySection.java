/* Bukkit API stand-in: a configuration section kept in memory. */
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path, name;

    protected MemorySection() { path = name = ""; }
    protected MemorySection(MemorySection parent, String name) { this.name = name; path = parent.path.isEmpty() ? name : parent.path + "." + name; }

    /** The section holding the last key of the path (null if missing), made on the way when create is set. */
    private MemorySection owner(String[] keys, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object o = s.map.get(keys[i]);
            if (!(o instanceof MemorySection) && !create) return null;
            if (!(o instanceof MemorySection)) s.map.put(keys[i], o = new MemorySection(s, keys[i]));
            s = (MemorySection) o;
        }
        return s;
    }

    /**
     * The separator is always '.', where Bukkit reads it from the root's options.
     */
    private static String[] keys(String path) { return path.split("\\.", -1); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] k = keys(path);
        MemorySection s = owner(k, false);
        Object v = s == null ? null : s.map.get(k[k.length - 1]);
        return v == null ? def : v;
    }

    /**
     * An empty path is stored under an empty key here; Bukkit rejects it with an
     * IllegalArgumentException.
     */
    public void set(String path, Object value) {
        String[] k = keys(path);
        // Setting null under a missing parent still creates the parent sections here; Bukkit
        // returns without creating them.
        MemorySection s = owner(k, true);
        if (value == null) s.map.remove(k[k.length - 1]);
        else s.map.put(k[k.length - 1], value);
    }

    public ConfigurationSection createSection(String path) {
        String[] k = keys(path);
        MemorySection s = owner(k, true), c = new MemorySection(s, k[k.length - 1]);
        s.map.put(c.name, c);
        return c;
    }

    /** Maps (and sections) inside become sections; keys become strings. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection c = (MemorySection) createSection(path);
        c.putAll(values);
        return c;
    }

    protected void putAll(Map<?, ?> values) {
        values.forEach((k, v) -> {
            Object o = v instanceof ConfigurationSection s ? s.getValues(false) : v;
            if (o instanceof Map<?, ?> m) createSection(k.toString(), m);
            else set(k.toString(), o);
        });
    }

    /** The section as plain nested maps, for saving. */
    protected static Map<String, Object> plain(MemorySection s) {
        Map<String, Object> r = new LinkedHashMap<>();
        s.map.forEach((k, v) -> r.put(k, v instanceof MemorySection m ? plain(m) : v));
        return r;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> r = new LinkedHashMap<>();
        walk(r, "", deep);
        return r;
    }

    private void walk(Map<String, Object> r, String prefix, boolean deep) {
        map.forEach((k, v) -> {
            r.put(prefix + k, v);
            if (deep && v instanceof MemorySection s) s.walk(r, prefix + k + ".", true);
        });
    }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    /**
     * No defaults exist here, so a missing path gives null, while Bukkit's get(path) falls back to
     * the root's defaults.
     */
    public Object get(String path) { return get(path, null); }
    public boolean contains(String path) { return get(path) != null; }
    public String getCurrentPath() { return path; }
    public String getName() { return name; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public boolean isConfigurationSection(String path) { return getConfigurationSection(path) != null; }

    public List<String> getStringList(String path) {
        List<String> r = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(o.toString());
        return r;
    }
}
