// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: nested maps read and written as YAML by
// SnakeYAML, with the plug-in's bundled config.yml as defaults.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() {
            return copyDefaults;
        }
    }

    private final Map<String, Object> values;
    private final Map<String, Object> defaults;
    private final Options options = new Options();

    public FileConfiguration(String yaml, String defaultsYaml) {
        super(null, "");
        values = parse(yaml);
        defaults = parse(defaultsYaml);
    }

    private static Map<String, Object> parse(String yaml) {
        // Text whose top level is not a map, or null text, silently becomes an empty map here,
        // where Bukkit's YamlConfiguration.loadFromString throws on a non-map top level.
        Object loaded = yaml == null ? null : new Yaml().load(yaml);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        return map;
    }

    public Options options() {
        return options;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Map<String, Object> defaults() {
        return defaults;
    }

    public Object lookup(Map<String, Object> map, String path) {
        Object node = map;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> current)) {
                return null;
            }
            node = current.get(part);
        }
        return node;
    }

    public String saveToString() {
        Map<String, Object> out = options.copyDefaults ? merge(defaults, values) : values;
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(dump).dump(out);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> entry : over.entrySet()) {
            Object old = out.get(entry.getKey());
            out.put(entry.getKey(), old instanceof Map && entry.getValue() instanceof Map
                    ? merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue())
                    : entry.getValue());
        }
        return out;
    }
}
