package me.fenravia.stonecutterplus;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private static final String TWO_BY_TWO_COLOR = "§e";
    private static final long TWO_BY_TWO_HINT_COOLDOWN_MS = 20_000L;
    private final Map<EntityType, HeadDefinition> customHeadDefinitions = new EnumMap<>(EntityType.class);
    private final Map<UUID, Long> lastTwoByTwoHintAt = new HashMap<>();

    private record HeadDefinition(EntityType entityType, String displayName, String textureUrl, HeadChanceTier tier) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeathHeads(EntityDeathEvent e) {
        if (!isHeadsFeatureEnabled(getConfig())) {
            return;
        }
        if (isAllMobHeadsDatapackConfigured()) {
            return;
        }
        if (customHeadDefinitions.isEmpty()) {
            return;
        }
        if (hasHeadDrop(e.getDrops())) {
            return;
        }

        LivingEntity entity = e.getEntity();
        HeadDefinition definition = customHeadDefinitions.get(entity.getType());
        if (definition == null) {
            return;
        }

        if (wasKilledByChargedCreeper(entity)) {
            ItemStack head = createCustomHead(definition);
            if (!isAir(head)) {
                e.getDrops().add(head);
            }
            return;
        }

        Player killer = entity.getKiller();
        if (killer == null) {
            return;
        }

        int lootingLevel = 0;
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (!isAir(weapon)) {
            lootingLevel = weapon.getEnchantmentLevel(Enchantment.LOOTING);
        }

        if (Math.random() < resolveHeadDropChance(definition.tier(), lootingLevel)) {
            ItemStack head = createCustomHead(definition);
            if (!isAir(head)) {
                e.getDrops().add(head);
            }
        }
    }

    private boolean isAllMobHeadsDatapackConfigured() {
        if (!isDatapacksFeatureEnabled(getConfig()) || !isHeadsFeatureEnabled(getConfig())) {
            return false;
        }
        for (String rawPath : cfgStringList(getConfig(), "datapacks.source_paths")) {
            if (rawPath == null || rawPath.isBlank()) {
                continue;
            }
            if (isAllMobHeadsToken(normalizePackToken(rawPath))) {
                return true;
            }
        }
        return false;
    }

    private boolean wasKilledByChargedCreeper(LivingEntity entity) {
        if (!(entity.getLastDamageCause() instanceof EntityDamageByEntityEvent damageByEntity)) {
            return false;
        }
        if (damageByEntity.getDamager() instanceof Creeper creeper) {
            return creeper.isPowered();
        }
        return false;
    }

    @EventHandler
    public void onEntitySpawn(CreatureSpawnEvent e) {
        checkAndSetSilent(e.getEntity());
    }

    @EventHandler
    public void onEntityTame(EntityTameEvent e) {
        checkAndSetSilent(e.getEntity());
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent e) {
        if (!cfgBool(getConfig(), "mechanics.silence_tag.enabled", true)) {
            return;
        }
        if (e.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (e.getRightClicked() instanceof LivingEntity entity) {
            ItemStack item = e.getPlayer().getInventory().getItemInMainHand();
            if (item != null && item.getType() == Material.NAME_TAG && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    String name = meta.getDisplayName();
                    List<String> silenceNames = cfgStringList(getConfig(), "mechanics.silence_tag.names");
                    if (silenceNames.contains(name)) {
                        entity.setSilent(true);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerUseEnderBackpack(PlayerInteractEvent e) {
        if (!isEnderBackpackFeatureEnabled(getConfig())) {
            return;
        }
        if (e.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!e.getAction().name().contains("RIGHT_CLICK")) {
            return;
        }

        ItemStack item = e.getItem();
        if (!isEnderBackpack(item)) {
            return;
        }

        e.setCancelled(true);
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setUseItemInHand(Event.Result.DENY);
        e.getPlayer().openInventory(e.getPlayer().getEnderChest());
    }

    private void checkAndSetSilent(LivingEntity entity) {
        if (!cfgBool(getConfig(), "mechanics.silence_tag.enabled", true)) {
            return;
        }

        if (entity.getCustomName() != null) {
            List<String> silenceNames = cfgStringList(getConfig(), "mechanics.silence_tag.names");
            if (silenceNames.contains(entity.getCustomName())) {
                entity.setSilent(true);
            }
        }
    }

    private int getDisenchantCost(ItemStack stack) {
        int configured = cfgInt(getConfig(), "mechanics.disenchant.cost", 0);
        if (configured > 0) {
            return configured;
        }
        return stack.getEnchantments().values().stream().mapToInt(Integer::intValue).sum();
    }

    private int getAnvilCostCap() {
        return Math.max(1, cfgInt(getConfig(), "mechanics.anvil_unlimited.max_cost", 39));
    }

    private int clampAnvilCost(int cost) {
        return Math.max(0, Math.min(cost, getAnvilCostCap()));
    }

    private int getAnvilBypassMaxCost() {
        return Integer.MAX_VALUE;
    }

    private boolean isUnlimitedAnvilEnabled() {
        return cfgBool(getConfig(), "mechanics.anvil_unlimited.enabled", true, "mechanics.anvil_unlimited");
    }

    private int getCurrentAnvilRepairCost(Inventory inventory, InventoryView view) {
        int repairCost = 0;
        if (inventory instanceof AnvilInventory anvilInventory) {
            repairCost = anvilInventory.getRepairCost();
        }
        if (view instanceof AnvilView anvilView) {
            repairCost = Math.max(repairCost, anvilView.getRepairCost());
        }
        return repairCost;
    }

    private void applyAnvilBypassLimit(Inventory inventory, InventoryView view) {
        int bypass = getAnvilBypassMaxCost();
        if (inventory instanceof AnvilInventory anvilInventory) {
            anvilInventory.setMaximumRepairCost(bypass);
        }
        trySetMaximumRepairCost(inventory, bypass);
        trySetMaximumRepairCost(view, bypass);
        if (view instanceof AnvilView anvilView) {
            anvilView.setMaximumRepairCost(bypass);
        }
    }

    private void applyAnvilRepairCost(PrepareAnvilEvent event, int repairCost) {
        applyAnvilRepairCost(event.getInventory(), event.getView(), repairCost, true);
    }

    private void applyAnvilRepairCost(AnvilInventory inventory, InventoryView view, int repairCost,
            boolean setRepairItemCount) {
        int clamped = clampAnvilCost(repairCost);
        applyAnvilBypassLimit(inventory, view);
        if (inventory != null) {
            inventory.setRepairCost(clamped);
            if (setRepairItemCount) {
                inventory.setRepairCostAmount(1);
            }
        }
        if (view instanceof AnvilView anvilView) {
            anvilView.setRepairCost(clamped);
            if (setRepairItemCount) {
                anvilView.setRepairItemCountCost(1);
            }
        }
    }

    private void giveOrDropItem(Player player, ItemStack item) {
        if (isAir(item)) {
            return;
        }
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    private void setAnvilInventoryState(Inventory inventory, ItemStack firstItem, ItemStack secondItem,
            ItemStack resultItem) {
        if (inventory instanceof AnvilInventory anvilInventory) {
            anvilInventory.setFirstItem(isAir(firstItem) ? null : firstItem);
            anvilInventory.setSecondItem(isAir(secondItem) ? null : secondItem);
            anvilInventory.setResult(isAir(resultItem) ? null : resultItem);
            return;
        }

        inventory.setItem(0, isAir(firstItem) ? null : firstItem);
        inventory.setItem(1, isAir(secondItem) ? null : secondItem);
        inventory.setItem(2, isAir(resultItem) ? null : resultItem);
    }

    private boolean isAir(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR;
    }

    private boolean prepareMiniBlocksAnvil(PrepareAnvilEvent e) {
        if (!isMiniBlocksEnabled()) {
            return false;
        }

        ItemStack first = e.getInventory().getItem(0);
        ItemStack second = e.getInventory().getItem(1);
        if (isAir(first) || isAir(second)) {
            return false;
        }
        if (!isMiniBlocksBook(second) || !canApplyMiniBlocks(first)) {
            return false;
        }

        ItemStack result = applyMiniBlocksEnchant(first);
        e.setResult(result);
        int cost = Math.max(1, cfgInt(getConfig(), "mechanics.mini_blocks.anvil_cost", 8));
        applyAnvilRepairCost(e, cost);
        if (e.getView().getPlayer() instanceof Player player) {
            AnvilInventory inventory = e.getInventory();
            InventoryView view = e.getView();
            Bukkit.getScheduler().runTask(this, () -> {
                applyAnvilRepairCost(inventory, view, cost, true);
                player.updateInventory();
            });
        }
        return true;
    }

    private boolean prepareArmoredElytraBookAnvil(PrepareAnvilEvent e) {
        if (!isArmoredElytraFeatureEnabled(getConfig())) {
            return false;
        }

        ItemStack first = e.getInventory().getItem(0);
        ItemStack second = e.getInventory().getItem(1);
        if (!isArmoredElytra(first) || isAir(second) || second.getType() != Material.ENCHANTED_BOOK) {
            return false;
        }
        if (!(second.getItemMeta() instanceof EnchantmentStorageMeta bookMeta)) {
            return false;
        }
        if (bookMeta.getStoredEnchants().isEmpty()) {
            return false;
        }

        ItemStack previewChestplate = new ItemStack(Material.NETHERITE_CHESTPLATE);
        Map<Enchantment, Integer> toApply = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : bookMeta.getStoredEnchants().entrySet()) {
            Enchantment enchantment = entry.getKey();
            if (!CHESTPLATE_BOOK_ENCHANTS.contains(enchantment)) {
                if (!enchantment.canEnchantItem(previewChestplate) && !enchantment.canEnchantItem(first)) {
                    continue;
                }
            }
            if (conflictsWithExisting(first, enchantment)) {
                continue;
            }
            toApply.put(enchantment, entry.getValue());
        }
        if (toApply.isEmpty()) {
            return false;
        }

        ItemStack result = first.clone();
        for (Map.Entry<Enchantment, Integer> entry : toApply.entrySet()) {
            int current = result.getEnchantmentLevel(entry.getKey());
            int target = current == entry.getValue()
                    ? Math.min(entry.getKey().getMaxLevel(), current + 1)
                    : Math.max(current, entry.getValue());
            result.addUnsafeEnchantment(entry.getKey(), target);
        }

        e.setResult(result);
        int cost = toApply.values().stream().mapToInt(Integer::intValue).sum();
        applyAnvilRepairCost(e, Math.max(1, cost));
        if (e.getView().getPlayer() instanceof Player player) {
            AnvilInventory inventory = e.getInventory();
            InventoryView view = e.getView();
            Bukkit.getScheduler().runTask(this, () -> {
                applyAnvilRepairCost(inventory, view, Math.max(1, cost), true);
                player.updateInventory();
            });
        }
        return true;
    }

    private boolean conflictsWithExisting(ItemStack stack, Enchantment enchantment) {
        for (Enchantment existing : stack.getEnchantments().keySet()) {
            if (existing == enchantment) {
                continue;
            }
            if (existing.conflictsWith(enchantment) || enchantment.conflictsWith(existing)) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        if (prepareMiniBlocksAnvil(e)) {
            return;
        }
        if (prepareArmoredElytraBookAnvil(e)) {
            return;
        }
        if (!isDisenchantFeatureEnabled(getConfig())) {
            return;
        }

        ItemStack first = e.getInventory().getItem(0);
        ItemStack second = e.getInventory().getItem(1);
        if (first == null || second == null) {
            return;
        }
        if (first.getType() == Material.AIR || second.getType() == Material.AIR) {
            return;
        }

        if (second.getType() != Material.BOOK) {
            return;
        }

        if (!first.hasItemMeta() || !first.getItemMeta().hasEnchants()) {
            return;
        }

        ItemStack result = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) result.getItemMeta();
        if (meta == null) {
            return;
        }
        for (Map.Entry<Enchantment, Integer> entry : first.getEnchantments().entrySet()) {
            meta.addStoredEnchant(entry.getKey(), entry.getValue(), true);
        }
        result.setItemMeta(meta);
        e.setResult(result);
        int cost = getDisenchantCost(first);
        applyAnvilRepairCost(e, cost);
        if (e.getView().getPlayer() instanceof Player player) {
            AnvilInventory inventory = e.getInventory();
            InventoryView view = e.getView();
            Bukkit.getScheduler().runTask(this, () -> {
                applyAnvilRepairCost(inventory, view, cost, true);
                player.updateInventory();
            });
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAnvilBypassClick(InventoryClickEvent e) {
        if (!isUnlimitedAnvilEnabled()) {
            return;
        }
        if (e.getView().getTopInventory().getType() != InventoryType.ANVIL) {
            return;
        }
        applyAnvilBypassLimit(e.getView().getTopInventory(), e.getView());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvilOpen(InventoryOpenEvent e) {
        if (!isUnlimitedAnvilEnabled()) {
            return;
        }
        if (e.getView().getTopInventory().getType() != InventoryType.ANVIL) {
            return;
        }

        applyAnvilBypassLimit(e.getView().getTopInventory(), e.getView());
        if (e.getPlayer() instanceof Player player) {
            Bukkit.getScheduler().runTask(this, () -> {
                if (player.getOpenInventory().getTopInventory().getType() != InventoryType.ANVIL) {
                    return;
                }
                applyAnvilBypassLimit(player.getOpenInventory().getTopInventory(), player.getOpenInventory());
                player.updateInventory();
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInventoryOpenHint(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player player)) {
            return;
        }
        InventoryType topType = e.getView().getTopInventory().getType();
        if (topType != InventoryType.CRAFTING && topType != InventoryType.WORKBENCH) {
            return;
        }
        if (!isCraftingTableFeatureEnabled(getConfig())) {
            return;
        }
        if (!isTwoByTwoFeatureEnabled(getConfig())) {
            return;
        }

        ConfigurationSection crafting = getConfig().getConfigurationSection("crafting");
        if (crafting == null) {
            return;
        }
        if (!crafting.getBoolean("bread", true)
                && !crafting.getBoolean("paper", true)
                && !crafting.getBoolean("bucket", true)
                && !crafting.getBoolean("bowl", true)) {
            return;
        }

        Bukkit.getScheduler().runTask(this, () -> {
            if (!player.isOnline()) {
                return;
            }
            InventoryType currentTop = player.getOpenInventory().getTopInventory().getType();
            if (currentTop == InventoryType.CRAFTING) {
                syncTwoByTwoRecipeDiscovery(player, true);
                player.updateInventory();
                return;
            }
            if (currentTop == InventoryType.WORKBENCH) {
                syncTwoByTwoRecipeDiscovery(player, false);
                player.updateInventory();
            }
        });

        if (topType != InventoryType.CRAFTING) {
            return;
        }

        long now = System.currentTimeMillis();
        Long lastAt = lastTwoByTwoHintAt.get(player.getUniqueId());
        if (lastAt != null && now - lastAt < TWO_BY_TWO_HINT_COOLDOWN_MS) {
            return;
        }
        lastTwoByTwoHintAt.put(player.getUniqueId(), now);

        player.sendMessage(TWO_BY_TWO_COLOR + "2x2-крафты: §fхлеб, бумага, ведро, миска. "
                + "§7Памятка: §f/scp2x2");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorkbenchCloseRestoreTwoByTwo(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) {
            return;
        }
        if (e.getView().getTopInventory().getType() != InventoryType.WORKBENCH) {
            return;
        }
        if (!isCraftingTableFeatureEnabled(getConfig())) {
            return;
        }
        if (!isTwoByTwoFeatureEnabled(getConfig())) {
            return;
        }

        ConfigurationSection crafting = getConfig().getConfigurationSection("crafting");
        if (crafting == null) {
            return;
        }
        if (!crafting.getBoolean("bread", true)
                && !crafting.getBoolean("paper", true)
                && !crafting.getBoolean("bucket", true)
                && !crafting.getBoolean("bowl", true)) {
            return;
        }

        Bukkit.getScheduler().runTask(this, () -> {
            if (!player.isOnline()) {
                return;
            }
            syncTwoByTwoRecipeDiscovery(player, true);
            player.updateInventory();
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilTake(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (e.getInventory().getType() != InventoryType.ANVIL) {
            return;
        }
        if (e.getSlot() != 2) {
            return;
        }
        if (e.getClickedInventory() == null || e.getClickedInventory().getType() != InventoryType.ANVIL) {
            return;
        }

        ItemStack result = e.getCurrentItem();
        if (result == null || result.getType() != Material.ENCHANTED_BOOK) {
            return;
        }

        Inventory inv = e.getInventory();
        if (!(inv instanceof AnvilInventory anvilInventory)) {
            return;
        }
        ItemStack first = anvilInventory.getItem(0);
        ItemStack second = anvilInventory.getItem(1);

        if (first == null || second == null) {
            return;
        }
        if (first.getType() == Material.AIR || second.getType() != Material.BOOK) {
            return;
        }
        if (first.getEnchantments().isEmpty()) {
            return;
        }

        int repairCost = clampAnvilCost(getCurrentAnvilRepairCost(inv, e.getView()));
        if (player.getGameMode() != GameMode.CREATIVE && player.getLevel() < repairCost) {
            e.setCancelled(true);
            player.sendMessage("§cНедостаточно уровней опыта.");
            return;
        }

        e.setCancelled(true);

        ItemStack cleaned = first.clone();
        for (Enchantment ench : new HashSet<>(cleaned.getEnchantments().keySet())) {
            cleaned.removeEnchantment(ench);
        }
        setAnvilInventoryState(inv, cleaned, null, null);

        if (player.getGameMode() != GameMode.CREATIVE && repairCost > 0) {
            player.giveExpLevels(-repairCost);
        }
        giveAnvilResult(player, e, result.clone());

        Bukkit.getScheduler().runTask(this, () -> {
            if (player.getOpenInventory().getTopInventory().getType() != InventoryType.ANVIL) {
                return;
            }
            Inventory currentTop = player.getOpenInventory().getTopInventory();
            setAnvilInventoryState(currentTop, cleaned, null, null);
            applyAnvilBypassLimit(currentTop, player.getOpenInventory());
            player.updateInventory();
        });
    }

}
