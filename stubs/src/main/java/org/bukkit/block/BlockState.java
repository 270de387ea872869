// Stand-in for Paper's org.bukkit.block.BlockState: the state a block item carries (a shulker box's type).
package org.bukkit.block;

import org.bukkit.Material;

public final class BlockState {
    private final Material type;

    public BlockState(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState that && type == that.type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
