package me.fenravia.stonecutterplus;

import io.papermc.paper.datapack.Datapack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private final List<NamespacedKey> registeredKeys = new ArrayList<>();
    private final java.util.Map<String, StrictCost> strictCosts = new java.util.HashMap<>();
    private final Map<Material, Map<Material, Integer>> planned = new HashMap<>();

    private boolean debug;
    private String namespace;


    private record StrictCost(int inputPerOneOutput, boolean enforced) {}

    private void extractZipToDirectory(Path source, Path targetDir) throws IOException {
        Path normalizedTargetDir = targetDir.toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path resolved = normalizedTargetDir.resolve(entry.getName()).normalize();
                if (!resolved.startsWith(normalizedTargetDir)) {
                    throw new IOException("zip slip blocked for " + source.getFileName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                    continue;
                }

                Files.createDirectories(resolved.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, resolved, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void recreateDirectory(Path targetDir) throws IOException {
        deleteRecursively(targetDir);
        Files.createDirectories(targetDir);
    }

    private void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path current : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(current);
            }
        }
    }

    private String stripZipExtension(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
    }

    private World resolveDatapackWorld(FileConfiguration cfg) { String worldName = cfgString(cfg, "datapacks.world_name", "").trim();
        if (!worldName.isEmpty()) return Bukkit.getWorld(worldName);
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    private boolean isDatapackZip(Path path) {
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".zip")) return false;

        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException ex) {
            return false;
        }
    }

    private boolean shouldCopyDatapack(Path source, Path target) throws IOException {
        if (!Files.exists(target)) return true;
        return Files.size(source) != Files.size(target)
                || Files.getLastModifiedTime(source).toMillis() != Files.getLastModifiedTime(target).toMillis();
    }

    private Collection<Datapack> findMatchingDatapacks(Collection<Datapack> packs, String token) {
        List<Datapack> matches = new ArrayList<>();
        for (Datapack pack : packs) {
            if (pack == null) continue;
            String packToken = normalizePackToken(pack.getName());
            if (!packToken.contains(token) && !token.contains(packToken)) continue;
            matches.add(pack);
        }
        return matches;
    }

    private String normalizePackToken(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace(".zip", "")
                .replaceAll("[^a-z0-9]+", "");
    }

    private void registerAll() {
        FileConfiguration cfg = getConfig();

        boolean stonecutterEnabled = isStonecutterFeatureEnabled(cfg);
        boolean wood = stonecutterEnabled && stonecutterBool(cfg, "modules.wood", true);
        boolean bamboo = stonecutterEnabled && stonecutterBool(cfg, "modules.bamboo", true, "modules.bamboo_item");
        boolean sandFamilies = stonecutterEnabled && stonecutterBool(cfg, "modules.sand_families", true);
        boolean blackstoneFamily = stonecutterEnabled && stonecutterBool(cfg, "modules.blackstone_family", true);
        boolean toDirt = stonecutterEnabled && stonecutterBool(cfg, "modules.to_dirt", true, "modules.to_dirt_in_stonecutter");
        boolean netherExtras = stonecutterEnabled && stonecutterBool(cfg, "modules.nether_extras", true);
        boolean mudExtras = stonecutterEnabled && stonecutterBool(cfg, "modules.mud_extras", true);
        boolean stoneFamily = stonecutterEnabled && stonecutterBool(cfg, "modules.stone_family", true);
        boolean glassPanes = stonecutterEnabled && stonecutterBool(cfg, "modules.glass_panes", true);
        boolean mossyCobbleFamily = stonecutterEnabled && stonecutterBool(cfg, "modules.mossy_cobble_family", true);

        boolean strictEnabled = stonecutterEnabled && stonecutterBool(cfg, "strict_reverse.enabled", true);
        int slabToBlockCost = stonecutterInt(cfg, "strict_reverse.slab_to_block_cost", 2);
        int slabToPlankCost = stonecutterInt(cfg, "strict_reverse.slab_to_plank_cost", 2);
        int planksToLogCost = stonecutterInt(cfg, "strict_reverse.planks_to_log_cost", 4);
        int planksToWoodCost = stonecutterInt(cfg, "strict_reverse.planks_to_wood_cost", 4);
        int planksToStrippedWoodCost = stonecutterInt(cfg, "strict_reverse.planks_to_stripped_wood_cost", 4);
        boolean planksToStrippedWoodEnabled =
            stonecutterBool(cfg, "strict_reverse.planks_to_stripped_wood_enabled", false);

        int logToPlanks = stonecutterInt(cfg, "balance.wood.log_to_planks", 4, "wood_balance.log_to_planks");
        int woodToPlanks = stonecutterInt(cfg, "balance.wood.wood_to_planks", 4, "wood_balance.wood_to_planks");
        int planksToSlabs = stonecutterInt(cfg, "balance.wood.planks_to_slabs", 2, "wood_balance.planks_to_slabs");
        int planksToStairs = stonecutterInt(cfg, "balance.wood.planks_to_stairs", 1, "wood_balance.planks_to_stairs");
        int planksToDoors = stonecutterInt(cfg, "balance.wood.planks_to_doors", 1, "wood_balance.planks_to_doors");
        int planksToTrapdoors = stonecutterInt(cfg, "balance.wood.planks_to_trapdoors", 1, "wood_balance.planks_to_trapdoors");
        int planksToFences = stonecutterInt(cfg, "balance.wood.planks_to_fences", 1, "wood_balance.planks_to_fences");
        int planksToGates = stonecutterInt(cfg, "balance.wood.planks_to_fence_gates", 1, "wood_balance.planks_to_fence_gates");
        int planksToPlates = stonecutterInt(cfg, "balance.wood.planks_to_pressure_plates", 1, "wood_balance.planks_to_pressure_plates");
        int planksToButtons = stonecutterInt(cfg, "balance.wood.planks_to_buttons", 2, "wood_balance.planks_to_buttons");
        int planksToSigns = stonecutterInt(cfg, "balance.wood.planks_to_signs", 1, "wood_balance.planks_to_signs");
        int planksToHangingSigns = stonecutterInt(cfg, "balance.wood.planks_to_hanging_signs", 1, "wood_balance.planks_to_hanging_signs");
        int planksToBoats = stonecutterInt(cfg, "balance.wood.planks_to_boats", 1, "wood_balance.planks_to_boats");
        boolean logAsRoot = stonecutterBool(cfg, "balance.wood.log_as_root", true, "wood_balance.log_as_root");
        int bambooToPlanks = stonecutterInt(cfg, "balance.bamboo.bamboo_to_planks", 2, "bamboo_balance.bamboo_to_planks");
        boolean bambooToBlockEnabled =
            stonecutterBool(cfg, "balance.bamboo.bamboo_to_block_enabled", true, "bamboo_balance.bamboo_to_block_enabled");
        int bambooToBlockCost =
            stonecutterInt(cfg, "balance.bamboo.bamboo_to_block_cost", 2, "bamboo_balance.bamboo_to_block_cost");
        boolean bambooMosaicSlabReverseEnabled =
            stonecutterBool(cfg, "balance.bamboo.mosaic_slab_to_mosaic_enabled", true, "bamboo_balance.mosaic_slab_to_mosaic_enabled");
        int bambooMosaicSlabReverseCost =
            stonecutterInt(cfg, "balance.bamboo.mosaic_slab_to_mosaic_cost", 2, "bamboo_balance.mosaic_slab_to_mosaic_cost");
        int sandCost = stonecutterInt(cfg, "balance.sand.block_cost", 4, "sand_balance.block_cost");

        if (wood) {
            registerAllWoodStrict(
                strictEnabled,
                logAsRoot,
                logToPlanks, woodToPlanks,
                planksToSlabs, planksToStairs, planksToFences, planksToGates,
                planksToDoors, planksToTrapdoors, planksToButtons, planksToPlates,
                planksToSigns, planksToHangingSigns, planksToBoats,
                slabToPlankCost, planksToLogCost, planksToWoodCost, planksToStrippedWoodCost, planksToStrippedWoodEnabled
            );
        }
        if (bamboo) {
            registerBambooStrict(
                strictEnabled,
                bambooToPlanks,
                bambooToBlockEnabled,
                bambooToBlockCost,
                bambooMosaicSlabReverseEnabled,
                bambooMosaicSlabReverseCost
            );
        }
        if (sandFamilies) registerSandFamilies(strictEnabled, sandCost);
        if (blackstoneFamily) registerBlackstoneStrict(strictEnabled, slabToBlockCost);
        if (toDirt) registerToDirtConversions(strictEnabled);
        if (netherExtras) registerNetherExtras();
        if (mudExtras) registerMudExtras(strictEnabled, slabToBlockCost);
        if (mossyCobbleFamily) registerMossyCobbleStrict();
        if (stoneFamily) registerStoneFamily();
        if (glassPanes) registerGlassPanesAllColors();

        if (isCraftingTableFeatureEnabled(cfg)) {
            registerCraftingRecipes();
            registerSmithingRecipes();
        }

        if (isFurnaceFeatureEnabled(cfg)) {
            registerFurnaceRecipes();
        }

        debug("All modules registered. Stonecutter: wood=" + wood + ", bamboo=" + bamboo + ", sand=" + sandFamilies
                + ", blackstone=" + blackstoneFamily + ", to_dirt=" + toDirt + ", nether=" + netherExtras + ", mud=" + mudExtras
                + ", mossy=" + mossyCobbleFamily + ", stone=" + stoneFamily + ", glassPanes=" + glassPanes + ", strict=" + strictEnabled
                + ", crafting=" + isCraftingTableFeatureEnabled(cfg) + ", furnace=" + isFurnaceFeatureEnabled(cfg));
    }

    private void clearOurRecipes() {
        for (NamespacedKey k : registeredKeys) Bukkit.removeRecipe(k);
        registeredKeys.clear();
    }

    private void clearAllPluginRecipesSafe() {
        try {
            Iterator<Recipe> it = Bukkit.recipeIterator();
            while (it.hasNext()) {
                Recipe r = it.next();
                if (r instanceof Keyed keyed) {
                    NamespacedKey k = keyed.getKey();
                    if (k != null && namespace.equalsIgnoreCase(k.getNamespace())) {
                        Bukkit.removeRecipe(k);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private NamespacedKey key(String id) {
        return new NamespacedKey(this, ("scp_" + id).toLowerCase(Locale.ROOT));
    }

    private boolean existsStonecuttingRecipe(Material input, Material output, int outAmount) {
        ItemStack probe = new ItemStack(input);
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof StonecuttingRecipe scr)) continue;
            try {
                if (scr.getInputChoice() == null) continue;
                if (!scr.getInputChoice().test(probe)) continue;

                ItemStack res = scr.getResult();
                if (res == null || res.getType() == Material.AIR) continue;
                if (res.getType() == output && res.getAmount() == outAmount) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private boolean existsAnyCookingSmelt(Material input, Material output) {
        ItemStack probe = new ItemStack(input);
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof CookingRecipe<?> cr)) continue;
            try {
                if (cr.getInputChoice() == null) continue;
                if (!cr.getInputChoice().test(probe)) continue;

                ItemStack res = cr.getResult();
                if (res == null || res.getType() == Material.AIR) continue;
                if (res.getType() == output) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private boolean plan(Material input, Material output, int outAmount) {
        if (input == null || output == null) return false;
        if (output == Material.AIR) return false;

        int amt = Math.max(1, outAmount);

        if (existsAnyCookingSmelt(input, output)) {
            debug("SKIP (smelt rule): " + input + " -> " + output);
            return false;
        }

        Map<Material, Integer> outs = planned.computeIfAbsent(input, k -> new HashMap<>());
        Integer old = outs.get(output);
        if (old != null && old == amt) {
            debug("SKIP (planned): " + input + " -> " + output + " x" + amt);
            return false;
        }
        if (old != null) {
            debug("SKIP (planned conflict amt): " + input + " -> " + output + " old=" + old + " new=" + amt);
            return false;
        }

        if (existsStonecuttingRecipe(input, output, amt)) {
            debug("SKIP (exists): " + input + " -> " + output + " x" + amt);
            return false;
        }

        outs.put(output, amt);
        return true;
    }

    private void addStonecut(Material input, ItemStack output, String id, StrictCost strict) {
        if (input == null || output == null || output.getType() == Material.AIR) return;

        Material outType = output.getType();
        int amt = Math.max(1, output.getAmount());
        if (!plan(input, outType, amt)) return;

        NamespacedKey k = key(id);
        Bukkit.removeRecipe(k);

        ItemStack fixed = output.clone();
        fixed.setAmount(amt);

        StonecuttingRecipe r = new StonecuttingRecipe(k, fixed, input);
        Bukkit.addRecipe(r);
        registeredKeys.add(k);

        if (strict != null && strict.enforced) strictCosts.put(input.name() + "->" + outType.name(), strict);

        debug("ADD: " + input + " -> " + outType + " x" + amt + (strict != null ? " (STRICT cost=" + strict.inputPerOneOutput + ")" : ""));
    }

    private void addNormal(Material input, Material output, int outAmount, String id) {
        if (input == null || output == null) return;
        addStonecut(input, new ItemStack(output, Math.max(1, outAmount)), id, null);
    }

    private void addStrict(Material input, Material output, int outAmount, int inputCost, String id) {
        if (input == null || output == null) return;
        addStonecut(input, new ItemStack(output, Math.max(1, outAmount)), id, new StrictCost(Math.max(1, inputCost), true));
    }

    private List<String> listStonecuttingOutputsFor(Material input) {
        List<String> outs = new ArrayList<>();
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof StonecuttingRecipe scr)) continue;
            if (scr.getInputChoice() != null && scr.getInputChoice().test(new ItemStack(input))) {
                ItemStack res = scr.getResult();
                String mk = input.name() + "->" + res.getType().name();
                StrictCost sc = strictCosts.get(mk);
                outs.add(res.getType().name().toLowerCase(Locale.ROOT) + " x" + res.getAmount()
                        + (sc != null ? "  §eSTRICT cost=" + sc.inputPerOneOutput : ""));
            }
        }
        outs.sort(String::compareToIgnoreCase);
        return outs;
    }

    private void syncRecipesToOnlinePlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) syncRecipesToPlayer(p);
    }

    private void syncRecipesToPlayer(Player p) {
        for (NamespacedKey k : registeredKeys) {
            if (isTwoByTwoRecipeKey(k)) {
                continue;
            }

            try {
                p.undiscoverRecipe(k);
                p.discoverRecipe(k);
            } catch (Throwable ignored) {}
        }

        syncTwoByTwoRecipeDiscovery(
            p,
            p.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING
        );
        p.updateInventory();
    }

    private boolean isTwoByTwoRecipeKey(NamespacedKey key) {
        if (key == null) {
            return false;
        }

        return switch (key.getKey()) {
            case "bread_2x2_right", "paper_2x2_right", "bucket_2x2_right", "bowl_2x2_right" -> true;
            default -> false;
        };
    }

    private List<NamespacedKey> twoByTwoRecipeKeys() {
        List<NamespacedKey> keys = new ArrayList<>();
        FileConfiguration cfg = getConfig();
        if (!isTwoByTwoFeatureEnabled(cfg)) {
            return keys;
        }

        ConfigurationSection crafting = cfg.getConfigurationSection("crafting");
        if (crafting == null) {
            return keys;
        }

        if (crafting.getBoolean("bread", true)) keys.add(key("bread_2x2_right"));
        if (crafting.getBoolean("paper", true)) keys.add(key("paper_2x2_right"));
        if (crafting.getBoolean("bucket", true)) keys.add(key("bucket_2x2_right"));
        if (crafting.getBoolean("bowl", true)) keys.add(key("bowl_2x2_right"));
        return keys;
    }

    private void syncTwoByTwoRecipeDiscovery(Player player, boolean discover) {
        for (NamespacedKey recipeKey : twoByTwoRecipeKeys()) {
            try {
                if (discover) {
                    player.discoverRecipe(recipeKey);
                } else {
                    player.undiscoverRecipe(recipeKey);
                }
            } catch (Throwable ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStonecutterClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getInventory() == null) return;
        if (e.getInventory().getType() != InventoryType.STONECUTTER) return;

        int raw = e.getRawSlot();
        if (raw != 1) return;

        ItemStack result = e.getCurrentItem();
        if (result == null || result.getType() == Material.AIR) return;

        ItemStack input = e.getInventory().getItem(0);
        if (input == null || input.getType() == Material.AIR) return;

        String mapKey = input.getType().name() + "->" + result.getType().name();
        StrictCost cost = strictCosts.get(mapKey);
        if (cost == null || !cost.enforced) return;

        int takeCount = computeTakeAmount(e, result);
        if (takeCount <= 0) return;

        int required = cost.inputPerOneOutput * takeCount;
        if (input.getAmount() < required) {
            e.setCancelled(true);
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            p.sendMessage("§cНужно: §e" + required + "x " + niceName(input.getType()) + " §cдля этого обмена.");
            return;
        }

        e.setCancelled(true);

        int left = input.getAmount() - required;
        if (left <= 0) e.getInventory().setItem(0, null);
        else {
            input.setAmount(left);
            e.getInventory().setItem(0, input);
        }

        giveResult(p, result, takeCount, e);

        p.playSound(p.getLocation(), Sound.UI_STONECUTTER_TAKE_RESULT, 0.6f, 1.2f);
        p.updateInventory();
    }
}
