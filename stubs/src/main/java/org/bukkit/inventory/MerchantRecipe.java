// Stand-in for Paper's org.bukkit.inventory.MerchantRecipe: a villager's trade.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private boolean experienceReward;
    private final List<ItemStack> ingredients = new ArrayList<>();

    /**
     * The uses, maxUses, villagerExperience and priceMultiplier values are dropped; Paper keeps
     * them.
     */
    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier) {
        this.result = result.clone();
        this.experienceReward = experienceReward;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public void addIngredient(ItemStack item) {
        // There is no limit here; Paper throws past two ingredients.
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        return ingredients;
    }

    public void setExperienceReward(boolean flag) {
        experienceReward = flag;
    }
}
