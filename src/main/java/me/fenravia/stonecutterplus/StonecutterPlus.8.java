package me.fenravia.stonecutterplus;

import java.util.Arrays;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private boolean debug;

    private void registerLogLikeOutputs(WoodSet ws, Material input, int planksOutAmount, boolean isLog, boolean isWood,
                                       int planksToSlabs, int planksToStairs, int planksToFences, int planksToGates,
                                       int planksToDoors, int planksToTrapdoors, int planksToButtons, int planksToPlates,
                                       int planksToSigns, int planksToHangingSigns, int planksToBoats) {
        String prefix = ws.key + "_" + input.name().toLowerCase(Locale.ROOT);
        int pAmt = Math.max(1, planksOutAmount);
        addNormal(input, ws.planks, pAmt, prefix + "_to_planks");

        if (isLog && ws.strippedLog != null) addNormal(input, ws.strippedLog, 1, prefix + "_to_stripped_log");
        if ((isLog || isWood) && ws.strippedWood != null) addNormal(input, ws.strippedWood, 1, prefix + "_to_stripped_wood");

        // Output amounts scale with the number of planks one input yields
        if (ws.slab != null)      addNormal(input, ws.slab, Math.max(1, planksToSlabs * pAmt), prefix + "_to_slab");
        if (ws.stairs != null)    addNormal(input, ws.stairs, Math.max(1, planksToStairs * pAmt), prefix + "_to_stairs");
        if (ws.fence != null)     addNormal(input, ws.fence, Math.max(1, planksToFences * pAmt), prefix + "_to_fence");
        if (ws.gate != null)      addNormal(input, ws.gate, Math.max(1, planksToGates * pAmt), prefix + "_to_gate");
        if (ws.button != null)      addNormal(input, ws.button, Math.max(1, planksToButtons * pAmt), prefix + "_to_button");
        if (ws.pressurePlate != null) addNormal(input, ws.pressurePlate, Math.max(1, planksToPlates * pAmt), prefix + "_to_plate");
        if (ws.door != null)      addNormal(input, ws.door, Math.max(1, planksToDoors * pAmt), prefix + "_to_door");
        if (ws.trapdoor != null)  addNormal(input, ws.trapdoor, Math.max(1, planksToTrapdoors * pAmt), prefix + "_to_trapdoor");
        if (ws.sign != null && planksToSigns > 0) addNormal(input, ws.sign, Math.max(1, planksToSigns * pAmt), prefix + "_to_sign");
        if (ws.hangingSign != null) addNormal(input, ws.hangingSign, Math.max(1, planksToHangingSigns * pAmt), prefix + "_to_hanging_sign");
        if (ws.boat != null)      addNormal(input, ws.boat, Math.max(1, planksToBoats * pAmt), prefix + "_to_boat");
    }

    private void registerStoneFamily() {
        addNormal(Material.STONE, Material.STONE_SLAB, 2, "stone_to_slab");
        addNormal(Material.STONE, Material.STONE_STAIRS, 1, "stone_to_stairs");
        addNormal(Material.STONE, Material.STONE_BRICKS, 1, "stone_to_stone_bricks");
        addNormal(Material.SMOOTH_STONE, Material.SMOOTH_STONE_SLAB, 2, "smooth_stone_to_slab");
        addNormal(Material.COBBLESTONE, Material.COBBLESTONE_SLAB, 2, "cobble_to_slab");
        addNormal(Material.COBBLESTONE, Material.COBBLESTONE_STAIRS, 1, "cobble_to_stairs");
        addNormal(Material.COBBLESTONE, Material.COBBLESTONE_WALL, 1, "cobble_to_wall");
        addNormal(Material.STONE_BRICKS, Material.STONE_BRICK_SLAB, 2, "stone_bricks_to_slab");
        addNormal(Material.STONE_BRICKS, Material.STONE_BRICK_STAIRS, 1, "stone_bricks_to_stairs");
        addNormal(Material.STONE_BRICKS, Material.STONE_BRICK_WALL, 1, "stone_bricks_to_wall");
        addNormal(Material.STONE_BRICKS, Material.CHISELED_STONE_BRICKS, 1, "stone_bricks_to_chiseled");
        addNormal(Material.MOSSY_STONE_BRICKS, Material.MOSSY_STONE_BRICK_SLAB, 2, "mossy_stone_bricks_to_slab");
        addNormal(Material.MOSSY_STONE_BRICKS, Material.MOSSY_STONE_BRICK_STAIRS, 1, "mossy_stone_bricks_to_stairs");
        addNormal(Material.MOSSY_STONE_BRICKS, Material.MOSSY_STONE_BRICK_WALL, 1, "mossy_stone_bricks_to_wall");
        addNormal(Material.ANDESITE, Material.ANDESITE_SLAB, 2, "andesite_to_slab");
        addNormal(Material.ANDESITE, Material.ANDESITE_STAIRS, 1, "andesite_to_stairs");
        addNormal(Material.ANDESITE, Material.ANDESITE_WALL, 1, "andesite_to_wall");
        addNormal(Material.ANDESITE, Material.POLISHED_ANDESITE, 1, "andesite_to_polished");
        addNormal(Material.POLISHED_ANDESITE, Material.POLISHED_ANDESITE_SLAB, 2, "pol_andesite_to_slab");
        addNormal(Material.POLISHED_ANDESITE, Material.POLISHED_ANDESITE_STAIRS, 1, "pol_andesite_to_stairs");
        addNormal(Material.DIORITE, Material.DIORITE_SLAB, 2, "diorite_to_slab");
        addNormal(Material.DIORITE, Material.DIORITE_STAIRS, 1, "diorite_to_stairs");
        addNormal(Material.DIORITE, Material.DIORITE_WALL, 1, "diorite_to_wall");
        addNormal(Material.DIORITE, Material.POLISHED_DIORITE, 1, "diorite_to_polished");
        addNormal(Material.POLISHED_DIORITE, Material.POLISHED_DIORITE_SLAB, 2, "pol_diorite_to_slab");
        addNormal(Material.POLISHED_DIORITE, Material.POLISHED_DIORITE_STAIRS, 1, "pol_diorite_to_stairs");
        addNormal(Material.GRANITE, Material.GRANITE_SLAB, 2, "granite_to_slab");
        addNormal(Material.GRANITE, Material.GRANITE_STAIRS, 1, "granite_to_stairs");
        addNormal(Material.GRANITE, Material.GRANITE_WALL, 1, "granite_to_wall");
        addNormal(Material.GRANITE, Material.POLISHED_GRANITE, 1, "granite_to_polished");
        addNormal(Material.POLISHED_GRANITE, Material.POLISHED_GRANITE_SLAB, 2, "pol_granite_to_slab");
        addNormal(Material.POLISHED_GRANITE, Material.POLISHED_GRANITE_STAIRS, 1, "pol_granite_to_stairs");
        addNormal(Material.DEEPSLATE, Material.COBBLED_DEEPSLATE, 1, "deepslate_to_cobbled");
        addNormal(Material.COBBLED_DEEPSLATE, Material.COBBLED_DEEPSLATE_SLAB, 2, "cobbled_deepslate_to_slab");
        addNormal(Material.COBBLED_DEEPSLATE, Material.COBBLED_DEEPSLATE_STAIRS, 1, "cobbled_deepslate_to_stairs");
        addNormal(Material.COBBLED_DEEPSLATE, Material.COBBLED_DEEPSLATE_WALL, 1, "cobbled_deepslate_to_wall");
        addNormal(Material.COBBLED_DEEPSLATE, Material.POLISHED_DEEPSLATE, 1, "cobbled_deepslate_to_polished");
        addNormal(Material.POLISHED_DEEPSLATE, Material.POLISHED_DEEPSLATE_SLAB, 2, "pol_deepslate_to_slab");
        addNormal(Material.POLISHED_DEEPSLATE, Material.POLISHED_DEEPSLATE_STAIRS, 1, "pol_deepslate_to_stairs");
        addNormal(Material.POLISHED_DEEPSLATE, Material.POLISHED_DEEPSLATE_WALL, 1, "pol_deepslate_to_wall");
        addNormal(Material.POLISHED_DEEPSLATE, Material.DEEPSLATE_BRICKS, 1, "pol_deepslate_to_bricks");
        addNormal(Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_BRICK_SLAB, 2, "deepslate_bricks_to_slab");
        addNormal(Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_BRICK_STAIRS, 1, "deepslate_bricks_to_stairs");
        addNormal(Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_BRICK_WALL, 1, "deepslate_bricks_to_wall");
        addNormal(Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_TILES, 1, "deepslate_bricks_to_tiles");
        addNormal(Material.DEEPSLATE_TILES, Material.DEEPSLATE_TILE_SLAB, 2, "deepslate_tiles_to_slab");
        addNormal(Material.DEEPSLATE_TILES, Material.DEEPSLATE_TILE_STAIRS, 1, "deepslate_tiles_to_stairs");
        addNormal(Material.DEEPSLATE_TILES, Material.DEEPSLATE_TILE_WALL, 1, "deepslate_tiles_to_wall");
        addIfExists("TUFF", "TUFF_SLAB", 2);
        addIfExists("TUFF", "TUFF_STAIRS", 1);
        addIfExists("TUFF", "TUFF_WALL", 1);
        addIfExists("TUFF", "POLISHED_TUFF", 1);
        addIfExists("TUFF", "CHISELED_TUFF", 1);
        addIfExists("POLISHED_TUFF", "POLISHED_TUFF_SLAB", 2);
        addIfExists("POLISHED_TUFF", "POLISHED_TUFF_STAIRS", 1);
        addIfExists("POLISHED_TUFF", "POLISHED_TUFF_WALL", 1);
        addIfExists("TUFF", "TUFF_BRICKS", 1);
        addIfExists("TUFF_BRICKS", "CHISELED_TUFF_BRICKS", 1);
        addIfExists("TUFF_BRICKS", "TUFF_BRICK_SLAB", 2);
        addIfExists("TUFF_BRICKS", "TUFF_BRICK_STAIRS", 1);
        addIfExists("TUFF_BRICKS", "TUFF_BRICK_WALL", 1);
    }

    private void addIfExists(String inName, String outName, int outAmount) {
        Material in = tryMat(inName); Material out = tryMat(outName);
        if (in != null && out != null) addNormal(in, out, outAmount, inName.toLowerCase(Locale.ROOT) + "_to_" + outName.toLowerCase(Locale.ROOT));
    }

    private void log(String s){ getLogger().info(s); }
    private void debug(String s){ if(debug) getLogger().info("[DEBUG] "+s); }
    private String niceName(Material m){ return m.name().toLowerCase(Locale.ROOT).replace('_',' '); }
    private Material tryMat(String name){ try { return Material.valueOf(name.toUpperCase(Locale.ROOT)); } catch (Throwable t){ return null; } }
    private boolean hasMaterial(String name){ return tryMat(name)!=null; }

    private void applyBlackstoneTag() {

        if (!isStonecutterFeatureEnabled(getConfig())) return;
        if (stonecutterBool(getConfig(), "modules.blackstone_as_stone", false)) {
            debug("Blackstone as stone feature is enabled, but not fully implemented.");
        }
    }

    private RecipeChoice.MaterialChoice allPlanksChoice(){
        return new RecipeChoice.MaterialChoice(Arrays.asList(
                Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS,
                Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS,
                Material.MANGROVE_PLANKS, Material.CHERRY_PLANKS, Material.BAMBOO_PLANKS,
                Material.CRIMSON_PLANKS, Material.WARPED_PLANKS));
    }

    private void registerCraftingRecipes(){
        ConfigurationSection cfg = getConfig().getConfigurationSection("crafting");
        if (cfg == null) return;

        // Core items
        if (cfg.getBoolean("cobweb", true)) {
            ShapedRecipe r = new ShapedRecipe(key("cobweb"), new ItemStack(Material.COBWEB)); r.shape(" S ", "S S", " S "); r.setIngredient('S', Material.STRING); addRecipe(r);
        }
        if (cfg.getBoolean("chainmail", true)) {
            ShapedRecipe helmet = new ShapedRecipe(key("chainmail_helmet"), new ItemStack(Material.CHAINMAIL_HELMET)); helmet.shape("CCC","C C"); helmet.setIngredient('C', Material.CHAIN); addRecipe(helmet);
            ShapedRecipe chestplate = new ShapedRecipe(key("chainmail_chestplate"), new ItemStack(Material.CHAINMAIL_CHESTPLATE)); chestplate.shape("C C","CCC","CCC"); chestplate.setIngredient('C', Material.CHAIN); addRecipe(chestplate);
            ShapedRecipe leggings = new ShapedRecipe(key("chainmail_leggings"), new ItemStack(Material.CHAINMAIL_LEGGINGS)); leggings.shape("CCC","C C","C C"); leggings.setIngredient('C', Material.CHAIN); addRecipe(leggings);
            ShapedRecipe boots = new ShapedRecipe(key("chainmail_boots"), new ItemStack(Material.CHAINMAIL_BOOTS)); boots.shape("C C","C C"); boots.setIngredient('C', Material.CHAIN); addRecipe(boots);
        }
        if (cfg.getBoolean("horse_armor", true)) {
            ShapedRecipe iron = new ShapedRecipe(key("iron_horse_armor"), new ItemStack(Material.IRON_HORSE_ARMOR));
            iron.shape("  I","ILI","ISI"); iron.setIngredient('I', Material.IRON_INGOT); iron.setIngredient('L', Material.LEATHER); iron.setIngredient('S', Material.STRING); addRecipe(iron);
            ShapedRecipe gold = new ShapedRecipe(key("gold_horse_armor"), new ItemStack(Material.GOLDEN_HORSE_ARMOR));
            gold.shape("  G","GLG","GSG"); gold.setIngredient('G', Material.GOLD_INGOT); gold.setIngredient('L', Material.LEATHER); gold.setIngredient('S', Material.STRING); addRecipe(gold);
            ShapedRecipe diamond = new ShapedRecipe(key("diamond_horse_armor"), new ItemStack(Material.DIAMOND_HORSE_ARMOR));
            diamond.shape("  D","DLD","DSD"); diamond.setIngredient('D', Material.DIAMOND); diamond.setIngredient('L', Material.LEATHER); diamond.setIngredient('S', Material.STRING); addRecipe(diamond);
        }
        if (cfg.getBoolean("saddle", true)) {
            ShapedRecipe r = new ShapedRecipe(key("saddle"), new ItemStack(Material.SADDLE)); r.shape("LLL","LSL"," I "); r.setIngredient('L', Material.LEATHER); r.setIngredient('S', Material.STRING); r.setIngredient('I', Material.IRON_INGOT); addRecipe(r);
        }
        if (cfg.getBoolean("leather_from_rotten_flesh", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("leather_from_rotten_flesh"), new ItemStack(Material.LEATHER));
            for (int i = 0; i < 9; i++) r.addIngredient(Material.ROTTEN_FLESH);
            addRecipe(r);
        }
        if (cfg.getBoolean("name_tag", true)) {
            ShapedRecipe r = new ShapedRecipe(key("name_tag"), new ItemStack(Material.NAME_TAG)); r.shape("  I"," PI","P  "); r.setIngredient('I', Material.IRON_INGOT); r.setIngredient('P', Material.PAPER); addRecipe(r);
        }
        if (cfg.getBoolean("amethyst_block_to_shards", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("amethyst_block_to_shards"), new ItemStack(Material.AMETHYST_SHARD, 4)); r.addIngredient(Material.AMETHYST_BLOCK); addRecipe(r);
        }

        // Misc conversions
        if (cfg.getBoolean("wool_to_string", true)) { ShapelessRecipe r = new ShapelessRecipe(key("wool_to_string"), new ItemStack(Material.STRING, 4)); r.addIngredient(Material.WHITE_WOOL); addRecipe(r);}
        if (cfg.getBoolean("string_to_wool", true)) { ShapelessRecipe r = new ShapelessRecipe(key("string_to_wool"), new ItemStack(Material.WHITE_WOOL)); r.addIngredient(4, Material.STRING); addRecipe(r);}
        if (cfg.getBoolean("ice", true)) {
            ShapedRecipe ipacked = new ShapedRecipe(key("ice_to_packed"), new ItemStack(Material.PACKED_ICE)); ipacked.shape("III","III","III"); ipacked.setIngredient('I', Material.ICE); addRecipe(ipacked);
            ShapedRecipe pblue = new ShapedRecipe(key("packed_to_blue"), new ItemStack(Material.BLUE_ICE)); pblue.shape("PPP","PPP","PPP"); pblue.setIngredient('P', Material.PACKED_ICE); addRecipe(pblue);
            ShapelessRecipe brev = new ShapelessRecipe(key("blue_to_packed"), new ItemStack(Material.PACKED_ICE, 9)); brev.addIngredient(Material.BLUE_ICE); addRecipe(brev);
            ShapelessRecipe prev = new ShapelessRecipe(key("packed_to_ice"), new ItemStack(Material.ICE, 9)); prev.addIngredient(Material.PACKED_ICE); addRecipe(prev);
        }
        if (cfg.getBoolean("quartz_block_to_quartz", true)) { ShapelessRecipe r = new ShapelessRecipe(key("quartz_block_to_quartz"), new ItemStack(Material.QUARTZ, 4)); r.addIngredient(Material.QUARTZ_BLOCK); addRecipe(r);}
        if (cfg.getBoolean("powered_rail_copper", true)) {
            ShapedRecipe r = new ShapedRecipe(key("powered_rail_copper"), new ItemStack(Material.POWERED_RAIL, 6));
            r.shape("C C","CSC","CRC"); r.setIngredient('C', Material.COPPER_INGOT); r.setIngredient('S', Material.STICK); r.setIngredient('R', Material.REDSTONE); addRecipe(r);
        }
        if (cfg.getBoolean("dropper_bow_to_dispenser", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("dropper_bow_to_dispenser"), new ItemStack(Material.DISPENSER));
            r.addIngredient(Material.DROPPER); r.addIngredient(Material.BOW); addRecipe(r);
        }

        // Slabs based on 'slab_conversions'
        if (cfg.getBoolean("slab_conversions", true)) registerSlabConversions();

        // Stairs based on 'stair_conversions'
        if (cfg.getBoolean("stair_conversions", true)) registerStairConversions();

        // ------------------------------------------------------------
        // Flint <-> Gravel
        // ------------------------------------------------------------
        if (cfg.getBoolean("flint_gravel", true)) {
            ShapelessRecipe f2g = new ShapelessRecipe(key("flint_to_gravel"), new ItemStack(Material.GRAVEL));
            f2g.addIngredient(4, Material.FLINT);
            addRecipe(f2g);

            ShapelessRecipe g2f = new ShapelessRecipe(key("gravel_to_flint"), new ItemStack(Material.FLINT, 4));
            g2f.addIngredient(Material.GRAVEL);
            addRecipe(g2f);
        }

        // ------------------------------------------------------------
        // Coral conversions
        // ------------------------------------------------------------
        if (cfg.getBoolean("coral_conversions", true)) {
            registerCoralConversions();
        }

        // ------------------------------------------------------------
        // Coal / Charcoal -> Black Dye
        // ------------------------------------------------------------
        if (cfg.getBoolean("coal_to_dye", true)) {
            ShapelessRecipe coalToDye = new ShapelessRecipe(key("coal_to_dye"), new ItemStack(Material.BLACK_DYE));
            coalToDye.addIngredient(Material.COAL);
            addRecipe(coalToDye);

            ShapelessRecipe charcoalToDye = new ShapelessRecipe(key("charcoal_to_dye"), new ItemStack(Material.BLACK_DYE));
            charcoalToDye.addIngredient(Material.CHARCOAL);
            addRecipe(charcoalToDye);
        }
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bread", true)) addTwoByTwoCornerRecipe("bread_2x2", new ItemStack(Material.BREAD), 'W', Material.WHEAT);
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("paper", true)) addTwoByTwoCornerRecipe("paper_2x2", new ItemStack(Material.PAPER, 3), 'S', Material.SUGAR_CANE);
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bucket", true)) addTwoByTwoCornerRecipe("bucket_2x2", new ItemStack(Material.BUCKET), 'I', Material.IRON_INGOT);
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bowl", true)) addTwoByTwoCornerRecipe("bowl_2x2", new ItemStack(Material.BOWL), 'P', new RecipeChoice.MaterialChoice(Tag.PLANKS));

        if (cfg.getBoolean("suspicious_stew", true)) registerSuspiciousStewRecipes();

        debug("Crafting recipes registered.");
    }

}
