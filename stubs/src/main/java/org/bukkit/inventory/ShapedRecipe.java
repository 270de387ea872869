// Stand-in for Paper's org.bukkit.inventory.ShapedRecipe: a shape of rows and what each symbol stands for.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends KeyedRecipe {
    private List<String> rows = List.of();
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapedRecipe shape(String... shape) {
        // Rows go unchecked here; Paper wants one to three rows of equal length.
        rows = List.of(shape);
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        return setIngredient(symbol, new RecipeChoice.MaterialChoice(material));
    }

    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) {
        // Any symbol is taken here; Paper throws for a symbol missing from the shape.
        ingredients.put(symbol, choice);
        return this;
    }

    public List<String> getShape() {
        return rows;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return ingredients;
    }
}
