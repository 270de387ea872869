/*
 * Exercises the plug-in's commands by dispatching typed command lines on the test server and
 * checking the uncoloured replies, the registered and discovered recipes, inventories and menu
 * events. The run helper captures only the lines added during one dispatch. For a player these
 * come from its message list, and for the console from the server log. ourRecipeKeys gives the set
 * of stonecutterplus recipe keys that counts and discovery are compared against. click and
 * dragCancelled fire events against whatever view the player has open at that moment, so a test
 * must open the menu or guide before using them. All tests share the harness's server, player and
 * plugin, and several change the config or open inventories before they dispatch.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandsTest extends Harness {
    /** Runs a command line as the sender types it; returns what it was sent (the console's: the logs), uncoloured. */
    List<String> run(CommandSender sender, String line) {
        // The console has no message list, so its output is read from the server log instead.
        List<String> sink = sender instanceof Player p ? p.getMessages() : server.logs();
        // Remembering the size before the dispatch leaves out everything sent earlier, such as
        // join or setup messages, so the sublist holds only this command's lines.
        int from = sink.size();
        server.dispatch(sender, line);
        // Colour codes are stripped so assertions can compare plain text.
        return sink.subList(from, sink.size()).stream().map(ChatColor::stripColor).toList();
    }

    Set<NamespacedKey> ourRecipeKeys() {
        Set<NamespacedKey> keys = new HashSet<>();
        // The server's whole recipe list is walked and only then filtered by namespace, so vanilla
        // keys and keys of other namespaces drop out.
        Bukkit.recipeIterator().forEachRemaining(recipe -> keys.add(((Keyed) recipe).getKey()));
        keys.removeIf(key -> !key.getNamespace().equals("stonecutterplus"));
        return keys;
    }

    /**
     * Returns the variant string stored under armored_elytra, or null when the slot is empty or
     * the item carries no such tag.
     */
    String armoredVariant(ItemStack item) {
        return item == null ? null : item.getItemMeta().getPersistentDataContainer()
                .get(key("armored_elytra"), PersistentDataType.STRING);
    }

    /**
     * Returns the event so the caller can see whether a listener cancelled the left click on that
     * raw slot of the current view.
     */
    InventoryClickEvent click(int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, ClickType.LEFT);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    boolean dragCancelled(int... rawSlots) {
        Set<Integer> slots = new HashSet<>();
        for (int slot : rawSlots) {
            slots.add(slot);
        }
        // Raw slots count the top inventory first and the player's own slots after it, so one drag
        // can touch both parts.
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), slots);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void reloadAfterConfigChangeRegistersAgainAndShowsTheNewCount() throws Exception {
        // The count is taken before the config change so the expectation stays relative: switching
        // off mud_extras must remove exactly 8 recipes.
        int before = ourRecipeKeys().size();
        // APPEND adds a second stonecutter block at the end of the YAML, and the reload is
        // expected to take mud_extras: false from it.
        Files.writeString(configFile(), "\nstonecutter:\n  modules:\n    mud_extras: false\n", StandardOpenOption.APPEND);

        List<String> said = run(player, "scpreload");

        assertNull(Bukkit.getRecipe(key("packedmud_to_mudbricks")));
        assertNotNull(Bukkit.getRecipe(key("stone_to_slab")));
        assertEquals(before - 8, ourRecipeKeys().size());
        // The reload reply reports the new count, for example 8 fewer than at start.
        assertTrue(said.contains("StonecutterPlus: перезагружено. recipes=" + (before - 8)), String.valueOf(said));
        // After the reload the remaining recipes are discovered for the player again.
        assertTrue(player.getDiscoveredRecipes().contains(key("stone_to_slab")));
    }

    @Test
    void testReportsCountsDebugResourcePackAndDatapackReport() {
        List<String> said = run(server.console(), "scptest");

        // 12 is the length of the "[Datapacks] " prefix, so substring keeps only the report text
        // after it.
        List<String> report = server.logs().stream().filter(line -> line.contains("[Datapacks] "))
                .map(line -> ChatColor.stripColor(line.substring(line.indexOf("[Datapacks] ") + 12))).toList();
        // Everything up to and including "strict=" in the enable log line is removed, which leaves
        // the configured strict value.
        String strict = server.logs().stream().filter(line -> line.contains("Enabled. recipes="))
                .findFirst().orElseThrow().replaceFirst(".*strict=", "");
        assertFalse(report.isEmpty());
        // The first five reply lines are a fixed header, and every line after them must equal the
        // datapack report in the same order.
        assertEquals(List.of("StonecutterPlus Debug:", "recipes=" + ourRecipeKeys().size(), "strictRecipes=" + strict,
                "debug=false", "resource_pack=disabled"), said.subList(0, 5));
        assertEquals(report, said.subList(5, said.size()));
    }

    @Test
    void testSmithingReportsTheHandAndTheOpenSmithingTablesResult() {
        // The give puts the armored elytra in the player's hand, which the first scptestsmithing
        // reply then describes.
        run(player, "scpgive armoredelytra");
        assertTrue(run(player, "scptestsmithing").contains("hand=ELYTRA, custom=true, variant=armored, vane_id="));

        // With a smithing table open, the reply's second line lists the inputs found and its
        // fourth line the result the table would produce.
        Inventory smithing = server.createInventory(InventoryType.SMITHING);
        smithing.setItem(0, new ItemStack(Material.LEATHER_CHESTPLATE));
        smithing.setItem(1, new ItemStack(Material.ELYTRA));
        smithing.setItem(2, new ItemStack(Material.NETHER_STAR));
        player.openInventory(smithing);
        List<String> said = run(player, "scptestsmithing");
        assertEquals("vane=true, armored_elytra=true, ender_backpack=true", said.get(1));
        assertEquals("result=ELYTRA Бронированные элитры", said.get(3));
    }

    @Test
    void listShowsSortedOutputsWithStrictCosts() {
        // The outputs of packed mud come back sorted by name, each with its amount.
        assertEquals(List.of("Stonecutting outputs for PACKED_MUD: 4", "- mud_brick_slab x2", "- mud_brick_stairs x1",
                "- mud_brick_wall x1", "- mud_bricks x1"), run(player, "scplist packed_mud").subList(0, 5));
        // A recipe marked strict shows its cost after the amount.
        assertEquals("- mud_bricks x1  STRICT cost=2", run(player, "scplist mud_brick_slab").get(1));
    }

    @Test
    void listRefusesNoArgumentAndUnknownMaterialAndSaysWhenNothingIsRegistered() {
        assertEquals("Использование: /scplist <material>", run(player, "scplist").get(0));
        assertEquals(List.of("Неизвестный материал: NO_SUCH"), run(player, "scplist no_such"));
        assertTrue(run(player, "scplist diamond").get(1).startsWith("ПУСТО."));
    }

    /**
     * The second assertion shows that discovery depends on the open view: with a workbench open,
     * the four right-corner 2x2 recipes are left out.
     */
    @Test
    void syncDiscoversOurRecipesAndTheTwoByTwoOnesByTheOpenInventory() {
        run(player, "scpsync");
        assertEquals(ourRecipeKeys(), player.getDiscoveredRecipes());

        player.openInventory(server.createInventory(InventoryType.WORKBENCH));
        run(player, "scpsync");
        Set<NamespacedKey> expected = ourRecipeKeys();
        expected.removeAll(List.of(key("bread_2x2_right"), key("paper_2x2_right"), key("bucket_2x2_right"),
                key("bowl_2x2_right")));
        assertEquals(expected, player.getDiscoveredRecipes());
    }

    @Test
    void cleanUndiscoversOnlyMissingRecipesOfTheNamespace() {
        // gone has no registered recipe in the plug-in's namespace, while other:gone lies in a
        // namespace the default clean does not touch.
        NamespacedKey gone = key("gone");
        NamespacedKey otherGone = new NamespacedKey("other", "gone");
        Player alex = server.join("Alex", false);
        player.getDiscoveredRecipes().addAll(List.of(gone, otherGone, key("stone_to_slab")));
        alex.getDiscoveredRecipes().add(gone);

        // Without an argument the console cleans both online players and removes two broken
        // entries, one from Steve and one from Alex.
        assertEquals(List.of("Очищено игроков онлайн: 2", "Удалено битых рецептов: 2"),
                run(server.console(), "scpclean").subList(0, 2));
        assertEquals(Set.of(otherGone, key("stone_to_slab")), player.getDiscoveredRecipes());
        assertTrue(alex.getDiscoveredRecipes().isEmpty());

        // The namespace is given in upper case and still matches "other", so this time only
        // other:gone is removed.
        assertEquals("Удалено битых рецептов: 1", run(player, "scpclean OTHER").get(1));
        assertEquals(Set.of(key("stone_to_slab")), player.getDiscoveredRecipes());

        // With clean_namespaces empty there is no default left, so a namespace argument becomes
        // required.
        plugin.getConfig().set("clean_namespaces", List.of());
        assertEquals(List.of("Не указан namespace и нет значений в clean_namespaces."), run(player, "scpclean"));
    }

    @Test
    void giveGivesToSelfAndToTheNamedPlayerDroppingWhatDoesNotFit() {
        // The test spells the item ids in several ways (armored_elytra, armoredelytra,
        // Ender-Backpack, enderbackpack), and every spelling is accepted.
        assertEquals(List.of("Выдан предмет Бронированные элитры игроку Steve"), run(player, "scpgive armored_elytra"));
        assertEquals("armored", armoredVariant(player.getInventory().getItem(0)));

        Player alex = server.join("Alex", false);
        // Full stacks in all 36 main slots leave no room, so the given backpack has to be dropped
        // into the world.
        for (int slot = 0; slot < 36; slot++) {
            alex.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        // The lower-case name "alex" still finds the player Alex.
        assertTrue(run(server.console(), "scpgive Ender-Backpack alex").contains("Выдан предмет Эндер-рюкзак игроку Alex"));
        assertEquals("Тебе выдан предмет: Эндер-рюкзак", ChatColor.stripColor(lastMessage(alex)));
        ItemStack dropped = server.world().getItems().get(0).getItemStack();
        assertTrue(dropped.getItemMeta().getPersistentDataContainer().has(key("ender_backpack"), PersistentDataType.BYTE));
    }

    @Test
    void giveRefusesUnknownItemUnknownPlayerAndConsoleWithoutPlayer() {
        // An unknown item is refused with a reply that starts with the unknown-item text.
        assertTrue(run(player, "scpgive sword").get(0).startsWith("Неизвестный предмет."));
        assertEquals(List.of("Игрок не найден: Nobody"), run(player, "scpgive enderbackpack Nobody"));
        assertEquals(List.of("Из консоли нужно указать игрока."), run(server.console(), "scpgive enderbackpack"));
        assertTrue(run(server.console(), "scpgive").get(0).startsWith("Использование: /scpgive"));
        // None of the refused gives put anything into Steve's inventory.
        assertNull(player.getInventory().getItem(0));
    }

    @Test
    void giveMenuGivesTheClickedItemAndCancelsEveryClickAndDragIntoIt() {
        // From a player, scpgive without arguments opens the item menu instead of giving.
        assertEquals(List.of("Открыто меню предметов StonecutterPlus."), run(player, "scpgive"));
        InventoryView menu = player.getOpenInventory();
        assertEquals("Предметы StonecutterPlus", ChatColor.stripColor(menu.getTitle()));
        assertEquals("netherite", armoredVariant(menu.getTopInventory().getItem(5)));

        // Clicking slot 3 gives the armored variant, and the click is cancelled so the menu item
        // itself never moves.
        assertTrue(click(3).isCancelled());
        assertEquals("armored", armoredVariant(player.getInventory().getItem(0)));
        assertEquals("Предмет добавлен в инвентарь.", ChatColor.stripColor(lastMessage(player)));
        // Clicks on slot 0 and on raw slot 20 are cancelled as well, and neither gives a second
        // item, so slot 1 stays empty.
        assertTrue(click(0).isCancelled());
        assertTrue(click(20).isCancelled());
        assertNull(player.getInventory().getItem(1));
        // A drag that touches menu slot 2 is cancelled, while one over raw slots 20 and 21 alone
        // goes through.
        assertTrue(dragCancelled(2, 20));
        assertFalse(dragCancelled(20, 21));
    }

    @Test
    void twoByTwoOpensTheGuideAndCancelsClicksAndDragsIntoIt() {
        assertEquals(List.of("Открыта памятка по 2x2-крафтам."), run(player, "scp2x2"));
        InventoryView guide = player.getOpenInventory();
        assertEquals("2x2 Крафты", ChatColor.stripColor(guide.getTitle()));
        assertEquals(Material.BREAD, guide.getTopInventory().getItem(10).getType());

        // A click on the guide is cancelled, but a plain click at raw slot 40 in the player's own
        // part is not.
        assertTrue(click(10).isCancelled());
        assertFalse(click(40).isCancelled());
        // A shift click at slot 40 would move the stack into the guide, so it is cancelled even
        // though a plain click there is not.
        InventoryClickEvent shift = new InventoryClickEvent(guide, 40, ClickType.SHIFT_LEFT);
        Bukkit.getPluginManager().callEvent(shift);
        assertTrue(shift.isCancelled());
        assertTrue(dragCancelled(26, 40));
        assertFalse(dragCancelled(40, 41));
    }

    @Test
    void adminCommandsRefuseAPlayerWithoutPermission() {
        // Alex joins with false as the second argument and gets the same single refusal line for
        // every admin command.
        Player alex = server.join("Alex", false);
        for (String command : List.of("scpreload", "scpsync", "scptest", "scptestsmithing", "scplist stone",
                "scpclean", "scpgive armoredelytra Steve")) {
            assertEquals(List.of("Нет прав."), run(alex, command), command);
        }
        // The refused give to Steve left his inventory untouched.
        assertNull(player.getInventory().getItem(0));
    }

    @Test
    void playerCommandsRefuseTheConsole() {
        // Each of these commands needs a player, so the console gets the player-only reply.
        for (String command : List.of("scptestsmithing", "scplist stone", "scpsync", "scp2x2")) {
            assertEquals(List.of("Только игрок."), run(server.console(), command), command);
        }
    }
}
