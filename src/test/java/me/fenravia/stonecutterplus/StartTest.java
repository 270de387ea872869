/*
 * Checks what the plug-in leaves behind at start and stop. Each test opens with a config file on
 * disk, a summary log line, and one recipe of each family looked up by key: stonecutting, shaped,
 * furnace and smithing. It then calls onDisable and expects two of those keys to be gone.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.bukkit.Bukkit;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.junit.jupiter.api.Test;

class StartTest extends Harness {
    @Test
    void enablingSavesConfigAndRegistersEveryFamilyAndDisablingRemovesThem() {
        assertTrue(Files.isRegularFile(configFile()));
        // The pattern needs a number after both "recipes=" and "strict=" at the very end of the
        // line. The whole log list is the failure message, so a mismatch prints everything that
        // was logged.
        assertTrue(server.logs().stream().anyMatch(line -> line.matches(".*Enabled\\. recipes=\\d+, strict=\\d+")),
                String.valueOf(server.logs()));
        assertInstanceOf(StonecuttingRecipe.class, Bukkit.getRecipe(key("stone_to_slab")));
        assertInstanceOf(ShapedRecipe.class, Bukkit.getRecipe(key("cobweb")));
        assertInstanceOf(FurnaceRecipe.class, Bukkit.getRecipe(key("furnace_raw_iron_block_to_iron_block")));
        assertInstanceOf(SmithingTransformRecipe.class, Bukkit.getRecipe(key("armored_elytra")));

        // onDisable is called directly here, so the checks below show that disabling alone
        // unregisters the recipes by their keys.
        plugin.onDisable();
        assertNull(Bukkit.getRecipe(key("stone_to_slab")));
        assertNull(Bukkit.getRecipe(key("armored_elytra")));
    }
}
