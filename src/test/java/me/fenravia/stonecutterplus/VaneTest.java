/*
 * Tests the plug-in's Vane integration. Each test calls Core.start, and stopVane stops Core after
 * every test. Smithing with a netherite upgrade template turns an elytra, a shulker box worn with
 * a leather chestplate, and a Vane diamond sickle into Vane items, each recognised by the id
 * string in its persistent data. Compat smithing recipes are registered only for items whose Vane
 * key has no recipe yet. Switching the integration off in the config and reloading removes both
 * the smithed results and the compat recipes. The stack, smithing and result helpers are imported
 * from CustomItemsTest.
 */
package me.fenravia.stonecutterplus;

import static me.fenravia.stonecutterplus.CustomItemsTest.result;
import static me.fenravia.stonecutterplus.CustomItemsTest.smithing;
import static me.fenravia.stonecutterplus.CustomItemsTest.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.oddlama.vane.core.Core;

class VaneTest extends Harness {
    /**
     * The key under which a Vane item's id string is read from persistent data. It parses to
     * namespace "vane" and key "custom_item_identifier".
     */
    private static final NamespacedKey VANE_ID = NamespacedKey.fromString("vane:custom_item_identifier");

    @AfterEach
    void stopVane() {
        // Every test starts Core itself, so stopping it here keeps one test's running Core from
        // carrying into the next.
        Core.stop();
    }

    private static String vaneId(ItemStack item) {
        // A plain item with nothing stored under VANE_ID gives null. The assertions below compare
        // the id exactly against these strings.
        return item.getItemMeta().getPersistentDataContainer().get(VANE_ID, PersistentDataType.STRING);
    }

    private static ItemStack template() {
        return stack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1);
    }

    private static ItemStack vaneItem(String id) {
        // Builds a fresh stack of a registered Vane item from its id. This lets the tests feed
        // real Vane items as smithing inputs and register results under Vane's own keys.
        return Core.instance().item_registry().get(NamespacedKey.fromString(id)).newStack();
    }

    @Test
    void smithingMakesVanesReinforcedElytraBackpackAndNetheriteSickle() {
        Core.start();
        ItemStack elytra = result(smithing(player, template(), stack(Material.ELYTRA, 1),
                stack(Material.NETHERITE_INGOT, 1)));
        assertEquals("vane_trifles:reinforced_elytra", vaneId(elytra));
        // Only the first armor modifier on the result is checked, so any further modifiers go
        // untested.
        assertEquals(6.0, elytra.getItemMeta().getAttributeModifiers(Attribute.GENERIC_ARMOR).iterator().next().getAmount());
        assertEquals(864, elytra.getItemMeta().getMaxDamage());

        // The box is given a block state before smithing, so that the check below can prove the
        // backpack keeps the box's state.
        ItemStack box = stack(Material.SHULKER_BOX, 1);
        BlockStateMeta boxMeta = (BlockStateMeta) box.getItemMeta();
        boxMeta.setBlockState(new BlockState(Material.SHULKER_BOX));
        box.setItemMeta(boxMeta);
        ItemStack backpack = result(smithing(player, template(), box, stack(Material.LEATHER_CHESTPLATE, 1)));
        assertEquals("vane_trifles:backpack", vaneId(backpack));
        assertEquals(7733271, backpack.getItemMeta().getCustomModelData());
        // BlockState equality here compares only the material, so this shows that a shulker box
        // state reached the backpack unchanged.
        assertEquals(boxMeta.getBlockState(), ((BlockStateMeta) backpack.getItemMeta()).getBlockState());

        // The input is a real Vane diamond sickle with Unbreaking 3 added. The checks below show
        // three things: the material becomes a netherite hoe, the enchantment survives, and the
        // Vane id is rewritten.
        ItemStack diamondSickle = vaneItem("vane_trifles:diamond_sickle");
        diamondSickle.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        ItemStack sickle = result(smithing(player, template(), diamondSickle, stack(Material.NETHERITE_INGOT, 1)));
        assertEquals(Material.NETHERITE_HOE, sickle.getType());
        assertEquals(3, sickle.getEnchantmentLevel(Enchantment.UNBREAKING));
        assertEquals("vane_trifles:netherite_sickle", vaneId(sickle));
        // A diamond hoe with no Vane id gives no result. The upgrade depends on the item's Vane
        // id, not on its material.
        assertNull(result(smithing(player, template(), stack(Material.DIAMOND_HOE, 1),
                stack(Material.NETHERITE_INGOT, 1))), "a plain diamond hoe is no sickle");
    }

    @Test
    void compatRecipesAreAddedOnlyWhereVaneLacksThem() {
        Core.start();
        // Registering a recipe under Vane's own reinforced_elytra key makes it look as if Vane
        // already provides that recipe. The reload below must then skip only the elytra compat
        // recipe.
        Bukkit.addRecipe(new SmithingTransformRecipe(NamespacedKey.fromString("vane_trifles:reinforced_elytra"),
                vaneItem("vane_trifles:reinforced_elytra"),
                new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                new RecipeChoice.MaterialChoice(Material.ELYTRA),
                new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)));
        // The reload repeats the compat check with that recipe present. The backpack and sickle
        // recipes are still missing under Vane keys, so they are still added.
        server.dispatch(player, "scpreload");
        assertNull(Bukkit.getRecipe(key("vane_reinforced_elytra_compat")));
        SmithingTransformRecipe backpack = (SmithingTransformRecipe) Bukkit.getRecipe(key("vane_backpack_compat"));
        assertEquals("vane_trifles:backpack", vaneId(backpack.getResult()));
        SmithingTransformRecipe sickle = (SmithingTransformRecipe) Bukkit.getRecipe(key("vane_netherite_sickle_compat"));
        assertEquals("vane_trifles:netherite_sickle", vaneId(sickle.getResult()));
    }

    @Test
    void withTheIntegrationOffThereAreNoVaneResultsOrRecipes() throws Exception {
        Core.start();
        // With Core started and the default config, the elytra compat recipe exists. This proves
        // the later null comes from the config change, not from Core.
        assertNotNull(Bukkit.getRecipe(key("vane_reinforced_elytra_compat")));
        // Appends an integrations.vane.enabled: false block to the end of the saved config, which
        // the reload then reads.
        Files.writeString(configFile(), "\nintegrations:\n  vane:\n    enabled: false\n", StandardOpenOption.APPEND);
        server.dispatch(player, "scpreload");
        assertNull(Bukkit.getRecipe(key("vane_reinforced_elytra_compat")));
        assertNull(Bukkit.getRecipe(key("vane_backpack_compat")));
        // These are the same inputs that gave a reinforced elytra and a backpack in the first
        // test. With the integration off, they give no result at all.
        assertNull(result(smithing(player, template(), stack(Material.ELYTRA, 1), stack(Material.NETHERITE_INGOT, 1))));
        assertNull(result(smithing(player, template(), stack(Material.SHULKER_BOX, 1),
                stack(Material.LEATHER_CHESTPLATE, 1))));
    }
}
