package me.fenravia.stonecutterplus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private void ensureMiniBlocksVisuals(ItemStack tool, Player player) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean changed = false;
        if (!meta.hasEnchantmentGlintOverride() || !Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
            meta.setEnchantmentGlintOverride(true);
            changed = true;
        }
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String russianLine = translateColorString("&bМини-блоки I");
        String englishLine = translateColorString("&bMini Blocks I");
        if (lore.remove(englishLine)) {
            changed = true;
        }
        if (!lore.contains(russianLine)) {
            lore.add(russianLine);
            changed = true;
        }
        if (!meta.getPersistentDataContainer().has(key("mini_blocks_tool"), PersistentDataType.BYTE)) {
            meta.getPersistentDataContainer().set(key("mini_blocks_tool"), PersistentDataType.BYTE, (byte) 1);
            changed = true;
        }
        if (changed) {
            meta.setLore(lore);
            tool.setItemMeta(meta);
            player.updateInventory();
        }
    }

    @EventHandler
    public void onCraftDispenserToDropper(CraftItemEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(e.getRecipe() instanceof Keyed keyed)) {
            return;
        }
        if (!key("dispenser_to_dropper").equals(keyed.getKey())) {
            return;
        }
        // One bow is returned per dispenser consumed by the craft.
        int bowAmount = e.isShiftClick() ? countMaterialInMatrix(e.getInventory().getMatrix(), Material.DISPENSER) : 1;
        if (bowAmount <= 0) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> {
            HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(new ItemStack(Material.BOW, bowAmount));
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        });
    }

    private record HeadChanceProfile(double unenchantedChance, double baseChance, double perLootingLevel) {
    }

    private enum HeadChanceTier {
        ORDINARY,
        RARE,
        STRONG
    }

    private record HeadDefinition(
            EntityType entityType,
            String displayName,
            String textureUrl,
            HeadChanceTier tier
    ) {
    }

    private record MiniBlockDefinition(Material sourceMaterial, int count, String displayName, String textureUrl) {
    }

    private record ResourcePackOffer(
            boolean enabled,
            boolean required,
            int joinDelayTicks,
            String prompt,
            String url,
            byte[] hashBytes
    ) {
        private ResourcePackOffer {
            hashBytes = hashBytes == null ? null : hashBytes.clone();
        }

        static ResourcePackOffer disabled() {
            return new ResourcePackOffer(false, false, 0, "", "", null);
        }

        boolean ready() {
            return enabled && url != null && !url.isBlank();
        }

        String promptOrNull() {
            return prompt == null || prompt.isBlank() ? null : prompt;
        }

        byte[] hashCopy() {
            return hashBytes == null ? null : hashBytes.clone();
        }
    }

    private record SuspiciousStewRecipe(Material flower, PotionEffectType effect, int durationTicks) {
    }

    private record ManagedDatapack(String token, boolean changed) {
    }

    private enum WoodSet {
        OAK("oak",
                true,
                Material.OAK_LOG, Material.STRIPPED_OAK_LOG, Material.OAK_WOOD, Material.STRIPPED_OAK_WOOD,
                Material.OAK_PLANKS, Material.OAK_SLAB, Material.OAK_STAIRS, Material.OAK_FENCE,
                Material.OAK_FENCE_GATE, Material.OAK_DOOR, Material.OAK_TRAPDOOR, Material.OAK_SIGN,
                Material.OAK_HANGING_SIGN, Material.OAK_BUTTON, Material.OAK_PRESSURE_PLATE, Material.OAK_BOAT),
        SPRUCE("spruce",
                true,
                Material.SPRUCE_LOG, Material.STRIPPED_SPRUCE_LOG, Material.SPRUCE_WOOD, Material.STRIPPED_SPRUCE_WOOD,
                Material.SPRUCE_PLANKS, Material.SPRUCE_SLAB, Material.SPRUCE_STAIRS, Material.SPRUCE_FENCE,
                Material.SPRUCE_FENCE_GATE, Material.SPRUCE_DOOR, Material.SPRUCE_TRAPDOOR, Material.SPRUCE_SIGN,
                Material.SPRUCE_HANGING_SIGN, Material.SPRUCE_BUTTON, Material.SPRUCE_PRESSURE_PLATE, Material.SPRUCE_BOAT),
        BIRCH("birch",
                true,
                Material.BIRCH_LOG, Material.STRIPPED_BIRCH_LOG, Material.BIRCH_WOOD, Material.STRIPPED_BIRCH_WOOD,
                Material.BIRCH_PLANKS, Material.BIRCH_SLAB, Material.BIRCH_STAIRS, Material.BIRCH_FENCE,
                Material.BIRCH_FENCE_GATE, Material.BIRCH_DOOR, Material.BIRCH_TRAPDOOR, Material.BIRCH_SIGN,
                Material.BIRCH_HANGING_SIGN, Material.BIRCH_BUTTON, Material.BIRCH_PRESSURE_PLATE, Material.BIRCH_BOAT),
        JUNGLE("jungle",
                true,
                Material.JUNGLE_LOG, Material.STRIPPED_JUNGLE_LOG, Material.JUNGLE_WOOD, Material.STRIPPED_JUNGLE_WOOD,
                Material.JUNGLE_PLANKS, Material.JUNGLE_SLAB, Material.JUNGLE_STAIRS, Material.JUNGLE_FENCE,
                Material.JUNGLE_FENCE_GATE, Material.JUNGLE_DOOR, Material.JUNGLE_TRAPDOOR, Material.JUNGLE_SIGN,
                Material.JUNGLE_HANGING_SIGN, Material.JUNGLE_BUTTON, Material.JUNGLE_PRESSURE_PLATE, Material.JUNGLE_BOAT),
        ACACIA("acacia",
                true,
                Material.ACACIA_LOG, Material.STRIPPED_ACACIA_LOG, Material.ACACIA_WOOD, Material.STRIPPED_ACACIA_WOOD,
                Material.ACACIA_PLANKS, Material.ACACIA_SLAB, Material.ACACIA_STAIRS, Material.ACACIA_FENCE,
                Material.ACACIA_FENCE_GATE, Material.ACACIA_DOOR, Material.ACACIA_TRAPDOOR, Material.ACACIA_SIGN,
                Material.ACACIA_HANGING_SIGN, Material.ACACIA_BUTTON, Material.ACACIA_PRESSURE_PLATE, Material.ACACIA_BOAT),
        DARK_OAK("dark_oak",
                true,
                Material.DARK_OAK_LOG, Material.STRIPPED_DARK_OAK_LOG, Material.DARK_OAK_WOOD, Material.STRIPPED_DARK_OAK_WOOD,
                Material.DARK_OAK_PLANKS, Material.DARK_OAK_SLAB, Material.DARK_OAK_STAIRS, Material.DARK_OAK_FENCE,
                Material.DARK_OAK_FENCE_GATE, Material.DARK_OAK_DOOR, Material.DARK_OAK_TRAPDOOR, Material.DARK_OAK_SIGN,
                Material.DARK_OAK_HANGING_SIGN, Material.DARK_OAK_BUTTON, Material.DARK_OAK_PRESSURE_PLATE, Material.DARK_OAK_BOAT),
        MANGROVE("mangrove",
                true,
                Material.MANGROVE_LOG, Material.STRIPPED_MANGROVE_LOG, Material.MANGROVE_WOOD, Material.STRIPPED_MANGROVE_WOOD,
                Material.MANGROVE_PLANKS, Material.MANGROVE_SLAB, Material.MANGROVE_STAIRS, Material.MANGROVE_FENCE,
                Material.MANGROVE_FENCE_GATE, Material.MANGROVE_DOOR, Material.MANGROVE_TRAPDOOR, Material.MANGROVE_SIGN,
                Material.MANGROVE_HANGING_SIGN, Material.MANGROVE_BUTTON, Material.MANGROVE_PRESSURE_PLATE, Material.MANGROVE_BOAT),
        CHERRY("cherry",
                true,
                Material.CHERRY_LOG, Material.STRIPPED_CHERRY_LOG, Material.CHERRY_WOOD, Material.STRIPPED_CHERRY_WOOD,
                Material.CHERRY_PLANKS, Material.CHERRY_SLAB, Material.CHERRY_STAIRS, Material.CHERRY_FENCE,
                Material.CHERRY_FENCE_GATE, Material.CHERRY_DOOR, Material.CHERRY_TRAPDOOR, Material.CHERRY_SIGN,
                Material.CHERRY_HANGING_SIGN, Material.CHERRY_BUTTON, Material.CHERRY_PRESSURE_PLATE, Material.CHERRY_BOAT),
        CRIMSON("crimson",
                false,
                Material.CRIMSON_STEM, Material.STRIPPED_CRIMSON_STEM, Material.CRIMSON_HYPHAE, Material.STRIPPED_CRIMSON_HYPHAE,
                Material.CRIMSON_PLANKS, Material.CRIMSON_SLAB, Material.CRIMSON_STAIRS, Material.CRIMSON_FENCE,
                Material.CRIMSON_FENCE_GATE, Material.CRIMSON_DOOR, Material.CRIMSON_TRAPDOOR, Material.CRIMSON_SIGN,
                Material.CRIMSON_HANGING_SIGN, Material.CRIMSON_BUTTON, Material.CRIMSON_PRESSURE_PLATE, null),
        WARPED("warped",
                false,
                Material.WARPED_STEM, Material.STRIPPED_WARPED_STEM, Material.WARPED_HYPHAE, Material.STRIPPED_WARPED_HYPHAE,
                Material.WARPED_PLANKS, Material.WARPED_SLAB, Material.WARPED_STAIRS, Material.WARPED_FENCE,
                Material.WARPED_FENCE_GATE, Material.WARPED_DOOR, Material.WARPED_TRAPDOOR, Material.WARPED_SIGN,
                Material.WARPED_HANGING_SIGN, Material.WARPED_BUTTON, Material.WARPED_PRESSURE_PLATE, null);

        final String key;
        final boolean isRealLog;
        final Material log;
        final Material strippedLog;
        final Material wood;
        final Material strippedWood;
        final Material planks;
        final Material slab;
        final Material stairs;
        final Material fence;
        final Material gate;
        final Material door;
        final Material trapdoor;
        final Material sign;
        final Material hangingSign;
        final Material button;
        final Material pressurePlate;
        final Material boat;

        WoodSet(String key, boolean isRealLog, Material log, Material strippedLog, Material wood, Material strippedWood,
                Material planks, Material slab, Material stairs, Material fence, Material gate, Material door,
                Material trapdoor, Material sign, Material hangingSign, Material button, Material pressurePlate, Material boat) {
            this.key = key;
            this.isRealLog = isRealLog;
            this.log = log;
            this.strippedLog = strippedLog;
            this.wood = wood;
            this.strippedWood = strippedWood;
            this.planks = planks;
            this.slab = slab;
            this.stairs = stairs;
            this.fence = fence;
            this.gate = gate;
            this.door = door;
            this.trapdoor = trapdoor;
            this.sign = sign;
            this.hangingSign = hangingSign;
            this.button = button;
            this.pressurePlate = pressurePlate;
            this.boat = boat;
        }
    }

    private record StrictCost(int inputPerOneOutput, boolean enforced) {
    }
}
