// Stand-in for Paper's org.bukkit.block.Block: a block of a world kept by coordinates, with its type and data.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = BlockData.of(Material.AIR);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        data = BlockData.of(type);
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData blockData) {
        setBlockData(blockData, true);
    }

    public void setBlockData(BlockData blockData, boolean applyPhysics) {
        data = blockData.clone();
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    /**
     * This stub gives one item of the block's own type whatever the tool, while Bukkit works out
     * drops from the block's loot and the tool used.
     */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        return getType() == Material.AIR ? List.of() : List.of(new ItemStack(getType()));
    }
}
