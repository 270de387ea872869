// Stand-in for Paper's org.bukkit.inventory.CookingRecipe: an input smelted to a result, with experience and time.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> extends KeyedRecipe {
    private final RecipeChoice input;
    private final int cookingTime;

    /**
     * The experience is dropped here, where Paper keeps it.
     */
    protected CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        super(key, result);
        this.input = new RecipeChoice.MaterialChoice(source);
        this.cookingTime = cookingTime;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }

    public int getCookingTime() {
        return cookingTime;
    }
}
