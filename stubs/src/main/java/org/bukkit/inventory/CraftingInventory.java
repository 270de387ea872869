// Stand-in for Paper's org.bukkit.inventory.CraftingInventory: slot 0 is the result, then the 2x2 (CRAFTING) or
// 3x3 (WORKBENCH) matrix.
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryType type) {
        super(type, type == InventoryType.WORKBENCH ? 10 : 5, type.name());
    }

    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 0; i < matrix.length; i++) {
            setItem(i + 1, matrix[i]);
        }
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }
}
