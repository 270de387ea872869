// Stand-in for Paper's org.bukkit.event.inventory.SmithItemEvent: taking the result of a smithing table.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, ClickType click) {
        super(view, 3, click);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
