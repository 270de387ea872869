package me.fenravia.stonecutterplus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private static final String ADMIN_ITEMS_TITLE = ChatColor.DARK_AQUA + "Предметы StonecutterPlus";
    private static final String TWO_BY_TWO_GUIDE_TITLE = ChatColor.GOLD + "2x2 Крафты";

    private static final List<String> BUNDLED_DATAPACK_RESOURCES = List.of(
            "bundled-datapacks/mini-blocks-v1-1-1-mc-1-21.zip",
            "bundled-datapacks/AllMobHeads_V10.20.zip");
    private static final List<String> DEFAULT_MINI_BLOCKS_LOOT_TABLES = List.of(
            "simple_dungeon",
            "abandoned_mineshaft",
            "stronghold",
            "ancient_city",
            "bastion",
            "fortress",
            "nether_bridge");

    private ResourcePackOffer resourcePackOffer = ResourcePackOffer.disabled();

    private boolean debug;

    private ItemStack createGiveCommandItem(String rawName) {
        String normalized = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");

        return switch (normalized) {
            case "miniblocks", "miniblocksbook", "mini" -> isMiniBlocksEnabled() ? createMiniBlocksBook() : null;
            case "armoredelytra", "elytraarmor", "armorelytra" -> isArmoredElytraFeatureEnabled(getConfig()) ? createArmoredElytra(new ItemStack(Material.ELYTRA)) : null;
            case "armorednetheriteelytra", "netheritearmoredelytra", "armorednetherite", "netheriteelytraarmor" -> {
                if (!isArmoredElytraFeatureEnabled(getConfig())) {
                    yield null;
                }
                ItemStack base = new ItemStack(Material.ELYTRA);
                ItemMeta meta = base.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(7733250);
                    base.setItemMeta(meta);
                }
                yield createArmoredElytra(base);
            }
            case "enderbackpack", "backpack", "enderbag" -> isEnderBackpackFeatureEnabled(getConfig()) ? createEnderBackpack() : null;
            default -> null;
        };
    }

    private Inventory createAdminItemsInventory() {
        Inventory inventory = Bukkit.createInventory(null, 9, ADMIN_ITEMS_TITLE);
        inventory.setItem(1, decorateAdminMenuItem(createMiniBlocksBook(), "&7Нажми, чтобы получить"));
        inventory.setItem(3, decorateAdminMenuItem(createArmoredElytra(new ItemStack(Material.ELYTRA)), "&7Нажми, чтобы получить"));

        ItemStack netheriteBase = new ItemStack(Material.ELYTRA);
        ItemMeta meta = netheriteBase.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(7733250);
            netheriteBase.setItemMeta(meta);
        }
        inventory.setItem(5, decorateAdminMenuItem(createArmoredElytra(netheriteBase), "&7Нажми, чтобы получить"));
        inventory.setItem(7, decorateAdminMenuItem(createEnderBackpack(), "&7Нажми, чтобы получить"));
        return inventory;
    }

    private Inventory createTwoByTwoGuideInventory() {
        Inventory inventory = Bukkit.createInventory(null, 27, TWO_BY_TWO_GUIDE_TITLE);
        inventory.setItem(4, createTwoByTwoGuideInfoItem());
        inventory.setItem(10, createTwoByTwoGuideRecipeItem(Material.BREAD, "&6Хлеб", "&7Ингредиент: &fПшеница", "&7Только в личном &f2x2 &7инвентаре"));
        inventory.setItem(12, createTwoByTwoGuideRecipeItem(Material.PAPER, "&fБумага", "&7Ингредиент: &fСахарный тростник", "&7Результат: &f3 бумаги"));
        inventory.setItem(14, createTwoByTwoGuideRecipeItem(Material.BUCKET, "&fВедро", "&7Ингредиент: &fЖелезный слиток", "&7Работает только в &f2x2"));
        inventory.setItem(16, createTwoByTwoGuideRecipeItem(Material.BOWL, "&6Миска", "&7Ингредиент: &fЛюбые доски", "&7Форма только правая"));
        return inventory;
    }

    private ItemStack createTwoByTwoGuideInfoItem() {
        ItemStack item = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(translateColorString("&e2x2 Рецепты"));
        meta.setLore(List.of(
                translateColorString("&7Эти рецепты работают только"),
                translateColorString("&7в личном инвентаре игрока."),
                translateColorString("&8Форма:"),
                translateColorString("&f[ ] [X]"),
                translateColorString("&f[X] [X]"),
                translateColorString("&8В обычном верстаке они не показываются.")));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createTwoByTwoGuideRecipeItem(Material resultType, String title, String ingredientLine, String extraLine) {
        ItemStack item = new ItemStack(resultType);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(translateColorString(title));
        meta.setLore(List.of(
                translateColorString("&8Форма:"),
                translateColorString("&f[ ] [X]"),
                translateColorString("&f[X] [X]"),
                translateColorString(ingredientLine),
                translateColorString(extraLine)));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack decorateAdminMenuItem(ItemStack item, String extraLoreLine) {
        ItemStack result = item.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return result;
        }
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(translateColorString(extraLoreLine));
        meta.setLore(lore);
        result.setItemMeta(meta);
        return result;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoinCleanup(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        List<String> namespaces = getConfig().getStringList("clean_namespaces");
        if (namespaces.isEmpty()) return;

        Set<NamespacedKey> discovered = new HashSet<>(p.getDiscoveredRecipes());

        boolean changed = false;
        int removed = 0;

        for (NamespacedKey key : discovered) {
            if (key == null) continue;

            String ns = key.getNamespace().toLowerCase(Locale.ROOT);
            if (!namespaces.contains(ns)) continue;

            // удаляем только реально "битые" рецепты:
            // если сервер больше не может найти рецепт по ключу, вызов p.undiscoverRecipe(key)
            if (Bukkit.getRecipe(key) != null) continue;

            p.undiscoverRecipe(key);
            changed = true;
            removed++;
        }

        if (changed && debug) {
            getLogger().info("Очищены битые рецепты у игрока " + p.getName()
                    + " (удалено: " + removed + ", namespaces: " + namespaces + ")");
        }
        normalizeMiniBlocksTools(p);
        scheduleResourcePackOffer(p);
    }

    private void normalizeMiniBlocksTools(Player player) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (isAir(stack)) {
                continue;
            }
            if (!MINI_BLOCKS_TOOLS.contains(stack.getType()) || !hasMiniBlocksEnchant(stack)) {
                continue;
            }
            ensureMiniBlocksVisuals(stack, player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAdminItemsMenuClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!ADMIN_ITEMS_TITLE.equals(e.getView().getTitle())) {
            return;
        }
        e.setCancelled(true);
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(e.getView().getTopInventory())) {
            return;
        }
        ItemStack toGive = switch (e.getRawSlot()) {
            case 1 -> isMiniBlocksEnabled() ? createMiniBlocksBook() : null;
            case 3 -> isArmoredElytraFeatureEnabled(getConfig()) ? createArmoredElytra(new ItemStack(Material.ELYTRA)) : null;
            case 5 -> {
                if (!isArmoredElytraFeatureEnabled(getConfig())) {
                    yield null;
                }
                ItemStack base = new ItemStack(Material.ELYTRA);
                ItemMeta meta = base.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(7733250);
                    base.setItemMeta(meta);
                }
                yield createArmoredElytra(base);
            }
            case 7 -> isEnderBackpackFeatureEnabled(getConfig()) ? createEnderBackpack() : null;
            default -> null;
        };
        if (isAir(toGive)) {
            return;
        }
        giveOrDropItem(player, toGive);
        player.sendMessage("§aПредмет добавлен в инвентарь.");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAdminItemsMenuDrag(InventoryDragEvent e) {
        if (!ADMIN_ITEMS_TITLE.equals(e.getView().getTitle())) {
            return;
        }
        int topSize = e.getView().getTopInventory().getSize();
        for (int rawSlot : e.getRawSlots()) {
            if (rawSlot < topSize) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTwoByTwoGuideClick(InventoryClickEvent e) {
        if (!TWO_BY_TWO_GUIDE_TITLE.equals(e.getView().getTitle())) {
            return;
        }
        if (e.getClickedInventory() == null) {
            return;
        }
        if (!e.getClickedInventory().equals(e.getView().getTopInventory())) {
            return;
        }
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTwoByTwoGuideDrag(InventoryDragEvent e) {
        if (!TWO_BY_TWO_GUIDE_TITLE.equals(e.getView().getTitle())) {
            return;
        }
        int topSize = e.getView().getTopInventory().getSize();
        for (int rawSlot : e.getRawSlots()) {
            if (rawSlot < topSize) {
                e.setCancelled(true);
                return;
            }
        }
    }


    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLootGenerate(LootGenerateEvent e) {
        if (!isMiniBlocksEnabled()) {
            return;
        }
        if (Math.random() >= cfgDouble(getConfig(), "mechanics.mini_blocks.structure_chance", 0.08)) {
            return;
        }
        NamespacedKey lootKey = e.getLootTable() == null ? null : e.getLootTable().getKey();
        if (lootKey == null) {
            return;
        }
        List<String> configured = cfgStringList(getConfig(), "mechanics.mini_blocks.loot_tables");
        List<String> tables = configured.isEmpty() ? DEFAULT_MINI_BLOCKS_LOOT_TABLES : configured;
        String keyText = lootKey.toString().toLowerCase(Locale.ROOT);
        if (tables.stream().noneMatch(token -> keyText.contains(token.toLowerCase(Locale.ROOT)))) {
            return;
        }

        List<ItemStack> loot = new ArrayList<>(e.getLoot());
        loot.add(createMiniBlocksBook());
        e.setLoot(loot);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVillagerAcquireTrade(VillagerAcquireTradeEvent e) {
        if (!isMiniBlocksEnabled()) {
            return;
        }
        if (!(e.getEntity() instanceof Villager villager)) {
            return;
        }
        if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
            return;
        }
        if (Math.random() >= cfgDouble(getConfig(), "mechanics.mini_blocks.villager_chance", 0.12)) {
            return;
        }

        MerchantRecipe recipe = new MerchantRecipe(createMiniBlocksBook(), 0, 6, true, 12, 0.2F);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 24));
        recipe.addIngredient(new ItemStack(Material.BOOK));
        recipe.setExperienceReward(true);
        e.setRecipe(recipe);
    }

    private void reloadLocalFlags() {
        this.debug = getConfig().getBoolean("debug.enabled", false);
        this.resourcePackOffer = reloadResourcePackOffer();
    }

    private void ensureConfigDefaultsSaved() {
        getConfig().options().copyDefaults(true);
        migrateHeadChanceDefaults();
        saveConfig();
    }

    private void migrateHeadChanceDefaults() {
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.ordinary", 0.02, 0.02, 0.005, 0.05, 0.05, 0.02);
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.rare", 0.04, 0.04, 0.005, 0.08, 0.08, 0.02);
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.strong", 0.08, 0.08, 0.01, 0.12, 0.12, 0.03);
    }

    // Replaces a profile's chances only while they still equal the old defaults
    private void upgradeHeadChanceProfile(String path, double oldUnenchanted, double oldBase, double oldPerLooting,
                                          double newUnenchanted, double newBase, double newPerLooting) {
        String unenchantedPath = path + ".unenchanted_chance";
        String basePath = path + ".base_chance";
        String perLootingPath = path + ".per_looting_level";
        if (!getConfig().contains(unenchantedPath)
                || !getConfig().contains(basePath)
                || !getConfig().contains(perLootingPath)) {
            return;
        }
        if (!approximatelyEquals(getConfig().getDouble(unenchantedPath), oldUnenchanted)
                || !approximatelyEquals(getConfig().getDouble(basePath), oldBase)
                || !approximatelyEquals(getConfig().getDouble(perLootingPath), oldPerLooting)) {
            return;
        }
        getConfig().set(unenchantedPath, newUnenchanted);
        getConfig().set(basePath, newBase);
        getConfig().set(perLootingPath, newPerLooting);
    }

    private boolean approximatelyEquals(double left, double right) {
        return Math.abs(left - right) < 0.000001;
    }

    private void ensureDataDirectories() {
        for (String child : List.of("datapacks", "resourcepacks")) {
            try {
                Files.createDirectories(getDataFolder().toPath().resolve(child));
            } catch (IOException ex) {
                getLogger().warning("Failed to create plugin data directory '" + child + "': " + ex.getMessage());
            }
        }
    }

    private void extractBundledDatapacks() {
        Path datapacksDir = getDataFolder().toPath().resolve("datapacks");
        try {
            Files.createDirectories(datapacksDir);
        } catch (IOException ex) {
            getLogger().warning("Failed to prepare bundled datapacks directory: " + ex.getMessage());
            return;
        }

        for (String resourcePath : BUNDLED_DATAPACK_RESOURCES) {
            String fileName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
            Path target = datapacksDir.resolve(fileName);
            if (Files.isRegularFile(target)) {
                continue;
            }
            try (InputStream in = getResource(resourcePath)) {
                if (in == null) {
                    getLogger().warning("Bundled datapack resource not found: " + resourcePath);
                    continue;
                }
                Files.copy(in, target);
                if (debug) {
                    getLogger().info("Installed bundled datapack: " + fileName);
                }
            } catch (IOException ex) {
                getLogger().warning("Failed to install bundled datapack '" + fileName + "': " + ex.getMessage());
            }
        }
    }

    // ===== Config helpers =====
    private boolean cfgBool(FileConfiguration cfg, String path, boolean def, String... legacyPaths) {
        if (cfg.isSet(path)) {
            return cfg.getBoolean(path, def);
        }
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {
                return cfg.getBoolean(legacyPath, def);
            }
        }
        return def;
    }

    private int cfgInt(FileConfiguration cfg, String path, int def, String... legacyPaths) {
        if (cfg.isSet(path)) {return cfg.getInt(path, def);}
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {return cfg.getInt(legacyPath, def);}
        }
        return def;
    }

    private double cfgDouble(FileConfiguration cfg, String path, double def, String... legacyPaths) {
        if (cfg.isSet(path)) {return cfg.getDouble(path, def);}
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {return cfg.getDouble(legacyPath, def);}
        }
        return def;
    }

    private String cfgString(FileConfiguration cfg, String path, String def, String... legacyPaths) {
        if (cfg.isSet(path)) {return cfg.getString(path, def);}
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {return cfg.getString(legacyPath, def);}
        }
        return def;
    }

    private List<String> cfgStringList(FileConfiguration cfg, String path, String... legacyPaths) {
        if (cfg.isSet(path)) {return cfg.getStringList(path);}
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {return cfg.getStringList(legacyPath);}
        }
        return new ArrayList<>();
    }

}
