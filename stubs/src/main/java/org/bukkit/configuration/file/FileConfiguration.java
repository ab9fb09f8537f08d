/*
 * Stand-in for the server's configuration: a tree of maps whose values are set and read by dotted
 * paths such as players.<uuid>.max. A section is the same tree from one of its maps down; the
 * file format is the subclass's.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected Map<Object, Object> root = new LinkedHashMap<>();

    public abstract void save(File file) throws IOException;

    public void set(String path, Object value) {
        Map<Object, Object> map = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = cast(map.computeIfAbsent(keys[i], key -> new LinkedHashMap<>()));
        }
        map.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // Null where the path holds no map, as for a file without that section.
    public FileConfiguration getConfigurationSection(String path) {
        Object node = get(path);
        if (!(node instanceof Map))
            return null;
        FileConfiguration section = new YamlConfiguration();
        section.root = cast(node);
        return section;
    }

    // YAML may read a key such as 123 as a number; keys are always handed out as text.
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : root.keySet())
            keys.add(String.valueOf(key));
        return keys;
    }

    // Numbers are read back whatever their YAML type: 120000 comes back as an int.
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> cast(Object map) {
        return (Map<Object, Object>) map;
    }
}
