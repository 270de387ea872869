// Stand-in for Paper's org.bukkit.inventory.SmithingInventory: template, equipment, mineral and result slots.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class SmithingInventory extends Inventory {
    public SmithingInventory() {
        super(InventoryType.SMITHING, 4, "Upgrade Gear");
    }

    public ItemStack getInputTemplate() {
        return getItem(0);
    }

    public ItemStack getInputEquipment() {
        return getItem(1);
    }

    public ItemStack getInputMineral() {
        return getItem(2);
    }

    public ItemStack getResult() {
        return getItem(3);
    }

    public void setResult(ItemStack result) {
        setItem(3, result);
    }
}
