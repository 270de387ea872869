package me.fenravia.stonecutterplus;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class StonecutterPlus extends JavaPlugin implements Listener {
    private final Map<Material, MiniBlockDefinition> miniBlockDefinitions = new EnumMap<>(Material.class);

    private record MiniBlockDefinition(Material sourceMaterial, int count, String displayName, String textureUrl) {
    }

    private void giveAnvilResult(Player player, InventoryClickEvent e, ItemStack result) {
        if (e.getClick() == ClickType.SHIFT_LEFT || e.getClick() == ClickType.SHIFT_RIGHT) {
            HashMap<Integer, ItemStack> left = player.getInventory().addItem(result);
            for (ItemStack item : left.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            return;
        }

        ItemStack cursor = e.getCursor();
        if (cursor == null || cursor.getType() == Material.AIR) {
            e.setCursor(result);
            return;
        }

        if (cursor.isSimilar(result) && (cursor.getAmount() < cursor.getMaxStackSize())) {
            int add = Math.min(result.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
            cursor.setAmount(cursor.getAmount() + add);
            e.setCursor(cursor);
            int rem = result.getAmount() - add;
            if (rem > 0) {
                ItemStack rest = result.clone();
                rest.setAmount(rem);
                HashMap<Integer, ItemStack> left = player.getInventory().addItem(rest);
                for (ItemStack item : left.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            }
            return;
        }

        HashMap<Integer, ItemStack> left = player.getInventory().addItem(result);
        for (ItemStack item : left.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    @EventHandler (priority = EventPriority.HIGHEST)
    public void onAnvilPrepareUnlimited(PrepareAnvilEvent e) {
        if (!isUnlimitedAnvilEnabled()) {
            return;
        }
        applyAnvilBypassLimit(e.getInventory(), e.getView());
        applyAnvilRepairCost(e.getInventory(), e.getView(), getCurrentAnvilRepairCost(e.getInventory(), e.getView()), false);
        if (!(e.getView().getPlayer() instanceof Player player)) {
            return;
        }
        AnvilInventory inventory = e.getInventory();
        InventoryView view = e.getView();
        Bukkit.getScheduler().runTask(this, () -> {
            applyAnvilRepairCost(inventory, view, getCurrentAnvilRepairCost(inventory, view), false);
            player.updateInventory();
        });
    }

    @EventHandler (priority = EventPriority.HIGHEST)
    public void onPrepareSmithing(PrepareSmithingEvent e) {
        SmithingInventory inventory = e.getInventory();
        ItemStack template = inventory.getInputTemplate();
        ItemStack equipment = inventory.getInputEquipment();
        ItemStack mineral = inventory.getInputMineral();
        ItemStack result = resolveCustomSmithingResult(template, equipment, mineral);
        if (isAir(result)) {
            return;
        }

        ItemStack preview = result.clone();
        inventory.setResult(preview);
        if (!(e.getView().getPlayer() instanceof Player player)) {
            return;
        }

        ItemStack templateSnapshot = isAir(template) ? null : template.clone();
        ItemStack equipmentSnapshot = isAir(equipment) ? null : equipment.clone();
        ItemStack mineralSnapshot = isAir(mineral) ? null : mineral.clone();
        // Re-apply the preview one tick later, only if the inputs are still unchanged
        Bukkit.getScheduler().runTask(this, () -> {
            if (player.getOpenInventory().getTopInventory() != inventory) {
                return;
            }
            ItemStack currentTemplate = inventory.getInputTemplate();
            ItemStack currentEquipment = inventory.getInputEquipment();
            ItemStack currentMineral = inventory.getInputMineral();
            if (!sameSmithingInput(currentTemplate, templateSnapshot)
                    || !sameSmithingInput(currentEquipment, equipmentSnapshot)
                    || !sameSmithingInput(currentMineral, mineralSnapshot)) {
                return;
            }
            inventory.setResult(preview.clone());
            player.updateInventory();
        });
    }

    private boolean sameSmithingInput(ItemStack current, ItemStack snapshot) {
        if (isAir(current) && isAir(snapshot)) {
            return true;
        }
        if (isAir(current) || isAir(snapshot)) {
            return false;
        }
        return current.isSimilar(snapshot) && current.getAmount() == snapshot.getAmount();
    }

    private List<String> buildSmithingDebug(Player player) {
        return List.of("§7Smithing debug is not enabled in this build.");
    }

    private ItemStack resolveCustomSmithingResult(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (matchesVaneReinforcedElytraSmithing(template, equipment, mineral)) {
            return createVaneReinforcedElytra(equipment);
        }
        if (matchesVaneNetheriteSickleSmithing(template, equipment, mineral)) {
            return createVaneNetheriteSickle(equipment);
        }
        if (matchesArmoredNetheriteSourceSmithing(template, equipment, mineral)) {
            return createArmoredNetheriteElytra(equipment);
        }
        if (matchesArmoredNetheriteUpgradeSmithing(template, equipment, mineral)) {
            return createArmoredNetheriteElytra(equipment);
        }
        if (matchesArmoredElytraSmithing(template, equipment, mineral)) {
            return createArmoredElytra(equipment);
        }
        if (matchesVaneBackpackSmithing(template, equipment, mineral)) {
            return createVaneBackpack(equipment);
        }
        if (matchesEnderBackpackSmithing(template, equipment, mineral)) {
            return createEnderBackpack();
        }
        return null;
    }

    private boolean matchesVaneReinforcedElytraSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isVaneAvailable()) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return false;
        }
        if (isAir(equipment) || equipment.getType() != Material.ELYTRA) {
            return false;
        }
        if (isAir(mineral) || mineral.getType() != Material.NETHERITE_INGOT) {
            return false;
        }
        return !isArmoredElytra(equipment) && !isVaneReinforcedElytra(equipment);
    }

    private boolean matchesVaneNetheriteSickleSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isVaneAvailable()) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return false;
        }
        if (isAir(equipment) || equipment.getType() != Material.DIAMOND_HOE) {
            return false;
        }
        if (isAir(mineral) || mineral.getType() != Material.NETHERITE_INGOT) {
            return false;
        }
        return isVaneDiamondSickle(equipment);
    }

    private boolean matchesArmoredNetheriteSourceSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isArmoredElytraFeatureEnabled(getConfig())) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.LEATHER_CHESTPLATE) {
            return false;
        }
        if (isAir(equipment) || equipment.getType() != Material.ELYTRA) {
            return false;
        }
        if (isAir(mineral) || mineral.getType() != Material.NETHER_STAR) {
            return false;
        }
        return !isArmoredElytra(equipment) && isNetheriteElytraSource(equipment);
    }

    private boolean matchesArmoredElytraSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isArmoredElytraFeatureEnabled(getConfig())) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.LEATHER_CHESTPLATE) {
            return false;
        }
        if (isAir(equipment) || equipment.getType() != Material.ELYTRA) {
            return false;
        }
        if (isAir(mineral) || mineral.getType() != Material.NETHER_STAR) {
            return false;
        }
        return !isArmoredElytra(equipment);
    }

    private boolean matchesArmoredNetheriteUpgradeSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isArmoredElytraFeatureEnabled(getConfig())) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return false;
        }
        if (isAir(equipment) || !isArmoredElytra(equipment)) {
            return false;
        }
        if (isAir(mineral) || mineral.getType() != Material.NETHERITE_INGOT) {
            return false;
        }
        return !"netherite".equalsIgnoreCase(getArmoredElytraVariant(equipment));
    }

    private boolean matchesEnderBackpackSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isEnderBackpackFeatureEnabled(getConfig())) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.LEATHER_CHESTPLATE) {
            return false;
        }
        if (isAir(equipment) || equipment.getType() != Material.ENDER_CHEST) {
            return false;
        }
        return !isAir(mineral) && mineral.getType() == Material.ECHO_SHARD;
    }

    private boolean matchesVaneBackpackSmithing(ItemStack template, ItemStack equipment, ItemStack mineral) {
        if (!isVaneAvailable()) {
            return false;
        }
        if (isAir(template) || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return false;
        }
        if (isAir(equipment) || !Tag.SHULKER_BOXES.isTagged(equipment.getType())) {
            return false;
        }
        return !isAir(mineral) && mineral.getType() == Material.LEATHER_CHESTPLATE;
    }

    private boolean isOurCustomSmithingResult(ItemStack stack) {
        return isEnderBackpack(stack) || isArmoredElytra(stack);
    }

    @EventHandler (priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSmithItem(SmithItemEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }

        SmithingInventory inventory = e.getInventory();
        ItemStack template = inventory.getInputTemplate();
        ItemStack equipment = inventory.getInputEquipment();
        ItemStack mineral = inventory.getInputMineral();
        ItemStack result = resolveCustomSmithingResult(template, equipment, mineral);
        if (isAir(result)) {
            return;
        }

        boolean armoredUpgrade = matchesArmoredNetheriteUpgradeSmithing(template, equipment, mineral);
        boolean armoredNetheriteSource = matchesArmoredNetheriteSourceSmithing(template, equipment, mineral);
        boolean armored = matchesArmoredElytraSmithing(template, equipment, mineral);
        boolean backpack = matchesEnderBackpackSmithing(template, equipment, mineral);
        boolean vaneReinforced = matchesVaneReinforcedElytraSmithing(template, equipment, mineral);
        boolean vaneNetheriteSickle = matchesVaneNetheriteSickleSmithing(template, equipment, mineral);
        boolean vaneBackpack = matchesVaneBackpackSmithing(template, equipment, mineral);
        if (!armoredUpgrade && !armoredNetheriteSource && !armored && !backpack && !vaneReinforced && !vaneNetheriteSickle && !vaneBackpack) {
            return;
        }

        e.setCancelled(true);
        decrementSmithingSlot(inventory, 0);
        decrementSmithingSlot(inventory, 1);
        decrementSmithingSlot(inventory, 2);
        inventory.setResult(null);

        giveAnvilResult(player, e, result.clone());
        Bukkit.getScheduler().runTask(this, player::updateInventory);
    }

    private void decrementSmithingSlot(Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (isAir(stack)) {
            inventory.setItem(slot, null);
            return;
        }
        if (stack.getAmount() <= 1) {
            inventory.setItem(slot, null);
            return;
        }
        ItemStack updated = stack.clone();
        updated.setAmount(updated.getAmount() - 1);
        inventory.setItem(slot, updated);
    }

    @EventHandler
    public void onEntityDeathDropNameTag(EntityDeathEvent e) {
        if (!cfgBool(getConfig(), "mechanics.name_tag_drop.enabled", true, "mechanics.name_tag_drop")) return;
        LivingEntity entity = e.getEntity();
        if (entity.getCustomName() == null || entity.getCustomName().isEmpty()) return;

        double chance = cfgDouble(getConfig(), "mechanics.name_tag_drop.chance", 1.0, "mechanics.name_tag_drop_chance");
        if (Math.random() < chance) {
            ItemStack tag = new ItemStack(Material.NAME_TAG);
            ItemMeta meta = tag.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(entity.getCustomName());
                tag.setItemMeta(meta);
                e.getDrops().add(tag);
            }
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent e) {
        if (!cfgBool(getConfig(), "mechanics.cauldron.enabled", true)) return;

        Item item = e.getItemDrop();
        new BukkitRunnable() {
            public void run() {
                if (item.isDead() || !item.isValid()) return;
                Block block = item.getLocation().getBlock();
                if (block.getType() != Material.WATER_CAULDRON) return;
                if (!(block.getBlockData() instanceof Levelled)) return;
                Levelled cauldron = (Levelled) block.getBlockData();
                if (cauldron.getLevel() <= 0) return;

                ItemStack stack = item.getItemStack();
                if (stack == null || stack.getType() == Material.AIR) return;

                Material result = null;
                if (stack.getType().name().endsWith("CONCRETE_POWDER"))
                    result = getConcreteFromPowder(stack.getType());
                else if (stack.getType() == Material.DIRT)
                    result = Material.MUD;
                if (result == null) return;

                final ItemStack original = stack.clone();
                final Material finalResult = result;
                final Block finalBlock = block;
                final int startLevel = cauldron.getLevel();

                item.remove();

                new BukkitRunnable() {
                    public void run() {
                        ItemStack newStack = new ItemStack(finalResult, original.getAmount());
                        finalBlock.getWorld().dropItemNaturally(finalBlock.getLocation().add(0.5, 1.0, 0.5), newStack);

                        if (cfgBool(getConfig(), "mechanics.cauldron.lower_water", true)) {
                            BlockData currentData = finalBlock.getBlockData();
                            if (currentData instanceof Levelled) {
                                Levelled currentLevelled = (Levelled) currentData;
                                int current = currentLevelled.getLevel();
                                if (current > 1) {
                                    currentLevelled.setLevel(current - 1);
                                    finalBlock.setBlockData(currentLevelled);
                                } else {
                                    finalBlock.setType(Material.CAULDRON);
                                }
                            } else {
                                if (startLevel > 1) {
                                    cauldron.setLevel(startLevel - 1);
                                    finalBlock.setBlockData(cauldron);
                                } else {
                                    finalBlock.setType(Material.CAULDRON);
                                }
                            }
                        }

                        if (cfgBool(getConfig(), "mechanics.cauldron.sounds", true)) {
                            Sound sound = parseEnum(Sound.class, cfgString(getConfig(), "mechanics.cauldron.sound", "BLOCK_LAVA_EXTINGUISH"), Sound.BLOCK_LAVA_EXTINGUISH);
                            float volume = (float) cfgDouble(getConfig(), "mechanics.cauldron.sound_volume", 0.6);
                            float pitch = (float) cfgDouble(getConfig(), "mechanics.cauldron.sound_pitch", 1.1);
                            finalBlock.getWorld().playSound(finalBlock.getLocation(), sound, volume, pitch);
                        }

                        if (cfgBool(getConfig(), "mechanics.cauldron.particles", true)) {
                            Particle particle = parseParticle(cfgString(getConfig(), "mechanics.cauldron.particle", "WATER_DROP"),
                                    "WATER_DROP", "WATER_SPLASH", "WATER_WAKE", "SMOKE_NORMAL");
                            if (particle != null) {
                                finalBlock.getWorld().spawnParticle(
                                        particle,
                                        finalBlock.getLocation().add(0.5, 1.0, 0.5),
                                        cfgInt(getConfig(), "mechanics.cauldron.particle_count", 20),
                                        0.25, 0.15, 0.25, 0.02
                                );
                            }
                        }
                    }
                }.runTaskLater(StonecutterPlus.this, cfgInt(getConfig(), "mechanics.cauldron.delay", 60));
            }
        }.runTaskLater(this, 5L);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (tryDropMiniBlocks(e)) {
            return;
        }
        if (!cfgBool(getConfig(), "mechanics.silk_touch_budding_amethyst.enabled", true, "mechanics.silk_touch_budding_amethyst")) return;

        Block block = e.getBlock();
        if (block.getType() != Material.BUDDING_AMETHYST) return;

        Player p = e.getPlayer();
        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool == null || !tool.containsEnchantment(Enchantment.SILK_TOUCH)) return;
        if (p.getGameMode() == GameMode.CREATIVE) return;

        e.setDropItems(false);
        block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.BUDDING_AMETHYST));
    }

    private boolean tryDropMiniBlocks(BlockBreakEvent e) {
        if (!isMiniBlocksEnabled()) {
            return false;
        }
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE) {
            return false;
        }

        ItemStack tool = e.getPlayer().getInventory().getItemInMainHand();
        if (isAir(tool) || !MINI_BLOCKS_TOOLS.contains(tool.getType())) {
            return false;
        }
        if (!hasMiniBlocksEnchant(tool)) {
            return false;
        }
        ensureMiniBlocksVisuals(tool, e.getPlayer());

        Collection<ItemStack> vanillaDrops = e.getBlock().getDrops(tool, e.getPlayer());
        if (vanillaDrops.isEmpty()) {
            return false;
        }

        List<ItemStack> convertedDrops = new ArrayList<>();
        boolean changed = false;
        for (ItemStack vanillaDrop : vanillaDrops) {
            if (isAir(vanillaDrop)) {
                continue;
            }
            MiniBlockDefinition definition = miniBlockDefinitions.get(vanillaDrop.getType());
            if (definition == null) {
                convertedDrops.add(vanillaDrop.clone());
                continue;
            }
            changed = true;
            int totalAmount = Math.max(1, vanillaDrop.getAmount()) * Math.max(1, definition.count());
            while (totalAmount > 0) {
                int stackAmount = Math.min(64, totalAmount);
                ItemStack drop = createMiniBlockHead(definition);
                if (isAir(drop)) {
                    convertedDrops.add(vanillaDrop.clone());
                    changed = false;
                    break;
                }
                drop.setAmount(stackAmount);
                convertedDrops.add(drop);
                totalAmount -= stackAmount;
            }
        }
        if (!changed) {
            return false;
        }

        e.setDropItems(false);
        for (ItemStack drop : convertedDrops) {
            if (!isAir(drop)) {
                e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), drop);
            }
        }
        return true;
    }

}
