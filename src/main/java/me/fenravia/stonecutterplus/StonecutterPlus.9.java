package me.fenravia.stonecutterplus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Listener;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private record SuspiciousStewRecipe(Material flower, PotionEffectType effect, int durationTicks) {}

    private void registerSmithingRecipes() {
        if (isVaneAvailable()) {
            if (!existsSmithingRecipe(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, new ItemStack(Material.ELYTRA), Material.NETHERITE_INGOT)) {
                SmithingTransformRecipe vaneReinforcedElytra = new SmithingTransformRecipe(
                        key("vane_reinforced_elytra_compat"),
                        createVaneReinforcedElytra(new ItemStack(Material.ELYTRA)),
                        new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                        new RecipeChoice.MaterialChoice(Material.ELYTRA),
                        new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)
                );
                addRecipe(vaneReinforcedElytra);
            }
            if (!existsSmithingRecipe(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, new ItemStack(Material.SHULKER_BOX), Material.LEATHER_CHESTPLATE)) {
                SmithingTransformRecipe vaneBackpack = new SmithingTransformRecipe(
                        key("vane_backpack_compat"),
                        createVaneBackpack(new ItemStack(Material.SHULKER_BOX)),
                        new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                        new RecipeChoice.MaterialChoice(Tag.SHULKER_BOXES),
                        new RecipeChoice.MaterialChoice(Material.LEATHER_CHESTPLATE)
                );
                addRecipe(vaneBackpack);
            }
            if (Bukkit.getRecipe(NamespacedKey.fromString("vane_trifles:netherite_sickle")) == null) {
                ItemStack diamondSickle = createVaneDiamondSickle(new ItemStack(Material.DIAMOND_HOE));
                SmithingTransformRecipe vaneNetheriteSickle = new SmithingTransformRecipe(
                        key("vane_netherite_sickle_compat"),
                        createVaneNetheriteSickle(diamondSickle),
                        new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                        new RecipeChoice.ExactChoice(diamondSickle),
                        new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)
                );
                addRecipe(vaneNetheriteSickle);
            }
        }

        if (isArmoredElytraFeatureEnabled(getConfig())) {
            SmithingTransformRecipe armoredElytra = new SmithingTransformRecipe(
                    key("armored_elytra"),
                    createArmoredElytra(new ItemStack(Material.ELYTRA)),
                    new RecipeChoice.MaterialChoice(Material.LEATHER_CHESTPLATE),
                    new RecipeChoice.MaterialChoice(Material.ELYTRA),
                    new RecipeChoice.MaterialChoice(Material.NETHER_STAR)
            );
            addRecipe(armoredElytra);
        }

        if (isEnderBackpackFeatureEnabled(getConfig())) {
            SmithingTransformRecipe enderBackpack = new SmithingTransformRecipe(
                    key("ender_backpack"),
                    createEnderBackpack(),
                    new RecipeChoice.MaterialChoice(Material.LEATHER_CHESTPLATE),
                    new RecipeChoice.MaterialChoice(Material.ENDER_CHEST),
                    new RecipeChoice.MaterialChoice(Material.ECHO_SHARD)
            );
            addRecipe(enderBackpack);
        }
    }

    private boolean existsSmithingRecipe(Material template, ItemStack equipmentProbe, Material mineral) {
        ItemStack templateProbe = new ItemStack(template);
        ItemStack mineralProbe = new ItemStack(mineral);
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (recipe instanceof SmithingTransformRecipe) {
                SmithingTransformRecipe smithing = (SmithingTransformRecipe) recipe;
                try {
                    RecipeChoice templateChoice = smithing.getTemplate();
                    RecipeChoice baseChoice = smithing.getBase();
                    RecipeChoice additionChoice = smithing.getAddition();
                    if (templateChoice != null && baseChoice != null && additionChoice != null) {
                        if (templateChoice.test(templateProbe) && baseChoice.test(equipmentProbe) && additionChoice.test(mineralProbe)) {
                            return true;
                        }
                    }
                } catch (Throwable ignored) {
                    // Skip recipes that cannot be inspected.
                }
            }
        }
        return false;
    }

    private void addTwoByTwoCornerRecipe(String keyBase, ItemStack result, char symbol, Material ingredient) {
        addTwoByTwoCornerRecipe(keyBase, result, symbol, new RecipeChoice.MaterialChoice(ingredient));
    }

    private void addTwoByTwoCornerRecipe(String keyBase, ItemStack result, char symbol, RecipeChoice choice) {
        ShapedRecipe right = new ShapedRecipe(key(keyBase + "_right"), result.clone());
        right.shape(" " + symbol, "" + symbol + symbol);
        right.setIngredient(symbol, choice);
        addRecipe(right);
    }

    private void addTwoByTwoStairRecipe(String keyBase, Material input, Material stair) {
        ShapedRecipe recipe = new ShapedRecipe(key(keyBase), new ItemStack(stair));
        recipe.shape("I ", "II");
        recipe.setIngredient('I', input);
        addRecipe(recipe);
    }

    private void registerSuspiciousStewRecipes() {
        for (SuspiciousStewRecipe recipe : suspiciousStewRecipes()) {
            ItemStack stew = new ItemStack(Material.SUSPICIOUS_STEW);
            ItemMeta meta = stew.getItemMeta();
            if (meta instanceof SuspiciousStewMeta) {
                SuspiciousStewMeta suspiciousStewMeta = (SuspiciousStewMeta) meta;
                suspiciousStewMeta.clearCustomEffects();
                suspiciousStewMeta.addCustomEffect(new PotionEffect(recipe.effect(), recipe.durationTicks(), 0), true);
                stew.setItemMeta(suspiciousStewMeta);
            }

            ShapelessRecipe customRecipe = new ShapelessRecipe(
                    key("suspicious_stew_" + recipe.flower().name().toLowerCase(Locale.ROOT)),
                    stew
            );
            customRecipe.addIngredient(Material.MUSHROOM_STEW);
            customRecipe.addIngredient(recipe.flower());
            addRecipe(customRecipe);
        }
    }

    private List<SuspiciousStewRecipe> suspiciousStewRecipes() {
        List<SuspiciousStewRecipe> recipes = new ArrayList<>(List.of(
                new SuspiciousStewRecipe(Material.DANDELION, PotionEffectType.SATURATION, 7),
                new SuspiciousStewRecipe(Material.POPPY, PotionEffectType.NIGHT_VISION, 100),
                new SuspiciousStewRecipe(Material.BLUE_ORCHID, PotionEffectType.SATURATION, 7),
                new SuspiciousStewRecipe(Material.ALLIUM, PotionEffectType.FIRE_RESISTANCE, 80),
                new SuspiciousStewRecipe(Material.AZURE_BLUET, PotionEffectType.BLINDNESS, 160),
                new SuspiciousStewRecipe(Material.RED_TULIP, PotionEffectType.WEAKNESS, 180),
                new SuspiciousStewRecipe(Material.ORANGE_TULIP, PotionEffectType.WEAKNESS, 180),
                new SuspiciousStewRecipe(Material.WHITE_TULIP, PotionEffectType.WEAKNESS, 180),
                new SuspiciousStewRecipe(Material.PINK_TULIP, PotionEffectType.WEAKNESS, 180),
                new SuspiciousStewRecipe(Material.OXEYE_DAISY, PotionEffectType.REGENERATION, 160),
                new SuspiciousStewRecipe(Material.CORNFLOWER, PotionEffectType.JUMP_BOOST, 120),
                new SuspiciousStewRecipe(Material.LILY_OF_THE_VALLEY, PotionEffectType.POISON, 240),
                new SuspiciousStewRecipe(Material.WITHER_ROSE, PotionEffectType.WITHER, 160)
        ));

        addSuspiciousStewRecipe(recipes, "OPEN_EYEBLOSSOM", PotionEffectType.BLINDNESS, 160);
        addSuspiciousStewRecipe(recipes, "CLOSED_EYEBLOSSOM", PotionEffectType.NAUSEA, 140);

        return recipes;
    }

    private void addSuspiciousStewRecipe(List<SuspiciousStewRecipe> recipes, String materialName, PotionEffectType effect, int durationTicks) {
        Material flower = parseMaterial(materialName);
        if (flower != null) {
            recipes.add(new SuspiciousStewRecipe(flower, effect, durationTicks));
        }
    }

    private Material parseMaterial(String name) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private void registerSlabConversions() {
        for (Material slab : Tag.SLABS.getValues()) {
            Material block = blockForSlab(slab);
            if (block == null || !block.isBlock()) {
                continue;
            }

            ShapedRecipe slab2block = new ShapedRecipe(
                    key("slab2block_" + slab.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(block)
            );
            slab2block.shape("S", "S");
            slab2block.setIngredient('S', slab);
            addRecipe(slab2block);

            ShapedRecipe block2slab = new ShapedRecipe(
                    key("block2slab_" + slab.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(slab, 4)
            );
            block2slab.shape("BB");
            block2slab.setIngredient('B', block);
            addRecipe(block2slab);
        }
    }

    private void registerStairConversions() {
        for (Material stair : Material.values()) {
            if (!stair.isBlock() || stair.name().startsWith("LEGACY_") || !stair.name().endsWith("_STAIRS")) {
                continue;
            }

            Material block = blockForStair(stair);
            if (block == null || !block.isBlock()) {
                continue;
            }

            addTwoByTwoStairRecipe(
                    "block2stair_" + stair.name().toLowerCase(Locale.ROOT),
                    block,
                    stair
            );

            ShapelessRecipe stair2block = new ShapelessRecipe(
                    key("stair2block_" + stair.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(block, 3)
            );
            stair2block.addIngredient(stair);
            addRecipe(stair2block);
        }
    }

    private Material blockForSlab(Material slab) {
        switch (slab) {
            case PETRIFIED_OAK_SLAB:
                return null;
            case BAMBOO_SLAB:
                return Material.BAMBOO_PLANKS;
            case SMOOTH_STONE_SLAB:
                return Material.SMOOTH_STONE;
            case STONE_BRICK_SLAB:
                return Material.STONE_BRICKS;
            case MOSSY_STONE_BRICK_SLAB:
                return Material.MOSSY_STONE_BRICKS;
            case DEEPSLATE_BRICK_SLAB:
                return Material.DEEPSLATE_BRICKS;
            case DEEPSLATE_TILE_SLAB:
                return Material.DEEPSLATE_TILES;
            case BRICK_SLAB:
                return Material.BRICKS;
            case MUD_BRICK_SLAB:
                return Material.MUD_BRICKS;
            case CUT_SANDSTONE_SLAB:
                return Material.CUT_SANDSTONE;
            case CUT_RED_SANDSTONE_SLAB:
                return Material.CUT_RED_SANDSTONE;
            case PRISMARINE_BRICK_SLAB:
                return Material.PRISMARINE_BRICKS;
            case NETHER_BRICK_SLAB:
                return Material.NETHER_BRICKS;
            case RED_NETHER_BRICK_SLAB:
                return Material.RED_NETHER_BRICKS;
            case POLISHED_BLACKSTONE_BRICK_SLAB:
                return Material.POLISHED_BLACKSTONE_BRICKS;
            case END_STONE_BRICK_SLAB:
                return Material.END_STONE_BRICKS;
            case PURPUR_SLAB:
                return Material.PURPUR_BLOCK;
            case QUARTZ_SLAB:
                return Material.QUARTZ_BLOCK;
            default:
                break;
        }

        if (slab.name().equals("TUFF_BRICK_SLAB")) {
            return tryMat("TUFF_BRICKS");
        }

        // Derive the block from the slab name, falling back to planks for wooden slabs.
        String blockName = slab.name().replace("_SLAB", "");
        Material block = Material.getMaterial(blockName);
        if (block == null) {
            block = Material.getMaterial(blockName + "_PLANKS");
        }
        return block;
    }

    private Material blockForStair(Material stair) {
        switch (stair) {
            case BAMBOO_STAIRS:
                return Material.BAMBOO_PLANKS;
            case STONE_BRICK_STAIRS:
                return Material.STONE_BRICKS;
            case MOSSY_STONE_BRICK_STAIRS:
                return Material.MOSSY_STONE_BRICKS;
            case DEEPSLATE_BRICK_STAIRS:
                return Material.DEEPSLATE_BRICKS;
            case DEEPSLATE_TILE_STAIRS:
                return Material.DEEPSLATE_TILES;
            case BRICK_STAIRS:
                return Material.BRICKS;
            case MUD_BRICK_STAIRS:
                return Material.MUD_BRICKS;
            case NETHER_BRICK_STAIRS:
                return Material.NETHER_BRICKS;
            case RED_NETHER_BRICK_STAIRS:
                return Material.RED_NETHER_BRICKS;
            case END_STONE_BRICK_STAIRS:
                return Material.END_STONE_BRICKS;
            case POLISHED_BLACKSTONE_BRICK_STAIRS:
                return Material.POLISHED_BLACKSTONE_BRICKS;
            case PRISMARINE_BRICK_STAIRS:
                return Material.PRISMARINE_BRICKS;
            case QUARTZ_STAIRS:
                return Material.QUARTZ_BLOCK;
            case PURPUR_STAIRS:
                return Material.PURPUR_BLOCK;
            default:
                break;
        }

        if (stair.name().equals("TUFF_BRICK_STAIRS")) {
            return tryMat("TUFF_BRICKS");
        }
        if (stair.name().equals("RESIN_BRICK_STAIRS")) {
            return tryMat("RESIN_BRICKS");
        }

        // Derive the block from the stair name, falling back to planks for wooden stairs.
        String blockName = stair.name().replace("_STAIRS", "");
        Material block = Material.getMaterial(blockName);
        if (block == null) {
            block = Material.getMaterial(blockName + "_PLANKS");
        }
        return block;
    }

    private void registerCoralConversions() {
        List<Material> corals = Arrays.asList(
                Material.TUBE_CORAL,
                Material.BRAIN_CORAL,
                Material.BUBBLE_CORAL,
                Material.FIRE_CORAL,
                Material.HORN_CORAL
        );
        List<Material> coralBlocks = Arrays.asList(
                Material.TUBE_CORAL_BLOCK,
                Material.BRAIN_CORAL_BLOCK,
                Material.BUBBLE_CORAL_BLOCK,
                Material.FIRE_CORAL_BLOCK,
                Material.HORN_CORAL_BLOCK
        );

        for (int i = 0; i < corals.size(); i++) {
            Material coral = corals.get(i);
            Material block = coralBlocks.get(i);

            ShapelessRecipe coral2block = new ShapelessRecipe(
                    key("coral2block_" + coral.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(block)
            );
            coral2block.addIngredient(4, coral);
            addRecipe(coral2block);

            ShapelessRecipe block2coral = new ShapelessRecipe(
                    key("block2coral_" + coral.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(coral, 4)
            );
            block2coral.addIngredient(block);
            addRecipe(block2coral);
        }

        List<Material> deadCorals = Arrays.asList(
                Material.DEAD_TUBE_CORAL,
                Material.DEAD_BRAIN_CORAL,
                Material.DEAD_BUBBLE_CORAL,
                Material.DEAD_FIRE_CORAL,
                Material.DEAD_HORN_CORAL
        );
        List<Material> deadCoralBlocks = Arrays.asList(
                Material.DEAD_TUBE_CORAL_BLOCK,
                Material.DEAD_BRAIN_CORAL_BLOCK,
                Material.DEAD_BUBBLE_CORAL_BLOCK,
                Material.DEAD_FIRE_CORAL_BLOCK,
                Material.DEAD_HORN_CORAL_BLOCK
        );

        for (int i = 0; i < deadCorals.size(); i++) {
            Material coral = deadCorals.get(i);
            Material block = deadCoralBlocks.get(i);

            ShapelessRecipe coral2block = new ShapelessRecipe(
                    key("dead_coral2block_" + coral.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(block)
            );
            coral2block.addIngredient(4, coral);
            addRecipe(coral2block);

            ShapelessRecipe block2coral = new ShapelessRecipe(
                    key("dead_block2coral_" + coral.name().toLowerCase(Locale.ROOT)),
                    new ItemStack(coral, 4)
            );
            block2coral.addIngredient(block);
            addRecipe(block2coral);
        }
    }

    private void registerFurnaceRecipes() {
        ConfigurationSection cfg = getConfig().getConfigurationSection("furnace");
        if (cfg == null) {
            return;
        }

        if (cfg.getBoolean("raw_ore_blocks", true)) {
            addFurnaceRecipe(Material.RAW_IRON_BLOCK, Material.IRON_BLOCK, 1.0f, 900);
            addBlastingRecipe(Material.RAW_IRON_BLOCK, Material.IRON_BLOCK, 1.0f, 450);
            addFurnaceRecipe(Material.RAW_GOLD_BLOCK, Material.GOLD_BLOCK, 1.0f, 900);
            addBlastingRecipe(Material.RAW_GOLD_BLOCK, Material.GOLD_BLOCK, 1.0f, 450);
            addFurnaceRecipe(Material.RAW_COPPER_BLOCK, Material.COPPER_BLOCK, 1.0f, 900);
            addBlastingRecipe(Material.RAW_COPPER_BLOCK, Material.COPPER_BLOCK, 1.0f, 450);
        }

        if (cfg.getBoolean("rotten_flesh_to_leather", true)) {
            addFurnaceRecipe(Material.ROTTEN_FLESH, Material.LEATHER, 0.2f, 200);
            addSmokingRecipe(Material.ROTTEN_FLESH, Material.LEATHER, 0.2f, 100);
        }

        if (cfg.getBoolean("crying_obsidian_to_obsidian", true)) {
            addFurnaceRecipe(Material.CRYING_OBSIDIAN, Material.OBSIDIAN, 0.1f, 400);
        }

        if (Boolean.TRUE.equals(cfgBool(getConfig(), "furnace.powder_to_glass", true, "furnace.concrete_to_glass"))) {
            for (Material powder : getConcretePowders()) {
                Material glass = getGlassSmeltFromPowder(powder);
                if (glass != null) {
                    addFurnaceRecipe(powder, glass, 0.2f, 200);
                }
            }
        }

        if (Boolean.TRUE.equals(cfgBool(getConfig(), "furnace.powder_to_concrete", true, "furnace.concrete_to_concrete"))) {
            for (Material powder : getConcretePowders()) {
                Material concrete = getConcreteFromPowder(powder);
                if (concrete != null) {
                    addFurnaceRecipe(powder, concrete, 0.2f, 200);
                }
            }
        }
    }

    private void addFurnaceRecipe(Material input, Material output, float exp, int time) {
        NamespacedKey key = key("furnace_" + input.name().toLowerCase(Locale.ROOT) + "_to_" + output.name().toLowerCase(Locale.ROOT));
        FurnaceRecipe recipe = new FurnaceRecipe(key, new ItemStack(output), input, exp, time);
        addRecipe(recipe);
    }

    private void addBlastingRecipe(Material input, Material output, float exp, int time) {
        NamespacedKey key = key("blast_" + input.name().toLowerCase(Locale.ROOT) + "_to_" + output.name().toLowerCase(Locale.ROOT));
        BlastingRecipe recipe = new BlastingRecipe(key, new ItemStack(output), input, exp, time);
        addRecipe(recipe);
    }

    private void addSmokingRecipe(Material input, Material output, float exp, int time) {
        NamespacedKey key = key("smoke_" + input.name().toLowerCase(Locale.ROOT) + "_to_" + output.name().toLowerCase(Locale.ROOT));
        SmokingRecipe recipe = new SmokingRecipe(key, new ItemStack(output), input, exp, time);
        addRecipe(recipe);
    }

    private List<Material> getConcretePowders() {
        return Arrays.asList(
                Material.WHITE_CONCRETE_POWDER,
                Material.ORANGE_CONCRETE_POWDER,
                Material.MAGENTA_CONCRETE_POWDER,
                Material.LIGHT_BLUE_CONCRETE_POWDER,
                Material.YELLOW_CONCRETE_POWDER,
                Material.LIME_CONCRETE_POWDER,
                Material.PINK_CONCRETE_POWDER,
                Material.GRAY_CONCRETE_POWDER,
                Material.LIGHT_GRAY_CONCRETE_POWDER,
                Material.CYAN_CONCRETE_POWDER,
                Material.PURPLE_CONCRETE_POWDER,
                Material.BLUE_CONCRETE_POWDER,
                Material.BROWN_CONCRETE_POWDER,
                Material.GREEN_CONCRETE_POWDER,
                Material.RED_CONCRETE_POWDER,
                Material.BLACK_CONCRETE_POWDER
        );
    }
}
