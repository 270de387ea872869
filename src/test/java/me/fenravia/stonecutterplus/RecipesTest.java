/*
 * Tests the recipes the plug-in registers. It checks the stonecutter families as /scplist reports
 * them, and the rules that keep a pair from being registered twice. It checks strict-cost
 * stonecutter takes and the furnace, blast furnace and smoker recipes. A strict take is imitated
 * by putting the input and the chosen recipe's result into a stonecutter and firing a click on the
 * result slot; the plug-in then moves items itself and cancels the event. Config changes are
 * appended to or edited in config.yml and applied with /scpreload.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.junit.jupiter.api.Test;

/** The stonecutter families, the strict costs at the stonecutter, and the furnace recipes. */
class RecipesTest extends Harness {
    /** The lines /scplist sends for that input. */
    List<String> scplist(String input) {
        // The message count is taken before dispatch so only the new lines are returned; they are
        // copied because the player's message list keeps growing.
        int before = player.getMessages().size();
        server.dispatch(player, "scplist " + input);
        List<String> sent = player.getMessages();
        return List.copyOf(sent.subList(before, sent.size()));
    }

    /** A stonecutter holding the input, with the output of the recipe the player picked in its result slot. */
    InventoryView stonecutter(ItemStack input, String recipeId) {
        Inventory cutter = server.createInventory(InventoryType.STONECUTTER);
        InventoryView view = player.openInventory(cutter);
        cutter.setItem(0, input);
        // Filling the result slot with the registered recipe's output stands in for the player
        // having picked that recipe.
        cutter.setItem(1, Bukkit.getRecipe(key(recipeId)).getResult());
        return view;
    }

    InventoryClickEvent takeResult(InventoryView view, ClickType click) {
        // Slot 1 of the stonecutter is its result slot.
        InventoryClickEvent event = new InventoryClickEvent(view, 1, click);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    void appendConfig(String yaml) throws Exception {
        // The text goes at the end of the file, so it adds a new top-level section to the shipped
        // config.
        Files.writeString(configFile(), yaml, StandardOpenOption.APPEND);
    }

    @Test
    void everyStonecutterFamilyShowsInScplistForItsInput() {
        // Each input is paired with one line /scplist must show; strict recipes add their cost per
        // output item.
        String[][] inputAndLine = {
            {"oak_log", "oak_planks x4"}, {"stripped_oak_log", "oak_slab x8"},
            {"oak_slab", "oak_planks x1  §eSTRICT cost=2"}, {"bamboo", "bamboo_planks x2  §eSTRICT cost=1"},
            {"red_sand", "red_sandstone_wall x1"}, {"blackstone", "polished_blackstone_bricks x1"},
            {"podzol", "dirt x1  §eSTRICT cost=1"}, {"crimson_nylium", "netherrack x1"},
            {"packed_mud", "mud_brick_slab x2"}, {"mossy_cobblestone", "cobblestone x1"},
            {"tuff", "tuff_bricks x1"}, {"lime_stained_glass", "lime_stained_glass_pane x2"},
        };
        for (String[] pair : inputAndLine) {
            // The message shows the whole list on failure, to make a missing family easy to spot.
            assertTrue(scplist(pair[0]).contains("§7- " + pair[1]), pair[0] + ": " + scplist(pair[0]));
        }
    }

    @Test
    void planSkipsPairsThatACookingOrAnEqualStonecuttingRecipeOrAnEarlierPlanAlreadyMakes() {
        // The recipes are registered in the minecraft namespace before the reload, so the new plan
        // sees them as existing.
        Bukkit.addRecipe(new FurnaceRecipe(new NamespacedKey("minecraft", "deepslate"), new ItemStack(Material.COBBLED_DEEPSLATE),
                Material.DEEPSLATE, 0.1f, 200));
        Bukkit.addRecipe(new StonecuttingRecipe(new NamespacedKey("minecraft", "stone_slab"), new ItemStack(Material.STONE_SLAB, 2),
                Material.STONE));
        Bukkit.addRecipe(new StonecuttingRecipe(new NamespacedKey("minecraft", "stone_stairs"), new ItemStack(Material.STONE_STAIRS, 2),
                Material.STONE));
        server.dispatch(player, "scpreload");

        // Deepslate already smelts to cobbled deepslate, so the stonecutter pair is skipped.
        assertNull(Bukkit.getRecipe(key("deepslate_to_cobbled")));
        // An identical stone_slab x2 recipe exists, so the plug-in's own one is dropped.
        assertNull(Bukkit.getRecipe(key("stone_to_slab")));
        assertNotNull(Bukkit.getRecipe(key("stone_to_stairs")), "another amount is not an equal recipe");
        // Exactly one stone_slab x2 line is listed, from the added recipe, so no second copy was
        // made.
        assertEquals(1, scplist("stone").stream().filter(line -> line.equals("§7- stone_slab x2")).count());
        // oak_log -> oak_planks came first from the log as root; the forward pair is not added twice
        assertNotNull(Bukkit.getRecipe(key("oak_oak_log_to_planks")));
        assertNull(Bukkit.getRecipe(key("oak_log_to_planks_forward")));
    }

    @Test
    void aModuleSwitchedOffRegistersNoneOfItsPairs() throws Exception {
        // Turning off the glass_panes module leaves glass with the empty marker, while other
        // modules such as tuff are untouched.
        appendConfig("stonecutter:\n  modules:\n    glass_panes: false\n");
        server.dispatch(player, "scpreload");

        assertTrue(scplist("glass").stream().anyMatch(line -> line.contains("ПУСТО")));
        assertTrue(scplist("tuff").contains("§7- tuff_bricks x1"));
    }

    @Test
    void takingAStrictOutputUsesCostTimesAmountInputs() {
        // Oak slabs cost 2 per plank, so taking one plank from five slabs leaves 3. The event is
        // cancelled because the plug-in moves the items itself.
        InventoryView view = stonecutter(new ItemStack(Material.OAK_SLAB, 5), "oak_slab_to_planks_strict");
        assertTrue(takeResult(view, ClickType.LEFT).isCancelled());

        assertEquals(3, view.getTopInventory().getItem(0).getAmount());
        assertEquals(new ItemStack(Material.OAK_PLANKS, 1), view.getCursor());
        assertTrue(player.getSounds().contains("UI_STONECUTTER_TAKE_RESULT"));
    }

    @Test
    void strictTakesRefuseTooFewAndGiveShiftAndCursorStackingAmounts() {
        // bamboo -> 2 bamboo planks at cost 1 a plank
        InventoryView view = stonecutter(new ItemStack(Material.BAMBOO, 1), "bamboo_item_to_planks");
        // One bamboo is short of the 2 needed, so the take is refused with a message and a bass
        // note, and neither the input nor the cursor changes.
        assertTrue(takeResult(view, ClickType.LEFT).isCancelled());
        assertEquals("§cНужно: §e2x bamboo §cдля этого обмена.", lastMessage(player));
        assertTrue(player.getSounds().contains("BLOCK_NOTE_BLOCK_BASS"));
        assertEquals(1, view.getTopInventory().getItem(0).getAmount());
        assertNull(view.getCursor());

        view.getTopInventory().setItem(0, new ItemStack(Material.BAMBOO, 5));
        // A shift-click moves the full output of 2 planks into the inventory and uses 2 bamboo,
        // leaving 3 of 5.
        takeResult(view, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.BAMBOO_PLANKS, 2), player.getInventory().getItem(0));
        assertEquals(3, view.getTopInventory().getItem(0).getAmount());

        view.setCursor(new ItemStack(Material.BAMBOO_PLANKS, 63));
        // With 63 planks on the cursor only one more fits before 64, so one plank is taken for one
        // bamboo, leaving 2.
        takeResult(view, ClickType.LEFT);
        assertEquals(64, view.getCursor().getAmount());
        assertEquals(2, view.getTopInventory().getItem(0).getAmount(), "one plank fits: one bamboo");

        // A full cursor makes no room, so the event is not cancelled and the input stays at 2.
        assertFalse(takeResult(view, ClickType.LEFT).isCancelled(), "a full cursor takes nothing");
        assertEquals(2, view.getTopInventory().getItem(0).getAmount());
    }

    @Test
    void strictSandToSandstoneCostsTheConfiguredBlockCost() throws Exception {
        // block_cost 3 means one sandstone needs 3 sand, so 2 sand is refused and stays in the
        // slot.
        appendConfig("stonecutter:\n  balance:\n    sand:\n      block_cost: 3\n");
        server.dispatch(player, "scpreload");
        assertTrue(scplist("sand").contains("§7- sandstone x1  §eSTRICT cost=3"), scplist("sand").toString());

        InventoryView view = stonecutter(new ItemStack(Material.SAND, 2), "sand_to_sandstone_strict");
        assertTrue(takeResult(view, ClickType.LEFT).isCancelled());
        assertEquals("§cНужно: §e3x sand §cдля этого обмена.", lastMessage(player));
        assertEquals(2, view.getTopInventory().getItem(0).getAmount());
    }

    /** The recipe a furnace, blast furnace or smoker finds for that input. */
    CookingRecipe<?> cooking(Class<? extends CookingRecipe<?>> kind, Material input) {
        // Scans every server recipe and returns the first one of the given kind whose input
        // accepts a single item, or null if none does.
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext(); ) {
            if (it.next() instanceof CookingRecipe<?> recipe && kind.isInstance(recipe)
                    && recipe.getInputChoice().test(new ItemStack(input))) {
                return recipe;
            }
        }
        return null;
    }

    @Test
    void furnaceBlastFurnaceAndSmokerRecipesCookTheirInputs() throws Exception {
        CookingRecipe<?> furnace = cooking(FurnaceRecipe.class, Material.RAW_IRON_BLOCK);
        CookingRecipe<?> blasting = cooking(BlastingRecipe.class, Material.RAW_IRON_BLOCK);
        assertEquals(Material.IRON_BLOCK, furnace.getResult().getType());
        // Raw iron block takes 900 ticks in a furnace and half that, 450, in a blast furnace.
        assertEquals(900, furnace.getCookingTime());
        assertEquals(Material.IRON_BLOCK, blasting.getResult().getType());
        assertEquals(450, blasting.getCookingTime());
        assertEquals(Material.LEATHER, cooking(SmokingRecipe.class, Material.ROTTEN_FLESH).getResult().getType());
        assertEquals(Material.OBSIDIAN, cooking(FurnaceRecipe.class, Material.CRYING_OBSIDIAN).getResult().getType());
        assertNotNull(Bukkit.getRecipe(key("furnace_lime_concrete_powder_to_lime_concrete")));

        // editConfig replaces the exact text, so this only works while the shipped config contains
        // that line. After the reload only the crying obsidian recipe is gone, and raw gold block
        // still smelts.
        editConfig("crying_obsidian_to_obsidian: true", "crying_obsidian_to_obsidian: false");
        server.dispatch(player, "scpreload");
        assertNull(cooking(FurnaceRecipe.class, Material.CRYING_OBSIDIAN));
        assertNotNull(cooking(FurnaceRecipe.class, Material.RAW_GOLD_BLOCK));
    }
}
