// Stand-in for Paper's org.bukkit.inventory.ShapelessRecipe: ingredients in any arrangement.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe extends KeyedRecipe {
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapelessRecipe addIngredient(Material material) {
        return addIngredient(1, material);
    }

    public ShapelessRecipe addIngredient(int count, Material material) {
        // There is no cap here; Paper throws past nine ingredients.
        for (int i = 0; i < count; i++) {
            ingredients.add(new RecipeChoice.MaterialChoice(material));
        }
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return ingredients;
    }
}
