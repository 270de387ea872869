// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta: the block state a shulker box item carries.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta implements Damageable {
    private BlockState blockState;

    public BlockState getBlockState() {
        // Null until set; Paper makes a default state when none is attached.
        return blockState;
    }

    public void setBlockState(BlockState state) {
        blockState = state;
    }

    @Override
    protected void copyOwn(ItemMeta source) {
        blockState = ((BlockStateMeta) source).blockState;
    }

    @Override
    protected List<Object> state() {
        List<Object> state = super.state();
        state.add(blockState);
        return state;
    }
}
