// Stand-in for Paper's org.bukkit.inventory.StonecuttingRecipe: one input material to a result.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class StonecuttingRecipe extends KeyedRecipe {
    private final RecipeChoice input;

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, Material source) {
        super(key, result);
        this.input = new RecipeChoice.MaterialChoice(source);
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
