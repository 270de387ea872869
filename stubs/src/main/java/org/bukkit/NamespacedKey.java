// Stand-in for Paper's org.bukkit.NamespacedKey: a namespace and a key, lower case, compared by value.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Neither part is checked here, while Bukkit's constructor rejects an invalid namespace or key
     * with an IllegalArgumentException.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey fromString(String value) {
        if (value == null || value.isBlank() || !value.matches("([a-z0-9._-]+:)?[a-z0-9/._-]+")) {
            return null;
        }
        int colon = value.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", value)
                : new NamespacedKey(value.substring(0, colon), value.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
