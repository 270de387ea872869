// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: a view on a configuration under a path;
// values missing from the configuration come from its defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final FileConfiguration root;
    private final String prefix;

    protected ConfigurationSection(FileConfiguration root, String prefix) {
        this.root = root == null ? (FileConfiguration) this : root;
        this.prefix = prefix;
    }

    private String full(String path) {
        return prefix.isEmpty() ? path : prefix + "." + path;
    }

    public Object get(String path) {
        Object value = root.lookup(root.values(), full(path));
        return value != null ? value : root.lookup(root.defaults(), full(path));
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return root.lookup(root.values(), full(path)) != null
                || root.options().copyDefaults() && root.lookup(root.defaults(), full(path)) != null;
    }

    public void set(String path, Object value) {
        Map<String, Object> node = root.values();
        String[] parts = full(path).split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new java.util.LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> next = (Map<String, Object>) child;
            node = next;
        }
        // Removing a value still creates any missing parent maps here, while Bukkit returns
        // without creating them.
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map ? new ConfigurationSection(root, full(path)) : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    /**
     * Any non-null entry becomes text here, maps and lists included, while Bukkit keeps only
     * strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }
}
