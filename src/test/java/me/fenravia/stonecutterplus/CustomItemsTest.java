/*
 * Covers the custom items and anvil mechanics. These are the armored elytra and ender backpack
 * made at a smithing table, the netherite upgrade, opening the ender chest with the backpack,
 * disenchanting onto a book, enchanted books on the armored elytra and the unlimited anvil's cost
 * limits. The helpers open a smithing table or an anvil, fill its inputs and fire the prepare
 * event, which is what makes the plug-in write its result into the result slot. Taking is
 * simulated by firing SmithItemEvent or a left click on anvil slot 2, and the tests then read the
 * cursor, the input slots and the player's levels. Items are told apart by string or byte tags in
 * their persistent data under the plug-in's keys.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CustomItemsTest extends Harness {
    /** Opens a smithing table holding the three inputs and lets the plug-in prepare it. */
    static InventoryView smithing(Player who, ItemStack template, ItemStack equipment, ItemStack mineral) {
        // Being static, the helper reaches the server through Bukkit and not through the harness
        // fields.
        SmithingInventory table = (SmithingInventory) Bukkit.getServer().createInventory(InventoryType.SMITHING);
        // The view is opened before the slots are filled so the prepare event carries a view that
        // belongs to the player.
        InventoryView view = who.openInventory(table);
        table.setItem(0, template);
        table.setItem(1, equipment);
        table.setItem(2, mineral);
        // Without this event no result would be computed, and the result slot would stay empty.
        Bukkit.getPluginManager().callEvent(new PrepareSmithingEvent(view));
        return view;
    }

    static ItemStack result(InventoryView view) {
        return ((SmithingInventory) view.getTopInventory()).getResult();
    }

    static ItemStack stack(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    static String tag(ItemStack item, String key) {
        return item.getItemMeta().getPersistentDataContainer().get(Harness.key(key), PersistentDataType.STRING);
    }

    private AnvilView anvil(ItemStack first, ItemStack second) {
        AnvilView view = (AnvilView) player.openInventory(server.createInventory(InventoryType.ANVIL));
        view.getTopInventory().setItem(0, first);
        view.getTopInventory().setItem(1, second);
        Bukkit.getPluginManager().callEvent(new PrepareAnvilEvent(view));
        return view;
    }

    private InventoryClickEvent takeAnvilResult(AnvilView view) {
        // Raw slot 2 is the anvil's result slot.
        InventoryClickEvent click = new InventoryClickEvent(view, 2, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(click);
        return click;
    }

    private static ItemStack enchanted(Material type, Map<Enchantment, Integer> enchantments) {
        ItemStack item = new ItemStack(type);
        // addUnsafeEnchantment skips the usual applicability and level checks, so any enchantment
        // can be placed on any item.
        enchantments.forEach(item::addUnsafeEnchantment);
        return item;
    }

    private static ItemStack book(Map<Enchantment, Integer> stored) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        // The true flag lets stored levels go past the normal maximum.
        stored.forEach((enchantment, level) -> meta.addStoredEnchant(enchantment, level, true));
        book.setItemMeta(meta);
        return book;
    }

    @Test
    void smithingPreviewsArmoredElytraAndBackpackAndTakingUsesOneOfEachInput() {
        // The inputs are stacks of 2, 1 and 3 so the take can show that exactly one of each is
        // used.
        InventoryView view = smithing(player, stack(Material.LEATHER_CHESTPLATE, 2), stack(Material.ELYTRA, 1),
                stack(Material.NETHER_STAR, 3));
        ItemStack elytra = result(view);
        assertEquals("armored", tag(elytra, "armored_elytra"));
        assertEquals(8732402, elytra.getItemMeta().getCustomModelData());

        // Clearing the result slot and waiting a tick shows that the plug-in puts the preview
        // back.
        view.getTopInventory().setItem(3, null);
        server.tick(1);
        assertEquals(elytra, result(view), "the preview is re-applied a tick later");

        // The plug-in cancels the take and moves the items itself: the result goes to the cursor
        // and the inputs go from 2, 1 and 3 down to 1, none and 2.
        SmithItemEvent take = new SmithItemEvent(view, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(take);
        assertTrue(take.isCancelled());
        assertEquals(elytra, view.getCursor());
        assertEquals(1, view.getTopInventory().getItem(0).getAmount());
        assertNull(view.getTopInventory().getItem(1));
        assertEquals(2, view.getTopInventory().getItem(2).getAmount());
        assertNull(result(view));

        // Chestplate, ender chest and echo shard make an echo shard tagged as ender backpack with
        // the byte 1.
        ItemStack backpack = result(smithing(player, stack(Material.LEATHER_CHESTPLATE, 1),
                stack(Material.ENDER_CHEST, 1), stack(Material.ECHO_SHARD, 1)));
        assertEquals(Material.ECHO_SHARD, backpack.getType());
        assertEquals((byte) 1, backpack.getItemMeta().getPersistentDataContainer()
                .get(key("ender_backpack"), PersistentDataType.BYTE));
    }

    @Test
    void netheriteVariantsComeFromANetheriteSourceOrTheUpgradeAndOtherInputsAreLeftAlone() {
        ItemStack netheriteElytra = stack(Material.ELYTRA, 1);
        ItemMeta meta = netheriteElytra.getItemMeta();
        // An elytra with the item name "Netherite Elytra" counts as a netherite source and gives
        // the netherite variant directly.
        meta.setItemName("Netherite Elytra");
        netheriteElytra.setItemMeta(meta);
        ItemStack fromSource = result(smithing(player, stack(Material.LEATHER_CHESTPLATE, 1), netheriteElytra,
                stack(Material.NETHER_STAR, 1)));
        assertEquals("netherite", tag(fromSource, "armored_elytra"));
        assertEquals(863, fromSource.getItemMeta().getMaxDamage());

        ItemStack armored = result(smithing(player, stack(Material.LEATHER_CHESTPLATE, 1), stack(Material.ELYTRA, 1),
                stack(Material.NETHER_STAR, 1)));
        // The upgrade template with a netherite ingot turns the armored variant into the netherite
        // one.
        ItemStack upgraded = result(smithing(player, stack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1), armored,
                stack(Material.NETHERITE_INGOT, 1)));
        assertEquals("netherite", tag(upgraded, "armored_elytra"));
        assertEquals(8732403, upgraded.getItemMeta().getCustomModelData());
        // An elytra that is already the netherite variant gets no upgrade result.
        assertNull(result(smithing(player, stack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1), upgraded,
                stack(Material.NETHERITE_INGOT, 1))), "already netherite");

        // Diamond is not an accepted mineral, so there is no result, the take is not cancelled,
        // the elytra stays in its slot and the cursor stays empty.
        InventoryView other = smithing(player, stack(Material.LEATHER_CHESTPLATE, 1), stack(Material.ELYTRA, 1),
                stack(Material.DIAMOND, 1));
        assertNull(result(other));
        SmithItemEvent take = new SmithItemEvent(other, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(take);
        assertFalse(take.isCancelled());
        assertEquals(Material.ELYTRA, other.getTopInventory().getItem(1).getType());
        assertNull(other.getCursor());
    }

    @Test
    void rightClickingWithTheEnderBackpackOpensTheEnderChest() {
        // A plain echo shard without the backpack tag is left alone.
        PlayerInteractEvent plain = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                stack(Material.ECHO_SHARD, 1), null, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(plain);
        assertFalse(plain.isCancelled());

        server.dispatch(player, "scpgive enderbackpack");
        // The backpack from the give is in the main hand, so the right click is cancelled and the
        // player's ender chest opens.
        PlayerInteractEvent use = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(use);
        assertTrue(use.isCancelled());
        assertSame(player.getEnderChest(), player.getOpenInventory().getTopInventory());
    }

    @Test
    void disenchantingGivesTheBookChargesTheLevelsAndStripsTheItem() {
        // The book stores both enchantments at their levels, and the asserted cost of 5 matches
        // their sum, 3 + 2.
        AnvilView view = anvil(enchanted(Material.DIAMOND_CHESTPLATE,
                Map.of(Enchantment.PROTECTION, 3, Enchantment.UNBREAKING, 2)), stack(Material.BOOK, 1));
        ItemStack book = view.getTopInventory().getItem(2);
        assertEquals(Map.of(Enchantment.PROTECTION, 3, Enchantment.UNBREAKING, 2),
                ((EnchantmentStorageMeta) book.getItemMeta()).getStoredEnchants());
        assertEquals(5, view.getRepairCost());

        // With 7 levels and a cost of 5, the player is left with 2.
        player.setLevel(7);
        // The plug-in cancels the click and does the move itself: the book goes to the cursor, the
        // chestplate loses its enchantments and the book and result slots are emptied.
        assertTrue(takeAnvilResult(view).isCancelled());
        assertEquals(2, player.getLevel());
        assertEquals(book, view.getCursor());
        assertTrue(view.getTopInventory().getItem(0).getEnchantments().isEmpty());
        assertNull(view.getTopInventory().getItem(1));
        assertNull(view.getTopInventory().getItem(2));
    }

    @Test
    void disenchantingWithAStackOfBooksUsesOneBook() {
        // Creative mode takes levels out of the check, so only the use of the book stack is
        // tested.
        player.setGameMode(GameMode.CREATIVE);
        AnvilView view = anvil(enchanted(Material.DIAMOND_SWORD, Map.of(Enchantment.LOOTING, 3)),
                stack(Material.BOOK, 3));
        takeAnvilResult(view);
        server.tick(1);
        // One of the 3 books is used, which is visible a tick later.
        assertEquals(stack(Material.BOOK, 2), view.getTopInventory().getItem(1));
    }

    @Test
    void disenchantingRefusesTooFewLevelsExceptInCreative() {
        ItemStack sword = enchanted(Material.DIAMOND_SWORD, Map.of(Enchantment.LOOTING, 3));
        // Two levels are not enough for the Looting III book, so the take is refused with a
        // message and the sword, the levels and the cursor stay as they were.
        player.setLevel(2);
        AnvilView view = anvil(sword, stack(Material.BOOK, 1));
        takeAnvilResult(view);
        assertEquals("§cНедостаточно уровней опыта.", lastMessage(player));
        assertEquals(2, player.getLevel());
        assertEquals(sword, view.getTopInventory().getItem(0));
        assertNull(view.getCursor());

        // In creative the same take succeeds without charging any levels.
        player.setGameMode(GameMode.CREATIVE);
        view = anvil(sword, stack(Material.BOOK, 1));
        takeAnvilResult(view);
        assertEquals(2, player.getLevel());
        assertEquals(Material.ENCHANTED_BOOK, view.getCursor().getType());
        assertTrue(view.getTopInventory().getItem(0).getEnchantments().isEmpty());
    }

    @Test
    void anEnchantedBookAppliesChestplateEnchantmentsToTheArmoredElytraSkippingConflictsAndRaisingAnEqualLevel() {
        // The elytra comes from the give command and already has Protection II before the book is
        // applied.
        server.dispatch(player, "scpgive armoredelytra");
        ItemStack elytra = player.getInventory().getItemInMainHand();
        elytra.addUnsafeEnchantment(Enchantment.PROTECTION, 2);
        AnvilView view = anvil(elytra, book(Map.of(Enchantment.PROTECTION, 2, Enchantment.FIRE_PROTECTION, 4,
                Enchantment.MENDING, 1, Enchantment.LOOTING, 3)));
        // Equal Protection levels of 2 and 2 rise to 3, and Mending is added. Fire Protection
        // conflicts with Protection and is skipped, and Looting, not a chestplate enchantment, is
        // left out.
        assertEquals(Map.of(Enchantment.PROTECTION, 3, Enchantment.MENDING, 1),
                view.getTopInventory().getItem(2).getEnchantments());
        assertEquals(3, view.getRepairCost());

        // A book with only enchantments that do not apply gives no result.
        assertNull(anvil(elytra, book(Map.of(Enchantment.LOOTING, 3))).getTopInventory().getItem(2));
    }

    @Test
    void theUnlimitedAnvilLiftsTheMaximumAndClampsTheCost() {
        plugin.getConfig().set("mechanics.anvil_unlimited.max_cost", 30);
        AnvilView view = (AnvilView) player.openInventory(server.createInventory(InventoryType.ANVIL));
        AnvilInventory anvil = (AnvilInventory) view.getTopInventory();
        // Just opening an anvil already lifts its maximum cost to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, anvil.getMaximumRepairCost());

        anvil.setMaximumRepairCost(40);
        // A cost of 50 over the configured max_cost of 30 is clamped down to 30 during prepare,
        // and the lowered maximum is lifted again.
        anvil.setRepairCost(50);
        Bukkit.getPluginManager().callEvent(new PrepareAnvilEvent(view));
        assertEquals(30, anvil.getRepairCost());
        assertEquals(Integer.MAX_VALUE, anvil.getMaximumRepairCost());

        anvil.setMaximumRepairCost(40);
        // A click puts the lifted maximum back as well, not only a prepare.
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, 0, ClickType.LEFT));
        assertEquals(Integer.MAX_VALUE, anvil.getMaximumRepairCost());
    }

    @Test
    void aSwitchedOffUnlimitedAnvilKeepsTheServersLimitAndCost() {
        // With the mechanic off, the anvil keeps its maximum of 40 and the cost of 50 as set.
        plugin.getConfig().set("mechanics.anvil_unlimited.enabled", false);
        AnvilInventory anvil = (AnvilInventory) server.createInventory(InventoryType.ANVIL);
        anvil.setRepairCost(50);
        Bukkit.getPluginManager().callEvent(new PrepareAnvilEvent((AnvilView) player.openInventory(anvil)));
        assertEquals(40, anvil.getMaximumRepairCost());
        assertEquals(50, anvil.getRepairCost());
    }
}
