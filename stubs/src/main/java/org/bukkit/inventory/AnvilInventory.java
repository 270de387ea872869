// Stand-in for Paper's org.bukkit.inventory.AnvilInventory: two inputs, the result (slot 2), the repair cost, the
// item count it takes and the maximum cost (40 unless lifted, as on a server).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class AnvilInventory extends Inventory {
    private int repairCost;
    private int repairCostAmount;
    private int maximumRepairCost = 40;

    public AnvilInventory() {
        super(InventoryType.ANVIL, 3, "Repair & Name");
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }

    public void setRepairCostAmount(int amount) {
        this.repairCostAmount = amount;
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int levels) {
        this.maximumRepairCost = levels;
    }

    public void setFirstItem(ItemStack item) {
        setItem(0, item);
    }

    public void setSecondItem(ItemStack item) {
        setItem(1, item);
    }

    public void setResult(ItemStack item) {
        setItem(2, item);
    }
}
