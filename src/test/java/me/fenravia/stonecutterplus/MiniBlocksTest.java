/*
 * Covers the mini-blocks enchanted book: where it is found (structure loot and librarian trades,
 * each by a configured chance), how an anvil puts it on a tool, what blocks broken with that tool
 * drop, and how joining updates tools that carry older lore. Books and tools are recognised by
 * byte flags in their persistent data under the plug-in's key() namespace. Chances and costs are
 * set in memory and take effect without a reload. The anvil helper gets a fresh book with /scpgive
 * each time, so every call builds its own anvil.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.loot.LootTable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import standin.Blocks;

class MiniBlocksTest extends Harness {
    /**
     * The exact lore line, colour code included, that an enchanted tool must carry.
     */
    static final String LORE = "§bМини-блоки I";

    @Test
    void bookGoesIntoConfiguredStructureLootAndToLibrariansByChance() {
        plugin.getConfig().set("mechanics.mini_blocks.structure_chance", 1.0);
        plugin.getConfig().set("mechanics.mini_blocks.villager_chance", 1.0);
        // The seeded bread stays at index 0, so the book is added after it at index 1.
        assertTrue(isBook(loot("chests/simple_dungeon").get(1)));
        // This table is not among the configured structures, so its loot keeps just the bread.
        assertEquals(1, loot("chests/village/village_weaponsmith").size());
        MerchantRecipe trade = trade(Villager.Profession.LIBRARIAN);
        assertTrue(isBook(trade.getResult()));
        // For a librarian, the trade's result and its ingredients, 24 emeralds and a book, are
        // both replaced.
        assertEquals(List.of(new ItemStack(Material.EMERALD, 24), new ItemStack(Material.BOOK)), trade.getIngredients());
        assertFalse(isBook(trade(Villager.Profession.FARMER).getResult()));

        plugin.getConfig().set("mechanics.mini_blocks.structure_chance", 0.0);
        plugin.getConfig().set("mechanics.mini_blocks.villager_chance", 0.0);
        // At chance 0.0 neither the loot nor the librarian trade changes.
        assertEquals(1, loot("chests/simple_dungeon").size());
        assertFalse(isBook(trade(Villager.Profession.LIBRARIAN).getResult()));
    }

    @Test
    void anvilAppliesTheBookToAToolAtTheConfiguredCost() {
        // The configured anvil_cost becomes the anvil's repair cost.
        plugin.getConfig().set("mechanics.mini_blocks.anvil_cost", 5);
        ItemStack tool = enchantInAnvil(new ItemStack(Material.IRON_PICKAXE));
        assertEquals(5, ((AnvilInventory) player.getOpenInventory().getTopInventory()).getRepairCost());
        assertEquals(List.of(LORE), tool.getItemMeta().getLore());
        assertTrue(tool.getItemMeta().getEnchantmentGlintOverride());
        assertTrue(tool.getItemMeta().getPersistentDataContainer().has(key("mini_blocks_tool"), PersistentDataType.BYTE));

        // A sword is not an accepted tool, and a tool that already has the book is refused: both
        // leave the result slot empty.
        assertNull(enchantInAnvil(new ItemStack(Material.DIAMOND_SWORD)));
        assertNull(enchantInAnvil(tool));
    }

    @Test
    void breakingWithTheToolDropsMiniBlocksForBlocksWithADefinitionOnly() {
        player.getInventory().setItemInMainHand(enchantInAnvil(new ItemStack(Material.IRON_PICKAXE)));
        // Cobblestone has a mini-block definition and drops four named items. Gravel has none and
        // drops its normal single item, and in creative mode nothing drops.
        assertEquals(List.of("§rMini Cobblestone x4"), brokenDrops(Material.COBBLESTONE));
        assertEquals(List.of("GRAVEL x1"), brokenDrops(Material.GRAVEL));

        player.setGameMode(GameMode.CREATIVE);
        assertEquals(List.of(), brokenDrops(Material.COBBLESTONE));
    }

    @Test
    void joiningFixesOldToolsLoreAndTag() {
        ItemStack old = new ItemStack(Material.STONE_SHOVEL);
        ItemMeta meta = old.getItemMeta();
        // Old-style lore with no persistent-data flag, which the join should rewrite.
        meta.setLore(List.of("§bMini Blocks I"));
        old.setItemMeta(meta);
        player.getInventory().setItem(5, old);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
        ItemMeta fixed = player.getInventory().getItem(5).getItemMeta();
        assertEquals(List.of(LORE), fixed.getLore());
        assertTrue(fixed.getEnchantmentGlintOverride());
        assertTrue(fixed.getPersistentDataContainer().has(key("mini_blocks_tool"), PersistentDataType.BYTE));
    }

    private boolean isBook(ItemStack stack) {
        return stack.getType() == Material.ENCHANTED_BOOK
                && stack.getItemMeta().getPersistentDataContainer().has(key("mini_blocks_book"), PersistentDataType.BYTE);
    }

    private List<ItemStack> loot(String table) {
        // One bread is passed in as existing loot so a test can tell whether anything was added
        // and where.
        LootGenerateEvent event = new LootGenerateEvent(new LootTable(new NamespacedKey("minecraft", table)),
                List.of(new ItemStack(Material.BREAD)));
        Bukkit.getPluginManager().callEvent(event);
        return event.getLoot();
    }

    private MerchantRecipe trade(Villager.Profession profession) {
        Villager villager = new Villager(server.world(), new Location(server.world(), 0, 64, 0), profession);
        // A plain book trade; the listener swaps its result only when the villager is a librarian.
        VillagerAcquireTradeEvent event = new VillagerAcquireTradeEvent(villager,
                new MerchantRecipe(new ItemStack(Material.BOOK), 0, 12, true, 1, 0.05F));
        Bukkit.getPluginManager().callEvent(event);
        return event.getRecipe();
    }

    /** The anvil's result for the tool and the book /scpgive gives (into the empty slot 0), or null. */
    private ItemStack enchantInAnvil(ItemStack tool) {
        // The command puts the book in slot 0, which is then cleared so the next call starts with
        // it empty again.
        server.dispatch(player, "scpgive miniblocks");
        ItemStack book = player.getInventory().getItem(0);
        player.getInventory().setItem(0, null);
        AnvilInventory anvil = (AnvilInventory) server.createInventory(InventoryType.ANVIL);
        AnvilView view = (AnvilView) player.openInventory(anvil);
        anvil.setItem(0, tool);
        anvil.setItem(1, book);
        Bukkit.getPluginManager().callEvent(new PrepareAnvilEvent(view));
        // A tick passes before the result slot is read.
        server.tick(1);
        return anvil.getItem(2);
    }

    private List<String> brokenDrops(Material type) {
        // Clears all item entities first, so the list holds only what this one break drops.
        Block block = server.world().getBlockAt(3, 64, 3);
        block.setType(type);
        server.world().getItems().forEach(Item::remove);
        assertTrue(Blocks.breakBlock(player, block));
        assertSame(Material.AIR, block.getType());
        return server.world().getItems().stream().map(Item::getItemStack)
                .map(drop -> (drop.hasItemMeta() ? drop.getItemMeta().getDisplayName() : drop.getType()) + " x" + drop.getAmount())
                .toList();
    }
}
