package me.fenravia.stonecutterplus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {
    private boolean debug;
    private final List<NamespacedKey> registeredKeys = new ArrayList<>();

    private Material getGlassSmeltFromPowder(Material powder) {
        switch (powder) {
            case WHITE_CONCRETE_POWDER: return Material.GLASS;
            case ORANGE_CONCRETE_POWDER: return Material.ORANGE_STAINED_GLASS;
            case MAGENTA_CONCRETE_POWDER: return Material.MAGENTA_STAINED_GLASS;
            case LIGHT_BLUE_CONCRETE_POWDER: return Material.LIGHT_BLUE_STAINED_GLASS;
            case YELLOW_CONCRETE_POWDER: return Material.YELLOW_STAINED_GLASS;
            case LIME_CONCRETE_POWDER: return Material.LIME_STAINED_GLASS;
            case PINK_CONCRETE_POWDER: return Material.PINK_STAINED_GLASS;
            case GRAY_CONCRETE_POWDER: return Material.GRAY_STAINED_GLASS;
            case LIGHT_GRAY_CONCRETE_POWDER: return Material.LIGHT_GRAY_STAINED_GLASS;
            case CYAN_CONCRETE_POWDER: return Material.CYAN_STAINED_GLASS;
            case PURPLE_CONCRETE_POWDER: return Material.PURPLE_STAINED_GLASS;
            case BLUE_CONCRETE_POWDER: return Material.BLUE_STAINED_GLASS;
            case BROWN_CONCRETE_POWDER: return Material.BROWN_STAINED_GLASS;
            case GREEN_CONCRETE_POWDER: return Material.GREEN_STAINED_GLASS;
            case RED_CONCRETE_POWDER: return Material.RED_STAINED_GLASS;
            case BLACK_CONCRETE_POWDER: return Material.BLACK_STAINED_GLASS;
            default: return null;
        }
    }

    private Material getConcreteFromPowder(Material powder) {
        switch (powder) {
            case WHITE_CONCRETE_POWDER: return Material.WHITE_CONCRETE;
            case ORANGE_CONCRETE_POWDER: return Material.ORANGE_CONCRETE;
            case MAGENTA_CONCRETE_POWDER: return Material.MAGENTA_CONCRETE;
            case LIGHT_BLUE_CONCRETE_POWDER: return Material.LIGHT_BLUE_CONCRETE;
            case YELLOW_CONCRETE_POWDER: return Material.YELLOW_CONCRETE;
            case LIME_CONCRETE_POWDER: return Material.LIME_CONCRETE;
            case PINK_CONCRETE_POWDER: return Material.PINK_CONCRETE;
            case GRAY_CONCRETE_POWDER: return Material.GRAY_CONCRETE;
            case LIGHT_GRAY_CONCRETE_POWDER: return Material.LIGHT_GRAY_CONCRETE;
            case CYAN_CONCRETE_POWDER: return Material.CYAN_CONCRETE;
            case PURPLE_CONCRETE_POWDER: return Material.PURPLE_CONCRETE;
            case BLUE_CONCRETE_POWDER: return Material.BLUE_CONCRETE;
            case BROWN_CONCRETE_POWDER: return Material.BROWN_CONCRETE;
            case GREEN_CONCRETE_POWDER: return Material.GREEN_CONCRETE;
            case RED_CONCRETE_POWDER: return Material.RED_CONCRETE;
            case BLACK_CONCRETE_POWDER: return Material.BLACK_CONCRETE;
            default: return null;
        }
    }

    private void addRecipe(org.bukkit.inventory.Recipe recipe) {
        if (recipe instanceof org.bukkit.Keyed) {
            NamespacedKey key = ((org.bukkit.Keyed) recipe).getKey();
            Bukkit.removeRecipe(key);
        }
        Bukkit.addRecipe(recipe);
        if (recipe instanceof org.bukkit.Keyed) registeredKeys.add(((org.bukkit.Keyed) recipe).getKey());
    }

    private void trySetMaximumRepairCost(Object meta, int value) {
        if (meta == null) return;
        try {
            Method m = meta.getClass().getMethod("setMaximumRepairCost", int.class);
            m.invoke(meta, value);
        } catch (Throwable ignored) {}
    }

    private <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return fallback; }
    }

    private Particle parseParticle(String value, String... aliases) {
        List<String> names = new ArrayList<>();
        if (value != null && !value.isBlank()) names.add(value);
        names.addAll(Arrays.asList(aliases));
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            try {
                return Enum.valueOf(Particle.class, name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    private int countMaterialInMatrix(ItemStack[] matrix, Material type) {
        int count = 0;
        if (matrix == null) return 0;
        for (ItemStack it : matrix) {
            if (it == null) continue;
            if (it.getType() == type) count += it.getAmount();
        }
        return count;
    }

    @EventHandler
    public void onPistonInteract(PlayerInteractEvent e) {
        if (!cfgBool(getConfig(), "mechanics.piston.enabled", true, "mechanics.piston")) return;
        if (!e.getAction().name().contains("RIGHT_CLICK_BLOCK")) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        Block b = e.getClickedBlock(); if (b == null) return;
        ItemStack it = e.getItem(); if (it == null) return;

        // Mossy cobblestone <-> cobblestone using shears/vine
        if (cfgBool(getConfig(), "mechanics.mossy_cobblestone_shears.enabled", true, "mechanics.mossy_cobblestone_shears") && b.getType() == Material.MOSSY_COBBLESTONE && it.getType() == Material.SHEARS) {
            b.setType(Material.COBBLESTONE, false);
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 1.0, 0.5), new ItemStack(Material.VINE));
            e.setCancelled(true);
            return;
        }
        if (cfgBool(getConfig(), "mechanics.mossy_cobblestone_shears.enabled", true, "mechanics.mossy_cobblestone_shears") && b.getType() == Material.COBBLESTONE && it.getType() == Material.VINE && p.isSneaking()) {
            b.setType(Material.MOSSY_COBBLESTONE, false);
            if (p.getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
            e.setCancelled(true);
            return;
        }

        // Remove slime from sticky piston
        if (b.getType() == Material.STICKY_PISTON && it.getType().name().contains("AXE")) {
            preservePistonFacing(b, Material.PISTON);
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 1.0, 0.5), new ItemStack(Material.SLIME_BALL));
            if (debug) p.sendMessage("§aСлизь снята с поршня.");
            e.setCancelled(true);
            return;
        }

        // Apply slime ball to normal piston (even when not crouched)
        if (b.getType() == Material.PISTON && it.getType() == Material.SLIME_BALL) {
            preservePistonFacing(b, Material.STICKY_PISTON);
            if (p.getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
            if (debug) p.sendMessage("§aСлизь установлена на поршень.");
            e.setCancelled(true);
        }
    }

    private void preservePistonFacing(Block block, Material newType) {
        org.bukkit.block.data.BlockData oldData = block.getBlockData();
        block.setType(newType, false);
        org.bukkit.block.data.BlockData newData = block.getBlockData();
        if (oldData instanceof org.bukkit.block.data.type.Piston oldPiston && newData instanceof org.bukkit.block.data.type.Piston newPiston) {
            newPiston.setFacing(oldPiston.getFacing());
            newPiston.setExtended(false);
            block.setBlockData(newPiston, false);
        }
    }

    // ---------- Crafting Restrictions: stairs conversions and powered rail ----------
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareRestrictedCrafts(PrepareItemCraftEvent e) {
        if (!isCraftingTableFeatureEnabled(getConfig())) return;
        CraftingInventory inv = e.getInventory();
        ItemStack[] matrix = inv.getMatrix();
        ConfigurationSection crafting = getConfig().getConfigurationSection("crafting");
        if (crafting == null) return;

        // Custom results for patterns that have no recipe of their own
        if (crafting.getBoolean("stair_conversions", true)) {
            Material customStair = stairForCornerMatrix(matrix);
            if (customStair != null) inv.setResult(new ItemStack(customStair));
        }
        if (crafting.getBoolean("powered_rail_copper", true) && matchesPoweredRailCopper(matrix)) {
            inv.setResult(new ItemStack(Material.POWERED_RAIL, 6));
        }
        if (isTwoByTwoFeatureEnabled(getConfig()) && matrix.length == 4) {
            if (crafting.getBoolean("bread", true) && matchesRightCornerPattern(matrix, m -> m == Material.WHEAT)) {
                inv.setResult(new ItemStack(Material.BREAD));
            } else if (crafting.getBoolean("paper", true) && matchesRightCornerPattern(matrix, m -> m == Material.SUGAR_CANE)) {
                inv.setResult(new ItemStack(Material.PAPER, 3));
            } else if (crafting.getBoolean("bucket", true) && matchesRightCornerPattern(matrix, m -> m == Material.IRON_INGOT)) {
                inv.setResult(new ItemStack(Material.BUCKET));
            } else if (crafting.getBoolean("bowl", true) && matchesRightCornerPattern(matrix, this::isPlankMaterial)) {
                inv.setResult(new ItemStack(Material.BOWL));
            }
        }

        ItemStack result = inv.getResult();
        if (isAir(result)) return;
        Material type = result.getType();

        if (type == Material.POWERED_RAIL && crafting.getBoolean("powered_rail_copper", true) && !matchesPoweredRailCopper(matrix)) {
            inv.setResult(null);
            return;
        }

        // Corner patterns only count in the 2x2 grid
        if (isTwoByTwoFeatureEnabled(getConfig()) && matrix.length != 4) {
            if (type == Material.BREAD && crafting.getBoolean("bread", true) && matchesRightCornerPattern(matrix, m -> m == Material.WHEAT)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.PAPER && crafting.getBoolean("paper", true) && matchesRightCornerPattern(matrix, m -> m == Material.SUGAR_CANE)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.BUCKET && crafting.getBoolean("bucket", true) && matchesRightCornerPattern(matrix, m -> m == Material.IRON_INGOT)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.BOWL && crafting.getBoolean("bowl", true) && matchesRightCornerPattern(matrix, this::isPlankMaterial)) {
                inv.setResult(null);
                return;
            }
        }
        if (isTwoByTwoFeatureEnabled(getConfig()) && matrix.length == 4) {
            if (type == Material.BREAD && crafting.getBoolean("bread", true) && !matchesRightCornerPattern(matrix, m -> m == Material.WHEAT)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.PAPER && crafting.getBoolean("paper", true) && !matchesRightCornerPattern(matrix, m -> m == Material.SUGAR_CANE)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.BUCKET && crafting.getBoolean("bucket", true) && !matchesRightCornerPattern(matrix, m -> m == Material.IRON_INGOT)) {
                inv.setResult(null);
                return;
            }
            if (type == Material.BOWL && crafting.getBoolean("bowl", true) && !matchesRightCornerPattern(matrix, this::isPlankMaterial)) {
                inv.setResult(null);
                return;
            }
        }

        if (crafting.getBoolean("stair_conversions", true) && type.name().endsWith("_STAIRS")) {
            Material block = blockForStair(type);
            if (block != null && !matchesLeftCornerPattern(matrix, m -> m == block)) inv.setResult(null);
        }
    }

    private boolean matchesLeftCornerPattern(ItemStack[] matrix, java.util.function.Predicate<Material> ingredientCheck) {
        return matchesCornerPattern(matrix, ingredientCheck, false);
    }

    private boolean matchesRightCornerPattern(ItemStack[] matrix, java.util.function.Predicate<Material> ingredientCheck) {
        return matchesCornerPattern(matrix, ingredientCheck, true);
    }

    private boolean matchesCornerPattern(ItemStack[] matrix, java.util.function.Predicate<Material> ingredientCheck, boolean rightFacing) {
        if (matrix == null) return false;
        int[][] acceptedFilledSlotSets;
        switch (matrix.length) {
            case 4 -> acceptedFilledSlotSets = rightFacing ? new int[][]{{1, 2, 3}} : new int[][]{{0, 2, 3}};
            case 9 -> acceptedFilledSlotSets = rightFacing ? new int[][]{{1, 3, 4}} : new int[][]{{0, 3, 4}};
            default -> acceptedFilledSlotSets = new int[0][];
        }
        for (int[] filledSlots : acceptedFilledSlotSets) {
            if (matchesExactCornerPattern(matrix, ingredientCheck, filledSlots)) return true;
        }
        return false;
    }

    private boolean matchesExactCornerPattern(ItemStack[] matrix, java.util.function.Predicate<Material> ingredientCheck, int[] filledSlots) {
        java.util.Set<Integer> required = new java.util.HashSet<>();
        for (int slot : filledSlots) required.add(slot);
        for (int index = 0; index < matrix.length; index++) {
            ItemStack stack = matrix[index];
            if (required.contains(index)) {
                if (isAir(stack) || !ingredientCheck.test(stack.getType())) return false;
            } else if (!isAir(stack)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPlankMaterial(Material material) {
        return org.bukkit.Tag.PLANKS.getValues().contains(material);
    }

    private Material stairForCornerMatrix(ItemStack[] matrix) {
        Material ingredient = extractCornerIngredient(matrix, false);
        if (ingredient == null) return null;
        for (Material material : Material.values()) {
            if (!material.isBlock() || material.name().startsWith("LEGACY_") || !material.name().endsWith("_STAIRS")) continue;
            if (ingredient == blockForStair(material)) return material;
        }
        return null;
    }

    private boolean matchesPoweredRailCopper(ItemStack[] matrix) {
        if (matrix == null || matrix.length != 9) return false;
        return exactMatrixMatches(matrix, java.util.Map.of(
                0, Material.COPPER_INGOT,
                2, Material.COPPER_INGOT,
                3, Material.COPPER_INGOT,
                4, Material.STICK,
                5, Material.COPPER_INGOT,
                6, Material.COPPER_INGOT,
                7, Material.REDSTONE,
                8, Material.COPPER_INGOT
        ));
    }

    private Material extractCornerIngredient(ItemStack[] matrix, boolean rightFacing) {
        if (matrix == null) return null;
        int[] filledSlots;
        switch (matrix.length) {
            case 4 -> filledSlots = rightFacing ? new int[]{1, 2, 3} : new int[]{0, 2, 3};
            case 9 -> filledSlots = rightFacing ? new int[]{1, 3, 4} : new int[]{0, 3, 4};
            default -> {
                return null;
            }
        }
        Material ingredient = null;
        java.util.Set<Integer> required = new java.util.HashSet<>();
        for (int slot : filledSlots) required.add(slot);
        for (int index = 0; index < matrix.length; index++) {
            ItemStack stack = matrix[index];
            if (required.contains(index)) {
                if (isAir(stack)) return null;
                if (ingredient == null) ingredient = stack.getType();
                else if (ingredient != stack.getType()) return null;
            } else if (!isAir(stack)) {
                return null;
            }
        }
        return ingredient;
    }

    private boolean exactMatrixMatches(ItemStack[] matrix, java.util.Map<Integer, Material> expected) {
        for (int index = 0; index < matrix.length; index++) {
            ItemStack stack = matrix[index];
            Material requiredType = expected.get(index);
            if (requiredType == null) {
                if (!isAir(stack)) return false;
            } else if (isAir(stack) || stack.getType() != requiredType) {
                return false;
            }
        }
        return true;
    }

    // ---------- Seeds near blocks ----------
    @EventHandler
    public void onSeedUse(PlayerInteractEvent e) {
        if (!cfgBool(getConfig(), "mechanics.seeds.enabled", true, "mechanics.seeds")) return;
        if (!e.getAction().name().contains("RIGHT_CLICK_BLOCK")) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        Block b = e.getClickedBlock(); if (b == null) return;
        ItemStack it = e.getItem(); if (it == null) return;
        if (it.getType() != Material.WHEAT_SEEDS) return;

        Material base = b.getType();
        List<Material> soils = Arrays.asList(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL, Material.MYCELIUM, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.DIRT_PATH);
        if (!soils.contains(base)) return;

        int radius = cfgInt(getConfig(), "mechanics.seeds.radius", 1, "mechanics.seeds_radius");
        int podzol = 0, mycelium = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block n = b.getRelative(dx, dy, dz);
                    Material nt = n.getType();
                    if (isPodzolLike(nt)) podzol++;
                    if (isMyceliumLike(nt)) mycelium++;
                }
            }
        }
        Material result = Material.GRASS_BLOCK;
        if (mycelium > podzol && mycelium > 0) result = Material.MYCELIUM;
        else if (podzol > 0) result = Material.PODZOL;

        if (b.getType() == result) return; // already
        b.setType(result);
        if (e.getPlayer().getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
        e.setCancelled(true);
    }

    private boolean isPodzolLike(Material m) {
        return m == Material.PODZOL || m == Material.SPRUCE_LOG || m == Material.SPRUCE_WOOD || m == Material.STRIPPED_SPRUCE_LOG || m == Material.STRIPPED_SPRUCE_WOOD || m == Material.SPRUCE_LEAVES || m.name().contains("PALE_OAK")
                || m == Material.MOSS_BLOCK || m == Material.MOSS_CARPET || m == Material.FERN || m == Material.LARGE_FERN;
    }

    private boolean isMyceliumLike(Material m) {
        return m == Material.MYCELIUM || m == Material.BROWN_MUSHROOM_BLOCK || m == Material.RED_MUSHROOM_BLOCK || m == Material.MUSHROOM_STEM || m == Material.BROWN_MUSHROOM || m == Material.RED_MUSHROOM;
    }

    // ---------- Phantom membrane chance ----------
    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        if (!cfgBool(getConfig(), "mechanics.phantom_membrane.enabled", true)) return;
        if (e.getEntity() instanceof Phantom) {
            e.getDrops().removeIf(item -> item != null && item.getType() == Material.PHANTOM_MEMBRANE);
            double chance = cfgDouble(getConfig(), "mechanics.phantom_membrane.phantom_chance", 1.0);
            if (Math.random() < chance) e.getDrops().add(new ItemStack(Material.PHANTOM_MEMBRANE));
        } else if (e.getEntity() instanceof org.bukkit.entity.Bat && cfgBool(getConfig(), "mechanics.phantom_membrane.bat_enabled", true)) {
            double chance = cfgDouble(getConfig(), "mechanics.phantom_membrane.bat_chance", 0.1);
            if (Math.random() < chance) e.getDrops().add(new ItemStack(Material.PHANTOM_MEMBRANE));
        }
    }

}
