// Stand-in for Paper's org.bukkit.event.inventory.PrepareSmithingEvent: the smithing table's inputs changed.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

public class PrepareSmithingEvent extends InventoryEvent {
    public PrepareSmithingEvent(InventoryView view) {
        super(view);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
