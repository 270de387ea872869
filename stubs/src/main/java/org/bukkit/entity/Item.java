// Stand-in for Paper's org.bukkit.entity.Item: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(World world, Location location, ItemStack stack) {
        super(EntityType.ITEM, world, location);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }
}
