// Stand-in for Paper's org.bukkit.block.data.Levelled: block data with a level (a water cauldron's water).
package org.bukkit.block.data;

import org.bukkit.Material;

public class Levelled extends BlockData {
    private int level;

    public Levelled(Material material, int level) {
        super(material);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Paper rejects out-of-range levels; this stub does not.
     */
    public void setLevel(int level) {
        this.level = level;
    }
}
