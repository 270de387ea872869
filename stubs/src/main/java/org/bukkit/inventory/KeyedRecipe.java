// Stand-in's base for Paper's keyed recipes: a key and a result.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class KeyedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;

    protected KeyedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
