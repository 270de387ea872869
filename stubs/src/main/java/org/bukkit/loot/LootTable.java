// Stand-in for Paper's org.bukkit.loot.LootTable: a loot table known by its key.
package org.bukkit.loot;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public record LootTable(NamespacedKey key) implements Keyed {
    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
