/*
 * Drives the gameplay listeners by firing Bukkit events directly on the test server and checking
 * block types, dropped items, entity flags and recorded world effects. Helpers place blocks along
 * y 64, z 0 at separate x values and right-click with a stack of eight, so the amount left shows
 * whether an item was used up. Settings are changed in memory with getConfig().set and no reload,
 * and the listeners honour them, so they read the config when each event fires. Delayed work such
 * as cauldron conversion is driven by server.tick.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Piston;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Bat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class MechanicsTest extends Harness {
    <E extends Event> E call(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    World world() {
        return server.world();
    }

    /**
     * Every block sits at y 64, z 0, so tests use x values far enough apart (0, 10, 20, 30) that
     * one block's neighbours never count for another.
     */
    Block block(int x, Material type) {
        Block block = world().getBlockAt(x, 64, 0);
        block.setType(type);
        return block;
    }

    /** Right-clicks the block with eight of the item in the main hand; returns what is left in the hand. */
    int click(Block block, Material item) {
        player.getInventory().setItemInMainHand(new ItemStack(item, 8));
        // The stack is read back after being set because the listener changes this same stack: 7
        // afterwards means one item was used up, 8 means it was spared.
        ItemStack hand = player.getInventory().getItemInMainHand();
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, block, EquipmentSlot.HAND));
        return hand.getAmount();
    }

    List<Material> dropped() {
        // Lists every item entity in the world. Nothing clears them between steps, so later checks
        // still see earlier drops, such as the slime ball that is still listed after the vine
        // drops.
        return world().getItems().stream().map(item -> item.getItemStack().getType()).toList();
    }

    LivingEntity mob(EntityType type, String name) {
        LivingEntity mob = new LivingEntity(type, world(), new Location(world(), 0, 64, 0));
        mob.setCustomName(name);
        return mob;
    }

    /**
     * The given materials stand in for vanilla drops; the returned list is what remains after the
     * plug-in's listeners have run.
     */
    List<ItemStack> die(LivingEntity mob, Material... vanilla) {
        List<ItemStack> drops = new ArrayList<>();
        for (Material type : vanilla) {
            drops.add(new ItemStack(type));
        }
        return call(new EntityDeathEvent(mob, drops)).getDrops();
    }

    Item dropInto(Block cauldron, Material type) {
        // Dropped half a block in and 0.2 up from the cauldron's corner so it lies inside the
        // cauldron. The drop event is what hands the item to the plug-in.
        Item item = world().dropItemNaturally(cauldron.getLocation().add(0.5, 0.2, 0.5), new ItemStack(type, 4));
        call(new PlayerDropItemEvent(player, item));
        return item;
    }

    Block cauldron(int x, int level) {
        // Sets the water level through Levelled block data; tests use 3 for full and 1 for the
        // last level.
        Block block = block(x, Material.WATER_CAULDRON);
        Levelled data = (Levelled) block.getBlockData();
        data.setLevel(level);
        block.setBlockData(data);
        return block;
    }

    /**
     * Always breaks at x 40, away from the other blocks; silk touch is added as an unsafe
     * enchantment on a diamond pickaxe.
     */
    BlockBreakEvent breakBudding(boolean silkTouch) {
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        if (silkTouch) {
            pickaxe.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        }
        player.getInventory().setItemInMainHand(pickaxe);
        return call(new BlockBreakEvent(block(40, Material.BUDDING_AMETHYST), player));
    }

    @Test
    void axeAndSlimeBallSwapThePistonKeepingItsFacingAndShearsAndVineSwapMossyCobblestone() {
        Block piston = block(0, Material.STICKY_PISTON);
        Piston data = (Piston) piston.getBlockData();
        data.setFacing(BlockFace.EAST);
        piston.setBlockData(data);
        // A pickaxe does not trigger the piston swap, so only axes count as the tool.
        click(piston, Material.IRON_PICKAXE);
        assertEquals(Material.STICKY_PISTON, piston.getType(), "a pickaxe is not an axe");
        // The axe turns a sticky piston into a plain one, keeps its EAST facing and drops a slime
        // ball.
        click(piston, Material.IRON_AXE);
        assertEquals(Material.PISTON, piston.getType());
        assertEquals(BlockFace.EAST, ((Piston) piston.getBlockData()).getFacing());
        assertEquals(List.of(Material.SLIME_BALL), dropped());
        // Applying a slime ball uses up one of the eight and restores the sticky piston, still
        // facing EAST.
        assertEquals(7, click(piston, Material.SLIME_BALL));
        assertEquals(Material.STICKY_PISTON, piston.getType());
        assertEquals(BlockFace.EAST, ((Piston) piston.getBlockData()).getFacing());

        Block stone = block(2, Material.MOSSY_COBBLESTONE);
        click(stone, Material.SHEARS);
        assertEquals(Material.COBBLESTONE, stone.getType());
        // Shears give cobblestone and a vine; the slime ball dropped earlier is still in the
        // world.
        assertEquals(List.of(Material.SLIME_BALL, Material.VINE), dropped());
        // A vine without sneaking leaves both the stack and the block unchanged; sneaking is
        // required.
        assertEquals(8, click(stone, Material.VINE));
        assertEquals(Material.COBBLESTONE, stone.getType());
        player.setSneaking(true);
        assertEquals(7, click(stone, Material.VINE));
        assertEquals(Material.MOSSY_COBBLESTONE, stone.getType());
    }

    @Test
    void seedsTurnDirtToPodzolNearSpruce() {
        Block dirt = block(0, Material.DIRT);
        // The spruce log is diagonal, one up and one across, and still counts as nearby.
        dirt.getRelative(1, 1, 0).setType(Material.SPRUCE_LOG);
        assertEquals(7, click(dirt, Material.WHEAT_SEEDS));
        assertEquals(Material.PODZOL, dirt.getType());
    }

    @Test
    void seedsChooseMyceliumByMajorityPodzolOnATieAndGrassAloneAndSpareSeedsWhenNothingChanges() {
        // The mushroom above and the stem beside outnumber the single fern, so mycelium wins.
        Block mycelium = block(0, Material.COARSE_DIRT);
        mycelium.getRelative(0, 1, 0).setType(Material.RED_MUSHROOM);
        mycelium.getRelative(1, 0, 0).setType(Material.MUSHROOM_STEM);
        mycelium.getRelative(-1, 0, 0).setType(Material.FERN);
        click(mycelium, Material.WHEAT_SEEDS);
        assertEquals(Material.MYCELIUM, mycelium.getType());

        // One mushroom against one moss block is a tie, and a tie gives podzol.
        Block tie = block(10, Material.DIRT);
        tie.getRelative(0, 1, 0).setType(Material.BROWN_MUSHROOM);
        tie.getRelative(1, 0, 0).setType(Material.MOSS_BLOCK);
        click(tie, Material.WHEAT_SEEDS);
        assertEquals(Material.PODZOL, tie.getType());

        // With no deciding neighbours, rooted dirt becomes grass. Seeds on the grass block it now
        // is, or on stone, change nothing and are not used up.
        Block alone = block(20, Material.ROOTED_DIRT);
        click(alone, Material.WHEAT_SEEDS);
        assertEquals(Material.GRASS_BLOCK, alone.getType());
        assertEquals(8, click(alone, Material.WHEAT_SEEDS));
        assertEquals(8, click(block(30, Material.STONE), Material.WHEAT_SEEDS));
    }

    @Test
    void phantomsDropOneMembraneInPlaceOfVanillaAndBatsByTheirChance() {
        // bat_chance 1.0 makes the bat drop certain. The phantom's two vanilla membranes are
        // replaced by exactly one.
        plugin.getConfig().set("mechanics.phantom_membrane.bat_chance", 1.0);
        Phantom phantom = new Phantom(world(), new Location(world(), 0, 64, 0));
        assertEquals(List.of(new ItemStack(Material.PHANTOM_MEMBRANE)),
                die(phantom, Material.PHANTOM_MEMBRANE, Material.PHANTOM_MEMBRANE));
        assertEquals(List.of(new ItemStack(Material.PHANTOM_MEMBRANE)),
                die(new Bat(world(), new Location(world(), 0, 64, 0))));
    }

    @Test
    void membraneChancesAtZeroDropNone() {
        // At chance 0.0 a phantom loses its vanilla membrane too, and a bat gives nothing.
        plugin.getConfig().set("mechanics.phantom_membrane.phantom_chance", 0.0);
        plugin.getConfig().set("mechanics.phantom_membrane.bat_chance", 0.0);
        assertEquals(List.of(), die(new Phantom(world(), new Location(world(), 0, 64, 0)), Material.PHANTOM_MEMBRANE));
        assertEquals(List.of(), die(new Bat(world(), new Location(world(), 0, 64, 0))));
    }

    @Test
    void aNamedMobDropsANameTagWithItsName() {
        // The tag's display name copies the mob's custom name; a mob without a name adds no drop.
        List<ItemStack> drops = die(mob(EntityType.ZOMBIE, "Bob"));
        assertEquals(Material.NAME_TAG, drops.get(0).getType());
        assertEquals("Bob", drops.get(0).getItemMeta().getDisplayName());
        assertEquals(List.of(), die(mob(EntityType.ZOMBIE, null)));
    }

    @Test
    void silenceNamesSilenceMobsOnSpawnTamingAndNameTagUse() {
        // Only the name "Silence" silences a mob, whether it spawns with it or is tamed while
        // carrying it.
        assertTrue(call(new CreatureSpawnEvent(mob(EntityType.ZOMBIE, "Silence"))).getEntity().isSilent());
        assertFalse(call(new CreatureSpawnEvent(mob(EntityType.ZOMBIE, "Loud"))).getEntity().isSilent());
        assertTrue(call(new EntityTameEvent(mob(EntityType.WOLF, "Silence"))).getEntity().isSilent());

        ItemStack tag = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = tag.getItemMeta();
        meta.setDisplayName("Silence");
        tag.setItemMeta(meta);
        player.getInventory().setItemInMainHand(tag);
        LivingEntity cow = mob(EntityType.COW, null);
        // The off-hand interaction is ignored even though the main hand holds the tag; only the
        // HAND event silences the cow.
        call(new PlayerInteractEntityEvent(player, cow, EquipmentSlot.OFF_HAND));
        assertFalse(cow.isSilent());
        call(new PlayerInteractEntityEvent(player, cow, EquipmentSlot.HAND));
        assertTrue(cow.isSilent());
    }

    @Test
    void concretePowderInAWaterCauldronBecomesConcreteAfterTheDelayLoweringTheWater() {
        Block cauldron = cauldron(0, 3);
        Item powder = dropInto(cauldron, Material.WHITE_CONCRETE_POWDER);
        // Within 5 ticks the dropped powder entity is removed, taken in by the cauldron.
        server.tick(5);
        assertTrue(powder.isDead());
        // After 64 ticks in total nothing has come out yet; the 65th tick yields the concrete with
        // the same count of 4.
        server.tick(59);
        assertEquals(List.of(), dropped());
        server.tick(1);
        assertEquals(List.of(new ItemStack(Material.WHITE_CONCRETE, 4)),
                world().getItems().stream().map(Item::getItemStack).toList());
        // One conversion lowers the water by one level, from 3 to 2, and records one sound and
        // twenty rain particles.
        assertEquals(2, ((Levelled) cauldron.getBlockData()).getLevel());
        assertEquals(List.of("sound BLOCK_LAVA_EXTINGUISH", "particle RAIN x20"), world().getEffects());
    }

    @Test
    void aCauldronAtLevelOneEmptiesOtherItemsStayAndItsSwitchesKeepWaterAndEffects() {
        // Level 1 leaves one level for the first conversion: dirt becomes mud and the cauldron
        // turns empty, while stone, which has no conversion, stays and is not removed.
        Block cauldron = cauldron(0, 1);
        Item stone = dropInto(cauldron, Material.STONE);
        dropInto(cauldron, Material.DIRT);
        server.tick(65);
        assertFalse(stone.isDead());
        assertEquals(List.of(Material.STONE, Material.MUD), dropped());
        assertEquals(Material.CAULDRON, cauldron.getType());

        // These switches are read when the item is handled, so they take effect without a reload.
        plugin.getConfig().set("mechanics.cauldron.lower_water", false);
        plugin.getConfig().set("mechanics.cauldron.sounds", false);
        plugin.getConfig().set("mechanics.cauldron.particles", false);
        plugin.getConfig().set("mechanics.cauldron.delay", 1);
        // Clears the effects the first cauldron recorded, so the empty-list check covers only the
        // second cauldron.
        world().getEffects().clear();
        Block full = cauldron(2, 3);
        dropInto(full, Material.BLACK_CONCRETE_POWDER);
        server.tick(6);
        // With delay 1, six ticks are enough; the level stays 3 and no effects are recorded.
        assertTrue(dropped().contains(Material.BLACK_CONCRETE));
        assertEquals(3, ((Levelled) full.getBlockData()).getLevel());
        assertEquals(List.of(), world().getEffects());
    }

    @Test
    void buddingAmethystMinedWithSilkTouchDropsItself() {
        // With silk touch, vanilla drops are turned off and the plug-in drops the budding amethyst
        // itself.
        BlockBreakEvent event = breakBudding(true);
        assertFalse(event.isDropItems());
        assertEquals(List.of(Material.BUDDING_AMETHYST), dropped());
        // Without silk touch, vanilla drops stay on and no second amethyst is added; the list
        // still holds only the first.
        assertTrue(breakBudding(false).isDropItems());
        assertEquals(List.of(Material.BUDDING_AMETHYST), dropped());
    }

    @Test
    void creativeModeSparesSlimeVineAndSeedsAndGetsNoBuddingAmethyst() {
        player.setGameMode(GameMode.CREATIVE);
        player.setSneaking(true);
        // In creative mode no slime ball, vine or seed is used up, though the dirt still turns to
        // grass.
        assertEquals(8, click(block(0, Material.PISTON), Material.SLIME_BALL));
        assertEquals(8, click(block(2, Material.COBBLESTONE), Material.VINE));
        Block dirt = block(10, Material.DIRT);
        assertEquals(8, click(dirt, Material.WHEAT_SEEDS));
        assertEquals(Material.GRASS_BLOCK, dirt.getType());
        // In creative mode a silk-touch break keeps vanilla drops on and drops no extra block.
        assertTrue(breakBudding(true).isDropItems());
        assertEquals(List.of(), dropped());
    }

    @Test
    void eachMechanicIsSwitchedOffByItsKey() {
        // Each mechanic is switched off by its own mechanics.<name>.enabled key.
        for (String key : List.of("piston", "seeds", "phantom_membrane", "name_tag_drop", "silence_tag", "cauldron",
                "silk_touch_budding_amethyst")) {
            plugin.getConfig().set("mechanics." + key + ".enabled", false);
        }
        Block piston = block(0, Material.PISTON);
        assertEquals(8, click(piston, Material.SLIME_BALL));
        assertEquals(Material.PISTON, piston.getType());
        Block dirt = block(10, Material.DIRT);
        click(dirt, Material.WHEAT_SEEDS);
        assertEquals(Material.DIRT, dirt.getType());
        assertEquals(2, die(new Phantom(world(), new Location(world(), 0, 64, 0)), Material.PHANTOM_MEMBRANE,
                Material.PHANTOM_MEMBRANE).size());
        assertEquals(List.of(), die(mob(EntityType.ZOMBIE, "Bob")));
        assertFalse(call(new CreatureSpawnEvent(mob(EntityType.ZOMBIE, "Silence"))).getEntity().isSilent());
        // With the cauldron switched off, the powder is still lying there 100 ticks later.
        Item powder = dropInto(cauldron(20, 3), Material.WHITE_CONCRETE_POWDER);
        server.tick(100);
        assertFalse(powder.isDead());
        assertTrue(breakBudding(true).isDropItems());

        // The piston is switched back on, but shearing mossy cobblestone has its own switch: no
        // cobblestone and no vine, and only the unchanged powder is listed.
        plugin.getConfig().set("mechanics.piston.enabled", true);
        plugin.getConfig().set("mechanics.mossy_cobblestone_shears.enabled", false);
        Block stone = block(30, Material.MOSSY_COBBLESTONE);
        click(stone, Material.SHEARS);
        assertEquals(Material.MOSSY_COBBLESTONE, stone.getType());
        assertEquals(List.of(Material.WHITE_CONCRETE_POWDER), dropped());
    }
}
