// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory, in insertion order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection sub) sub.collect(keys, prefix + e.getKey() + ".", true);
        }
    }

    /**
     * The ignoreDefault argument is ignored because this stub keeps no default section. Bukkit's
     * MemorySection, when ignoreDefault is false, also counts a value found among the defaults.
     */
    @Override public boolean contains(String path, boolean ignoreDefault) { return get(path) != null; }

    @Override public Object get(String path) {
        if (path.isEmpty()) return this;
        // The path separator is fixed at '.' here, while Bukkit reads it from the root
        // configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection sub ? sub.get(path.substring(dot + 1)) : null;
    }

    /** Sets the value at {@code path}; a map becomes a nested section, null removes the value. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(map.get(head) instanceof MemorySection)) {
                if (value == null) return;
                map.put(head, new MemorySection());
            }
            ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection sub = new MemorySection();
            values.forEach((k, v) -> sub.set(String.valueOf(k), v));
            map.put(path, sub);
        } else {
            map.put(path, value);
        }
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
}
