/*
 * Checks datapack installation and mob-head drops. The plug-in copies the configured archives into
 * the world's datapacks folder, writes a balanced copy of the AllMobHeads pack with head chances
 * set per tier and enables the packs. It reports each step and ends with a summary line, and
 * scptest and scpreload send that report to the player. Config keys under datapacks and features
 * choose which archives are used. The head tests fire EntityDeathEvent directly and read the drop
 * list afterwards, since listeners add heads to that same list.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datapack.Datapack;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

class DatapacksTest extends Harness {
    /**
     * The mini-blocks archive name, used both as a source path and in the enabled pack's name.
     */
    static final String MINI = "mini-blocks-v1-1-1-mc-1-21.zip";

    @Test
    void startInstallsBothDatapacksRebalancesHeadChancesByTierAndReports() throws IOException {
        // scptest sends the datapack report to the player, ending with the summary line.
        server.dispatch(player, "scptest");
        List<String> messages = player.getMessages();
        assertTrue(messages.contains("patched AllMobHeads_V10.20.zip: 3 loot tables"), messages.toString());
        assertEquals("summary world=world, configured=2, copied=2, enabled=2/2, recipe_checks=0/0", lastMessage(player));
        // The patched heads pack is enabled under its _balanced name ahead of the mini-blocks
        // pack, and both carry the "file/" prefix.
        assertEquals(List.of("file/AllMobHeads_V10.20_balanced", "file/" + MINI),
                Bukkit.getDatapackManager().getEnabledPacks().stream().map(Datapack::getName).toList());

        // the code's default chances: ordinary 0.05/0.05/0.02, rare 0.08/0.08/0.02, strong 0.12/0.12/0.03
        assertEquals(List.of("0.05", "0.05", "0.02"), numbers("zombie", "unenchanted_chance", "base", "per_level_above_first"));
        // The skeleton table holds its values in chance and looting_multiplier fields instead, and
        // the test reads those.
        assertEquals(List.of("0.08", "0.02"), numbers("skeleton", "chance", "looting_multiplier"));
        assertEquals(List.of("0.12", "0.12", "0.03"), numbers("wolf", "unenchanted_chance", "base", "per_level_above_first"));
    }

    @Test
    void missingInvalidAndSwitchedOffDatapacksAreReported() throws IOException {
        Path datapacks = root.resolve("plugins/StonecutterPlus/datapacks");
        // A text file with a .zip name stands for an archive that cannot be read.
        Files.writeString(datapacks.resolve("broken.zip"), "not a zip");
        plugin.getConfig().set("datapacks.source_paths",
                List.of("nowhere.zip", "broken.zip", MINI, "AllMobHeads_V10.20.zip"));
        plugin.getConfig().set("datapacks.verify_recipes",
                List.of("stonecutterplus:scp_stone_to_slab", "mini_blocks:nothing"));
        // With heads off, only the mini-blocks archive of the four paths counts as configured, and
        // one of the two recipe checks is found.
        plugin.getConfig().set("features.heads.enabled", false);
        plugin.saveConfig();
        server.dispatch(player, "scpreload");
        assertTrue(player.getMessages().containsAll(List.of(
                "missing source: nowhere.zip",
                "invalid datapack zip: broken.zip",
                "skipped disabled heads datapack: AllMobHeads_V10.20.zip",
                "missing recipe check: mini_blocks:nothing",
                "summary world=world, configured=1, copied=0, enabled=1/1, recipe_checks=1/2")), player.getMessages().toString());

        // With both features off no archive is left, and the report says so.
        plugin.getConfig().set("features.mini_blocks.enabled", false);
        plugin.saveConfig();
        server.dispatch(player, "scpreload");
        assertTrue(player.getMessages().containsAll(List.of(
                "skipped disabled mini-blocks datapack: " + MINI, "no valid datapack archives found")));
    }

    @Test
    void headsDropByChargedCreeperAndByTheTiersChanceAndLooting() {
        withoutAllMobHeads(); // the stand-in AllMobHeads: zombie ordinary, skeleton rare, wolf strong
        // Ordinary mobs get no head without looting and 0.5 per looting level, while rare mobs
        // always drop one without looting.
        setTier("ordinary", 0, 0, 0.5);
        setTier("rare", 1, 0, 0);
        LivingEntity zombie = mob(EntityType.ZOMBIE);
        Creeper creeper = new Creeper(server.world(), new Location(server.world(), 0, 64, 0));
        creeper.setPowered(true);
        zombie.setLastDamageCause(new EntityDamageByEntityEvent(creeper, zombie));
        // A charged creeper kill drops a head even though every ordinary chance without looting is
        // 0.
        ItemStack head = die(zombie, new ArrayList<>()).get(0);
        assertEquals(Material.PLAYER_HEAD, head.getType());
        assertEquals("§rZombie Head", head.getItemMeta().getDisplayName());
        assertEquals("http://127.0.0.1/textures/zombie",
                ((SkullMeta) head.getItemMeta()).getOwnerProfile().getTextures().getSkin().toString());

        // The skeleton is rare, and its unenchanted chance of 1 gives a head without looting.
        assertEquals("§rSkeleton Head", die(killedByPlayer(EntityType.SKELETON), new ArrayList<>()).get(0)
                .getItemMeta().getDisplayName());
        assertEquals(List.of(), die(killedByPlayer(EntityType.ZOMBIE), new ArrayList<>()));

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        // With Looting II the ordinary zombie, at 0.5 per level, drops a head, while the rare
        // skeleton's base and per-level chances of 0 give none.
        sword.addUnsafeEnchantment(Enchantment.LOOTING, 2);
        player.getInventory().setItemInMainHand(sword);
        assertEquals(1, die(killedByPlayer(EntityType.ZOMBIE), new ArrayList<>()).size());
        assertEquals(List.of(), die(killedByPlayer(EntityType.SKELETON), new ArrayList<>()));
    }

    @Test
    void noHeadWithAllMobHeadsConfiguredAHeadAlreadyDroppingNoDefinitionOrAnUnchargedCreeper() {
        // Even at chance 1, no head is added while AllMobHeads is still among the source paths.
        setTier("ordinary", 1, 1, 1);
        assertEquals(List.of(), die(killedByPlayer(EntityType.ZOMBIE), new ArrayList<>()));

        withoutAllMobHeads();
        // A head already in the drops means no second one is added.
        List<ItemStack> vanillaHead = new ArrayList<>(List.of(new ItemStack(Material.ZOMBIE_HEAD)));
        assertEquals(List.of(new ItemStack(Material.ZOMBIE_HEAD)), die(killedByPlayer(EntityType.ZOMBIE), vanillaHead));
        // The cow has no head definition, so nothing drops.
        assertEquals(List.of(), die(killedByPlayer(EntityType.COW), new ArrayList<>()));
        LivingEntity zombie = mob(EntityType.ZOMBIE);
        // An uncharged creeper kill gives no head.
        zombie.setLastDamageCause(new EntityDamageByEntityEvent(new Creeper(server.world(), zombie.getLocation()), zombie));
        assertEquals(List.of(), die(zombie, new ArrayList<>()));
    }

    private List<String> numbers(String entity, String... fields) throws IOException {
        String json = Files.readString(root.resolve("world/datapacks/AllMobHeads_V10.20_balanced/mc1_21/data/minecraft"
                + "/loot_table/entities/" + entity + ".json"));
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            // Takes the first number after each quoted field name in the JSON text and fails the
            // test with the field name if it is missing.
            Matcher matcher = Pattern.compile("\"" + field + "\": ([0-9.]+)").matcher(json);
            assertTrue(matcher.find(), field);
            values.add(matcher.group(1));
        }
        return values;
    }

    private void withoutAllMobHeads() {
        // Leaves only the mini-blocks archive in the source paths, which lets the plug-in drop
        // heads itself.
        plugin.getConfig().set("datapacks.source_paths", List.of(MINI));
    }

    private void setTier(String tier, double unenchanted, double base, double perLooting) {
        String path = "datapacks.all_mob_heads_patch." + tier + ".";
        plugin.getConfig().set(path + "unenchanted_chance", unenchanted);
        plugin.getConfig().set(path + "base_chance", base);
        plugin.getConfig().set(path + "per_looting_level", perLooting);
    }

    private LivingEntity mob(EntityType type) {
        return new LivingEntity(type, server.world(), new Location(server.world(), 0, 64, 0));
    }

    private LivingEntity killedByPlayer(EntityType type) {
        LivingEntity entity = mob(type);
        entity.setKiller(player);
        return entity;
    }

    private List<ItemStack> die(LivingEntity entity, List<ItemStack> drops) {
        // Listeners add heads to the list passed in, so returning it shows what they added.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(entity, drops));
        return drops;
    }
}
