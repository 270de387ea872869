// The server's part of a player breaking a block (Paper does this around the plug-in): it fires BlockBreakEvent and,
// unless the event is cancelled, drops the block's drops for the tool in hand (not in creative, nor once a listener
// turned drops off), then leaves air where the block was.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class Blocks {
    private Blocks() {
    }

    /** The player breaks the block; false when a listener cancelled it. */
    public static boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand(), player)) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop);
            }
        }
        block.setType(Material.AIR);
        return true;
    }
}
