// Stand-in for Paper's org.bukkit.event.world.LootGenerateEvent: loot rolled from a loot table.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

public class LootGenerateEvent extends CancellableEvent {
    private final LootTable lootTable;
    private List<ItemStack> loot;

    public LootGenerateEvent(LootTable lootTable, List<ItemStack> loot) {
        this.lootTable = lootTable;
        this.loot = new ArrayList<>(loot);
    }

    public LootTable getLootTable() {
        return lootTable;
    }

    public List<ItemStack> getLoot() {
        return loot;
    }

    public void setLoot(List<ItemStack> loot) {
        // A null list throws here; Paper's setLoot takes null as no loot.
        this.loot = new ArrayList<>(loot);
    }
}
