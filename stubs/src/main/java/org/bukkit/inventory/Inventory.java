// Stand-in for Paper's org.bukkit.inventory.Inventory: slots holding item stacks (the stacks themselves, so a change
// to a stack taken from a slot is a change to the slot), with a type and a title.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final String title;
    private final ItemStack[] contents;

    public Inventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    /**
     * Paper's Inventory has no title; the title belongs to InventoryView.
     */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Works on a copy, so the caller's stacks keep their amounts; Paper's addItem lowers
            // the given stack's amount and returns that stack as the leftover.
            ItemStack item = items[i].clone();
            for (int slot = 0; slot < contents.length && item.getAmount() > 0; slot++) {
                ItemStack present = contents[slot];
                if (present != null && present.isSimilar(item)) {
                    int moved = Math.min(item.getAmount(), present.getMaxStackSize() - present.getAmount());
                    if (moved > 0) {
                        present.setAmount(present.getAmount() + moved);
                        item.setAmount(item.getAmount() - moved);
                    }
                }
            }
            for (int slot = 0; slot < contents.length && item.getAmount() > 0; slot++) {
                if (contents[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                    contents[slot] = placed;
                    item.setAmount(item.getAmount() - placed.getAmount());
                }
            }
            if (item.getAmount() > 0) {
                leftovers.put(i, item);
            }
        }
        return leftovers;
    }
}
