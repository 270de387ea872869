// Stand-in for Paper's org.bukkit.event.inventory.PrepareAnvilEvent: the anvil's inputs changed; the result set here
// shows in its result slot.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends InventoryEvent {
    public PrepareAnvilEvent(AnvilView view) {
        super(view);
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
    }

    public ItemStack getResult() {
        return getInventory().getItem(2);
    }

    public void setResult(ItemStack result) {
        getInventory().setResult(result);
    }
}
