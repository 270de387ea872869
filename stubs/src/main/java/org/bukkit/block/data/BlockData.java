// Stand-in for Paper's org.bukkit.block.data.BlockData: a material, and for pistons and cauldrons their state.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.data.type.Piston;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    /**
     * Only pistons and water cauldrons get typed data here, while Bukkit types many more
     * materials.
     */
    public static BlockData of(Material material) {
        return switch (material) {
            case PISTON, STICKY_PISTON -> new Piston(material);
            case WATER_CAULDRON -> new Levelled(material, 1);
            default -> new BlockData(material);
        };
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
