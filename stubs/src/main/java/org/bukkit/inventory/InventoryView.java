// Stand-in for Paper's org.bukkit.inventory.InventoryView: a top inventory over the player's own, a title and the
// item on the cursor; raw slots count from the top.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.view.AnvilView;

public class InventoryView {
    private final Inventory top;
    private final Player player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Player player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    public static InventoryView of(Inventory top, Player player) {
        return top instanceof AnvilInventory anvil ? new AnvilView(anvil, player) : new InventoryView(top, player, top.getTitle());
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }
}
