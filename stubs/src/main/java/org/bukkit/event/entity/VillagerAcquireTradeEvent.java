// Stand-in for Paper's org.bukkit.event.entity.VillagerAcquireTradeEvent: a villager gaining a trade.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.MerchantRecipe;

public class VillagerAcquireTradeEvent extends CancellableEvent {
    private final LivingEntity entity;
    private MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(LivingEntity entity, MerchantRecipe recipe) {
        this.entity = entity;
        this.recipe = recipe;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }
}
