/*
 * Checks the plug-in's crafting recipes by laying items into a crafting grid with Crafting.place
 * and reading the result the grid then shows. craft turns a row-by-row list of materials into one
 * item per slot, so four entries fill the player's own 2x2 grid and nine fill a workbench. The
 * tests cover switching a recipe off through the config and a reload, and shapes that only match
 * in one grid size or one corner. They also cover the 2x2 recipe discovery and hint that follow
 * opening inventories, and shift-crafting dispensers into droppers.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Crafting;

/** Crafting table recipes, the crafting rules, the 2x2 hints and the dispenser to dropper craft. */
class CraftingRecipesTest extends Harness {
    static final Material W = Material.WHEAT;
    static final Material S = Material.STONE;

    InventoryView workbench() {
        // Opening a workbench replaces whatever view the player had, and the returned view is the
        // one to craft in.
        return player.openInventory(server.createInventory(InventoryType.WORKBENCH));
    }

    /** Places one of each material (null: an empty slot) row by row and returns the result shown. */
    static Material craft(InventoryView view, Material... grid) {
        ItemStack[] items = new ItemStack[grid.length];
        for (int i = 0; i < grid.length; i++) {
            // Null entries stay empty slots, so the grid's shape is laid out and not just its
            // contents.
            items[i] = grid[i] == null ? null : new ItemStack(grid[i]);
        }
        Crafting.place(view, items);
        ItemStack result = ((CraftingInventory) view.getTopInventory()).getResult();
        // Null means no recipe matched the grid.
        return result == null ? null : result.getType();
    }

    @Test
    void craftingTableRecipesCraftFromTheGridWhileSwitchedOn() throws Exception {
        InventoryView bench = workbench();
        Material string = Material.STRING;
        // Four strings in a diamond, with the corners and the centre empty, make a cobweb.
        assertEquals(Material.COBWEB, craft(bench, null, string, null, string, null, string, null, string, null));
        // Taking the result puts one cobweb on the cursor and uses up the ingredients, so slot 1
        // of the matrix is empty afterwards.
        Crafting.take(bench, ClickType.LEFT);
        assertEquals(new ItemStack(Material.COBWEB), bench.getCursor());
        assertNull(((CraftingInventory) bench.getTopInventory()).getMatrix()[1]);
        // Closing the workbench gives back the player's own 2x2 view, where four strings make
        // white wool.
        player.closeInventory();
        assertEquals(Material.WHITE_WOOL, craft(player.getOpenInventory(), string, string, string, string));

        // Turning string_to_wool off and reloading removes that recipe, so the same four strings
        // now give nothing.
        editConfig("string_to_wool: true", "string_to_wool: false");
        server.dispatch(player, "scpreload");
        assertNull(craft(player.getOpenInventory(), string, string, string, string));
    }

    @Test
    void breadFromTheRightCornerOnlyInTheTwoByTwoGrid() {
        // With the top-left slot empty and wheat in the other three, the 2x2 grid makes bread.
        assertEquals(Material.BREAD, craft(player.getOpenInventory(), null, W, W, W));
        // The same corner shape at the top left of a 3x3 grid gives nothing, because this bread
        // recipe only counts in the 2x2 grid.
        assertNull(craft(workbench(), null, W, null, W, W, null, null, null, null));
    }

    @Test
    void cornerRulesStairsFromTheLeftCornerAndTheCopperRailOnlyInItsShape() {
        InventoryView own = player.getOpenInventory();
        assertNull(craft(own, W, null, W, W), "the mirrored corner is no bread");
        // Stone in the mirrored corner, with the top-right slot empty, makes stairs.
        assertEquals(Material.STONE_STAIRS, craft(own, S, null, S, S));
        assertNull(craft(own, null, S, S, S), "the mirrored corner is no stairs");

        Material c = Material.COPPER_INGOT;
        InventoryView bench = workbench();
        // The left-corner stairs shape still matches at the top left of a 3x3 grid.
        assertEquals(Material.STONE_STAIRS, craft(bench, S, null, null, S, S, null, null, null, null));
        // Copper on both sides with a gap at the top, a stick in the middle and redstone below
        // makes powered rails, 6 of them.
        assertEquals(Material.POWERED_RAIL, craft(bench, c, null, c, c, Material.STICK, c, c, Material.REDSTONE, c));
        assertEquals(6, ((CraftingInventory) bench.getTopInventory()).getResult().getAmount());
        // Swapping the stick and the redstone breaks the shape, so there is no result.
        assertNull(craft(bench, c, null, c, c, Material.REDSTONE, c, c, Material.STICK, c));
    }

    @Test
    void openingTheOwnInventoryOrAWorkbenchSwitchesTheTwoByTwoRecipesAndHintsOnceIn20Seconds() {
        // The open event is fired by hand because the player's own inventory is already open, and
        // the hint and discovery only show up one tick later.
        Bukkit.getPluginManager().callEvent(new InventoryOpenEvent(player.getOpenInventory()));
        server.tick(1);
        assertTrue(lastMessage(player).contains("2x2-крафты"));
        assertTrue(player.getDiscoveredRecipes().contains(key("bread_2x2_right")));

        // Opening a workbench undiscovers the 2x2 recipes a tick later, and closing it discovers
        // them again.
        workbench();
        server.tick(1);
        assertFalse(player.getDiscoveredRecipes().contains(key("bread_2x2_right")));
        player.closeInventory();
        server.tick(1);
        assertTrue(player.getDiscoveredRecipes().contains(key("bowl_2x2_right")));

        // Only a few ticks have passed, well inside the 20-second gap, so opening again sends no
        // new hint.
        int sent = player.getMessages().size();
        Bukkit.getPluginManager().callEvent(new InventoryOpenEvent(player.getOpenInventory()));
        assertEquals(sent, player.getMessages().size(), "no second hint within 20 s");
    }

    @Test
    void shiftCraftingDispensersToDroppersGivesOneBowPerDispenser() {
        InventoryView own = player.getOpenInventory();
        // A single stack of 3 dispensers in the first slot is enough for the recipe.
        Crafting.place(own, new ItemStack(Material.DISPENSER, 3), null, null, null);
        // A shift take crafts all three at once, and the results are checked a tick later.
        Crafting.take(own, ClickType.SHIFT_LEFT);
        server.tick(1);

        assertEquals(new ItemStack(Material.DROPPER, 3), player.getInventory().getItem(0));
        // Bows do not stack, so each of the three sits in its own slot.
        assertEquals(3, Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.BOW).count(), "bows do not stack");
        assertNull(((CraftingInventory) own.getTopInventory()).getMatrix()[0]);
    }
}
