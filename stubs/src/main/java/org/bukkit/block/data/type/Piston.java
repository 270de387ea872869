// Stand-in for Paper's org.bukkit.block.data.type.Piston: a piston's facing and whether it is extended.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Piston extends BlockData {
    private BlockFace facing = BlockFace.NORTH;
    private boolean extended;

    public Piston(Material material) {
        super(material);
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    /**
     * No isExtended getter is offered, unlike Bukkit's Piston.
     */
    public void setExtended(boolean extended) {
        this.extended = extended;
    }
}
