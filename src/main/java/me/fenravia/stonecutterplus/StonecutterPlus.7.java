package me.fenravia.stonecutterplus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private record StrictCost(int inputPerOneOutput, boolean enforced) {}

    private int computeTakeAmount(InventoryClickEvent e, ItemStack result) {
        ClickType ct = e.getClick();
        int base = Math.max(1, result.getAmount());
        if (ct == ClickType.SHIFT_LEFT || ct == ClickType.SHIFT_RIGHT) {
            return base;
        }
        ItemStack cursor = e.getCursor();
        if (cursor == null || cursor.getType() == Material.AIR) {
            return base;
        }
        if (cursor.isSimilar(result)) {
            int max = cursor.getMaxStackSize();
            int canAdd = max - cursor.getAmount();
            if (canAdd <= 0) return 0;
            return Math.min(base, canAdd);
        }
        return 0;
    }

    private void giveResult(Player p, ItemStack result, int takeCount, InventoryClickEvent e) {
        ItemStack out = result.clone();
        out.setAmount(takeCount);
        if (e.getClick() == ClickType.SHIFT_LEFT || e.getClick() == ClickType.SHIFT_RIGHT) {
            var left = p.getInventory().addItem(out);
            for (ItemStack l : left.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), l);
            }
        } else {
            ItemStack cursor = e.getCursor();
            if (cursor == null || cursor.getType() == Material.AIR) {
                e.setCursor(out);
            } else if (cursor.isSimilar(out)) {
                int max = cursor.getMaxStackSize();
                int add = Math.min(takeCount, max - cursor.getAmount()); // safe due to computeTakeAmount
                if (add > 0) {
                    cursor.setAmount(cursor.getAmount() + add);
                    e.setCursor(cursor);
                    int remaining = takeCount - add;
                    if (remaining > 0) {
                        ItemStack rest = out.clone();
                        rest.setAmount(remaining);
                        var left = p.getInventory().addItem(rest);
                        for (ItemStack l : left.values()) {
                            p.getWorld().dropItemNaturally(p.getLocation(), l);
                        }
                    }
                } else {
                    var left = p.getInventory().addItem(out);
                    for (ItemStack l : left.values()) {
                        p.getWorld().dropItemNaturally(p.getLocation(), l);
                    }
                }
            } else {
                var left = p.getInventory().addItem(out);
                for (ItemStack l : left.values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), l);
                }
            }
        }
    }

    private void registerToDirtConversions(boolean strictEnabled) {
        FileConfiguration cfg = getConfig();
        boolean coarse = cfgBool(cfg, "stonecutter.to_dirt_variants.coarse_dirt", true, "qol.extra_dirt_conversions.coarse_dirt_to_dirt");
        boolean path = cfgBool(cfg, "stonecutter.to_dirt_variants.dirt_path", true, "qol.extra_dirt_conversions.dirt_path_to_dirt");
        boolean rooted = cfgBool(cfg, "stonecutter.to_dirt_variants.rooted_dirt", true, "qol.extra_dirt_conversions.rooted_dirt_to_dirt");
        boolean grass = cfgBool(cfg, "stonecutter.to_dirt_variants.grass_block", true, "qol.extra_dirt_conversions.grass_block_to_dirt");
        boolean podzol = cfgBool(cfg, "stonecutter.to_dirt_variants.podzol", true, "qol.extra_dirt_conversions.podzol_to_dirt");
        boolean mycelium = cfgBool(cfg, "stonecutter.to_dirt_variants.mycelium", true, "qol.extra_dirt_conversions.mycelium_to_dirt");

        List<Material> inputs = new ArrayList<>();
        if (grass) inputs.add(Material.GRASS_BLOCK);
        if (coarse) inputs.add(Material.COARSE_DIRT);
        if (path) inputs.add(Material.DIRT_PATH);
        if (rooted) inputs.add(Material.ROOTED_DIRT);
        if (podzol) inputs.add(Material.PODZOL);
        if (mycelium) inputs.add(Material.MYCELIUM);

        for (Material in : inputs) {
            addStonecut(in, new ItemStack(Material.DIRT, 1), "todirt_" + in.name().toLowerCase(Locale.ROOT),
                    strictEnabled ? new StrictCost(1, true) : null);
        }
    }

    private void registerSandFamilies(boolean strictEnabled, int sandCost) {
        Material[] normalOutputs = new Material[]{
                Material.SANDSTONE, Material.CHISELED_SANDSTONE, Material.CUT_SANDSTONE, Material.SANDSTONE_SLAB, Material.SANDSTONE_STAIRS,
                Material.SANDSTONE_WALL, Material.CUT_SANDSTONE_SLAB
        };
        for (Material out : normalOutputs)
            addNormal(Material.SAND, out, 1, "sand_" + out.name().toLowerCase(Locale.ROOT));

        Material[] redOutputs = new Material[]{
                Material.RED_SANDSTONE, Material.CHISELED_RED_SANDSTONE, Material.CUT_RED_SANDSTONE,
                Material.RED_SANDSTONE_SLAB, Material.RED_SANDSTONE_STAIRS, Material.RED_SANDSTONE_WALL, Material.CUT_RED_SANDSTONE_SLAB
        };
        for (Material out : redOutputs)
            addNormal(Material.RED_SAND, out, 1, "redsand_" + out.name().toLowerCase(Locale.ROOT));

        if (strictEnabled) {
            addStrict(Material.SAND, Material.SANDSTONE, 1, sandCost, "sand_to_sandstone_strict");
            addStrict(Material.RED_SAND, Material.RED_SANDSTONE, 1, sandCost, "redsand_to_redsandstone_strict");
        }
    }

    private void registerBlackstoneStrict(boolean strictEnabled, int slabToBlockCost) {
        addNormal(Material.BLACKSTONE, Material.BLACKSTONE_SLAB, 2, "blackstone_to_slab");
        addNormal(Material.BLACKSTONE, Material.BLACKSTONE_STAIRS, 1, "blackstone_to_stairs");
        addNormal(Material.BLACKSTONE, Material.BLACKSTONE_WALL, 1, "blackstone_to_wall");

        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE, 1, "blackstone_to_polished_blackstone");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_BRICKS, 1, "blackstone_to_polished_blackstone_bricks");
        addNormal(Material.BLACKSTONE, Material.CHISELED_POLISHED_BLACKSTONE, 1, "blackstone_to_chiseled_polished_blackstone");

        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_SLAB, 2, "blackstone_to_polished_slab");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_STAIRS, 1, "blackstone_to_polished_stairs");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_WALL, 1, "blackstone_to_polished_wall");

        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_BRICK_SLAB, 2, "blackstone_to_brick_slab");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_BRICK_STAIRS, 1, "blackstone_to_brick_stairs");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_BRICK_WALL, 1, "blackstone_to_brick_wall");

        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_BUTTON, 1, "blackstone_to_button");
        addNormal(Material.BLACKSTONE, Material.POLISHED_BLACKSTONE_PRESSURE_PLATE, 1, "blackstone_to_plate");

        if (strictEnabled) {
            addStrict(Material.BLACKSTONE_SLAB, Material.BLACKSTONE, 1, slabToBlockCost, "blackstone_slab_to_block_strict");
            addStrict(Material.POLISHED_BLACKSTONE_SLAB, Material.POLISHED_BLACKSTONE, 1, slabToBlockCost, "pblackstone_slab_to_block_strict");
            addStrict(Material.POLISHED_BLACKSTONE_BRICK_SLAB, Material.POLISHED_BLACKSTONE_BRICKS, 1, slabToBlockCost, "pbricks_slab_to_block_strict");
        }
    }

    private void registerNetherExtras() {
        addNormal(Material.NETHER_BRICKS, Material.NETHER_BRICK_FENCE, 1, "netherbricks_to_fence");
        addNormal(Material.WARPED_NYLIUM, Material.NETHERRACK, 1, "warped_nylium_to_netherrack");
        addNormal(Material.CRIMSON_NYLIUM, Material.NETHERRACK, 1, "crimson_nylium_to_netherrack");
    }

    private void registerMudExtras(boolean strictEnabled, int slabToBlockCost) {
        addNormal(Material.PACKED_MUD, Material.MUD_BRICKS, 1, "packedmud_to_mudbricks");
        addNormal(Material.MUD_BRICKS, Material.MUD_BRICK_SLAB, 2, "mudbricks_to_slab");
        addNormal(Material.MUD_BRICKS, Material.MUD_BRICK_STAIRS, 1, "mudbricks_to_stairs");
        addNormal(Material.MUD_BRICKS, Material.MUD_BRICK_WALL, 1, "mudbricks_to_wall");
        addNormal(Material.PACKED_MUD, Material.MUD_BRICK_SLAB, 2, "packedmud_to_mudslab_root");
        addNormal(Material.PACKED_MUD, Material.MUD_BRICK_STAIRS, 1, "packedmud_to_mudstairs_root");
        addNormal(Material.PACKED_MUD, Material.MUD_BRICK_WALL, 1, "packedmud_to_mudwall_root");
        if (strictEnabled) {
            addStrict(Material.MUD_BRICK_SLAB, Material.MUD_BRICKS, 1, slabToBlockCost, "mudslab_to_mudbricks_strict");
        }
    }

    private void registerBambooStrict(boolean strictEnabled, int bambooToPlanks, boolean bambooToBlockEnabled, int bambooToBlockCost,
                                      boolean bambooMosaicSlabReverseEnabled, int bambooMosaicSlabReverseCost) {
        addStonecut(Material.BAMBOO, new ItemStack(Material.BAMBOO_PLANKS, Math.max(1, bambooToPlanks)),
                "bamboo_item_to_planks", strictEnabled ? new StrictCost(1, true) : null);

        if (bambooToBlockEnabled) {
            addStonecut(Material.BAMBOO, new ItemStack(Material.BAMBOO_BLOCK, 1),
                    "bamboo_item_to_block", strictEnabled ? new StrictCost(Math.max(1, bambooToBlockCost), true) : null);
        }

        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_PLANKS, 4, "bamboo_block_to_planks");

        if (hasMaterial("STRIPPED_BAMBOO_BLOCK")) {
            addNormal(Material.BAMBOO_BLOCK, tryMat("STRIPPED_BAMBOO_BLOCK"), 1, "bamboo_block_to_stripped_block");
        }

        if (hasMaterial("BAMBOO_MOSAIC")) addNormal(Material.BAMBOO_BLOCK, tryMat("BAMBOO_MOSAIC"), 1, "bamboo_block_to_mosaic");
        if (hasMaterial("BAMBOO_MOSAIC_SLAB"))
            addNormal(Material.BAMBOO_BLOCK, tryMat("BAMBOO_MOSAIC_SLAB"), 2, "bamboo_block_to_mosaic_slab");
        if (hasMaterial("BAMBOO_MOSAIC_STAIRS"))
            addNormal(Material.BAMBOO_BLOCK, tryMat("BAMBOO_MOSAIC_STAIRS"), 1, "bamboo_block_to_mosaic_stairs");

        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_SLAB, 2, "bamboo_block_to_slab");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_STAIRS, 1, "bamboo_block_to_stairs");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_FENCE, 1, "bamboo_block_to_fence");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_FENCE_GATE, 1, "bamboo_block_to_gate");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_BUTTON, 1, "bamboo_block_to_button");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_PRESSURE_PLATE, 1, "bamboo_block_to_plate");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_DOOR, 1, "bamboo_block_to_door");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_TRAPDOOR, 1, "bamboo_block_to_trapdoor");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_SIGN, 1, "bamboo_block_to_sign");
        addNormal(Material.BAMBOO_BLOCK, Material.BAMBOO_HANGING_SIGN, 1, "bamboo_block_to_hanging_sign");

        if (hasMaterial("BAMBOO_RAFT"))
            addNormal(Material.BAMBOO_BLOCK, tryMat("BAMBOO_RAFT"), 1, "bamboo_block_to_raft");

        if (strictEnabled && bambooMosaicSlabReverseEnabled
                && hasMaterial("BAMBOO_MOSAIC_SLAB")
                && hasMaterial("BAMBOO_MOSAIC")) {
            addStrict(tryMat("BAMBOO_MOSAIC_SLAB"), tryMat("BAMBOO_MOSAIC"), 1, Math.max(1, bambooMosaicSlabReverseCost),
                    "bamboo_mosaic_slab_to_mosaic_strict");
        }
    }

    private void registerMossyCobbleStrict() {
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_WALL, 1, "mossy_to_mossy_wall");
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_STAIRS, 1, "mossy_to_mossy_stairs");
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_SLAB, 2, "mossy_to_mossy_slab");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE, 1, "mossy_to_cobble_block");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_WALL, 1, "mossy_to_cobble_wall");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_STAIRS, 1, "mossy_to_cobble_stairs");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_SLAB, 2, "mossy_to_cobble_slab");
    }

    private void registerGlassPanesAllColors() {
        addNormal(Material.GLASS, Material.GLASS_PANE, 2, "glass_to_glass_pane");
        String[] colors = new String[]{
                "WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
                "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"
        };
        for (String c : colors) {
            Material glass = tryMat(c + "_STAINED_GLASS");
            Material pane = tryMat(c + "_STAINED_GLASS_PANE");
            if (glass != null && pane != null) {
                addNormal(glass, pane, 2, c.toLowerCase(Locale.ROOT) + "_glass_to_pane");
            }
        }
    }

    private void registerAllWoodStrict(
            boolean strictEnabled,
            boolean logAsRoot,
            int logToPlanks, int woodToPlanks,
            int planksToSlabs, int planksToStairs, int planksToFences, int planksToGates,
            int planksToDoors, int planksToTrapdoors, int planksToButtons, int planksToPlates,
            int planksToSigns, int planksToHangingSigns, int planksToBoats,
            int slabToPlankCost,
            int planksToLogCost, int planksToWoodCost,
            int planksToStrippedWoodCost,
            boolean planksToStrippedWoodEnabled
    ) {
        for (WoodSet ws : WoodSet.values()) {
            if (ws.planks == null) continue;

            registerPlanksOutputs(ws, planksToSlabs, planksToStairs, planksToFences, planksToGates,
                    planksToDoors, planksToTrapdoors, planksToButtons, planksToPlates, planksToSigns, planksToHangingSigns, planksToBoats);

            if (logAsRoot) {
                if (ws.log != null) {
                    registerLogLikeOutputs(ws, ws.log, logToPlanks, true, false,
                            planksToSlabs, planksToStairs, planksToFences, planksToGates, planksToDoors, planksToTrapdoors,
                            planksToButtons, planksToPlates, planksToSigns, planksToHangingSigns, planksToBoats);
                }
                if (ws.wood != null) {
                    registerLogLikeOutputs(ws, ws.wood, woodToPlanks, false, true,
                            planksToSlabs, planksToStairs, planksToFences, planksToGates, planksToDoors, planksToTrapdoors,
                            planksToButtons, planksToPlates, planksToSigns, planksToHangingSigns, planksToBoats);
                }
                if (ws.strippedLog != null) {
                    registerLogLikeOutputs(ws, ws.strippedLog, 4, false, false,
                            planksToSlabs, planksToStairs, planksToFences, planksToGates, planksToDoors, planksToTrapdoors,
                            planksToButtons, planksToPlates, planksToSigns, planksToHangingSigns, planksToBoats);
                }
                if (ws.strippedWood != null) {
                    registerLogLikeOutputs(ws, ws.strippedWood, 4, false, false,
                            planksToSlabs, planksToStairs, planksToFences, planksToGates, planksToDoors, planksToTrapdoors,
                            planksToButtons, planksToPlates, planksToSigns, planksToHangingSigns, planksToBoats);
                }
            }

            if (ws.log != null)
                addNormal(ws.log, ws.planks, Math.max(1, logToPlanks), ws.key + "_log_to_planks_forward");
            if (ws.wood != null)
                addNormal(ws.wood, ws.planks, Math.max(1, woodToPlanks), ws.key + "_wood_to_planks_forward");
            if (ws.strippedLog != null)
                addNormal(ws.strippedLog, ws.planks, 4, ws.key + "_strippedlog_to_planks_forward");
            if (ws.strippedWood != null)
                addNormal(ws.strippedWood, ws.planks, 4, ws.key + "_strippedwood_to_planks_forward");

            if (strictEnabled) {
                if (ws.slab != null && ws.planks != null) {
                    addStonecut(ws.slab, new ItemStack(ws.planks, 1), ws.key + "_slab_to_planks_strict",
                            new StrictCost(Math.max(1, slabToPlankCost), true));
                }

                if (ws.planks != null && ws.log != null && ws.isRealLog) {
                    addStonecut(ws.planks, new ItemStack(ws.log, 1), ws.key + "_planks_to_log_strict",
                            new StrictCost(Math.max(1, planksToLogCost), true));
                }

                if (ws.planks != null && ws.wood != null) {
                    addStonecut(ws.planks, new ItemStack(ws.wood, 1), ws.key + "_planks_to_wood_strict",
                            new StrictCost(Math.max(1, planksToWoodCost), true));
                }

                if (planksToStrippedWoodEnabled && ws.planks != null && ws.strippedWood != null) {
                    addStonecut(ws.planks, new ItemStack(ws.strippedWood, 1), ws.key + "_planks_to_strippedwood_strict",
                            new StrictCost(Math.max(1, planksToStrippedWoodCost), true));
                }
            }
        }
    }

    private void registerPlanksOutputs(WoodSet ws, int planksToSlabs, int planksToStairs, int planksToFences,
                                       int planksToGates, int planksToDoors, int planksToTrapdoors, int planksToButtons,
                                       int planksToPlates, int planksToSigns, int planksToHangingSigns, int planksToBoats) {
        Material in = ws.planks;
        if (ws.slab != null)
            addNormal(in, ws.slab, Math.max(1, planksToSlabs), ws.key + "_planks_to_slab");
        if (ws.stairs != null)
            addNormal(in, ws.stairs, Math.max(1, planksToStairs), ws.key + "_planks_to_stairs");
        if (ws.fence != null)
            addNormal(in, ws.fence, Math.max(1, planksToFences), ws.key + "_planks_to_fence");
        if (ws.gate != null)
            addNormal(in, ws.gate, Math.max(1, planksToGates), ws.key + "_planks_to_gate");
        if (ws.button != null)
            addNormal(in, ws.button, Math.max(1, planksToButtons), ws.key + "_planks_to_button");
        if (ws.pressurePlate != null)
            addNormal(in, ws.pressurePlate, Math.max(1, planksToPlates), ws.key + "_planks_to_plate");
        if (ws.door != null)
            addNormal(in, ws.door, Math.max(1, planksToDoors), ws.key + "_planks_to_door");
        if (ws.trapdoor != null)
            addNormal(in, ws.trapdoor, Math.max(1, planksToTrapdoors), ws.key + "_planks_to_trapdoor");
        // signs can be switched off with a non-positive amount
        if (ws.sign != null && planksToSigns > 0)
            addNormal(in, ws.sign, Math.max(1, planksToSigns), ws.key + "_planks_to_sign");
        if (ws.hangingSign != null)
            addNormal(in, ws.hangingSign, Math.max(1, planksToHangingSigns), ws.key + "_planks_to_hanging_sign");
        if (ws.boat != null)
            addNormal(in, ws.boat, Math.max(1, planksToBoats), ws.key + "_planks_to_boat");
    }

}
