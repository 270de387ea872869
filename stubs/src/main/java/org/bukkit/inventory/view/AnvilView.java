// Stand-in for Paper's org.bukkit.inventory.view.AnvilView: an anvil's view, its costs kept by the anvil inventory.
package org.bukkit.inventory.view;

import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public class AnvilView extends InventoryView {
    private final AnvilInventory anvil;

    public AnvilView(AnvilInventory anvil, Player player) {
        super(anvil, player, anvil.getTitle());
        this.anvil = anvil;
    }

    public int getRepairCost() {
        return anvil.getRepairCost();
    }

    public void setRepairCost(int cost) {
        anvil.setRepairCost(cost);
    }

    public void setMaximumRepairCost(int levels) {
        anvil.setMaximumRepairCost(levels);
    }

    public void setRepairItemCountCost(int amount) {
        anvil.setRepairCostAmount(amount);
    }
}
