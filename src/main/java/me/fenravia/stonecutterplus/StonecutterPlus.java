package me.fenravia.stonecutterplus;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private record StrictCost(int inputPerOneOutput, boolean enforced) {}
    private record HeadDefinition(EntityType entityType, String displayName, String textureUrl, HeadChanceTier tier) {}
    private record MiniBlockDefinition(Material sourceMaterial, int count, String displayName, String textureUrl) {}

    private record ResourcePackOffer(boolean enabled, boolean required, int joinDelayTicks, String prompt, String url,
            byte[] hashBytes) {
        // Defensive copy so the stored hash cannot be changed from outside.
        private ResourcePackOffer {
            hashBytes = hashBytes == null ? null : (byte[]) hashBytes.clone();
        }

        static ResourcePackOffer disabled() {
            return new ResourcePackOffer(false, false, 0, "", "", null);
        }

        boolean ready() {
            return enabled && url != null && !url.isBlank();
        }

        String promptOrNull() {
            return prompt != null && !prompt.isBlank() ? prompt : null;
        }

        byte[] hashCopy() {
            return hashBytes == null ? null : (byte[]) hashBytes.clone();
        }
    }

    private static final String ADMIN_ITEMS_TITLE = String.valueOf(ChatColor.DARK_AQUA)
            + "Предметы StonecutterPlus";
    private static final String TWO_BY_TWO_GUIDE_TITLE = String.valueOf(ChatColor.GOLD)
            + "2x2 Крафты";
    private static final long TWO_BY_TWO_HINT_COOLDOWN_MS = 20000L;

    private static final List<String> BUNDLED_DATAPACK_RESOURCES = List.of(
            "bundled-datapacks/mini-blocks-v1-1-1-mc-1-21.zip",
            "bundled-datapacks/AllMobHeads_V10.20.zip"
    );

    private static final Set<Material> MINI_BLOCKS_TOOLS = EnumSet.of(
            Material.WOODEN_PICKAXE,
            Material.STONE_PICKAXE,
            Material.IRON_PICKAXE,
            Material.GOLDEN_PICKAXE,
            Material.DIAMOND_PICKAXE,
            Material.NETHERITE_PICKAXE,
            Material.WOODEN_AXE,
            Material.STONE_AXE,
            Material.IRON_AXE,
            Material.GOLDEN_AXE,
            Material.DIAMOND_AXE,
            Material.NETHERITE_AXE,
            Material.WOODEN_SHOVEL,
            Material.STONE_SHOVEL,
            Material.IRON_SHOVEL,
            Material.GOLDEN_SHOVEL,
            Material.DIAMOND_SHOVEL,
            Material.NETHERITE_SHOVEL,
            Material.WOODEN_HOE,
            Material.STONE_HOE,
            Material.IRON_HOE,
            Material.GOLDEN_HOE,
            Material.DIAMOND_HOE,
            Material.NETHERITE_HOE,
            Material.SHEARS
    );
    private static final Set<Enchantment> CHESTPLATE_BOOK_ENCHANTS = Set.of(
            Enchantment.PROTECTION,
            Enchantment.FIRE_PROTECTION,
            Enchantment.BLAST_PROTECTION,
            Enchantment.PROJECTILE_PROTECTION,
            Enchantment.THORNS,
            Enchantment.BINDING_CURSE,
            Enchantment.VANISHING_CURSE,
            Enchantment.UNBREAKING,
            Enchantment.MENDING
    );

    private static final List<String> DEFAULT_MINI_BLOCKS_LOOT_TABLES = List.of(
            "simple_dungeon",
            "abandoned_mineshaft",
            "stronghold",
            "ancient_city",
            "bastion",
            "fortress",
            "nether_bridge"
    );

    private static final int CMD_MINI_BLOCKS_BOOK = 8732401;
    private static final int CMD_ARMORED_ELYTRA = 8732402;
    private static final int CMD_ARMORED_NETHERITE_ELYTRA = 8732403;
    private static final int CMD_ENDER_BACKPACK = 8732404;
    private static final int VANE_REINFORCED_ELYTRA_CMD = 7733250;
    private static final int VANE_BACKPACK_CMD = 7733271;
    private static final NamespacedKey VANE_CUSTOM_ITEM_IDENTIFIER = NamespacedKey.fromString("vane:custom_item_identifier");
    private static final NamespacedKey VANE_CUSTOM_ITEM_VERSION = NamespacedKey.fromString("vane:custom_item_version");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_ARMOR = UUID.fromString("a87b2525-f13d-43ab-a89a-9a85e4e04901");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_TOUGHNESS = UUID.fromString("3c653f7a-603e-44cf-8d39-f3f1c3581f5d");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_KNOCKBACK = UUID.fromString("40b5401a-b0f9-4f6c-9d18-a5da6d30f7d2");
    private static final UUID MODIFIER_UUID_VANE_REINFORCED_ELYTRA_ARMOR = UUID.fromString("8d3a5a3c-06d4-40c5-be66-41ebf6a46435");

    private final List<NamespacedKey> registeredKeys = new ArrayList<>();
    private final Map<String, StrictCost> strictCosts = new HashMap<>();

    private final Map<Material, Map<Material, Integer>> planned = new HashMap<>();

    private boolean debug;

    private String namespace;
    private final List<String> lastDatapackReport = new ArrayList<>();
    private final Map<EntityType, HeadDefinition> customHeadDefinitions = new EnumMap<>(EntityType.class);
    private final Map<Material, MiniBlockDefinition> miniBlockDefinitions = new EnumMap<>(Material.class);
    private final Map<UUID, Long> lastTwoByTwoHintAt = new HashMap<>();
    private ResourcePackOffer resourcePackOffer = ResourcePackOffer.disabled();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        ensureConfigDefaultsSaved();
        ensureDataDirectories();
        extractBundledDatapacks();
        Bukkit.getPluginManager().registerEvents(this, this);
        namespace = getName().toLowerCase(Locale.ROOT);
        reloadLocalFlags();
        refreshDatapacks();
        reloadCustomHeadDefinitions();
        reloadMiniBlockDefinitions();
        clearOurRecipes();
        clearAllPluginRecipesSafe();
        strictCosts.clear();
        planned.clear();
        registerAll();
        applyBlackstoneTag();
        log("Enabled. recipes=" + registeredKeys.size() + ", strict=" + strictCosts.size());
        log("TIP: Если GUI каменереза не обновился после /scpreload — это кэш клиента. Помогает relog.");
    }

    @Override
    public void onDisable() {
        clearOurRecipes();
        strictCosts.clear();
        planned.clear();
        log("Disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("scpreload")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            reloadConfig();
            ensureConfigDefaultsSaved();
            ensureDataDirectories();
            extractBundledDatapacks();
            reloadLocalFlags();
            refreshDatapacks();
            reloadCustomHeadDefinitions();
            reloadMiniBlockDefinitions();
            clearOurRecipes();
            clearAllPluginRecipesSafe();

            strictCosts.clear();
            planned.clear();

            registerAll();
            applyBlackstoneTag();
            syncRecipesToOnlinePlayers();

            for (String line : lastDatapackReport) {
                sender.sendMessage(line);
            }
            sender.sendMessage("§aStonecutterPlus: перезагружено. recipes=" + registeredKeys.size());
            sender.sendMessage("§7Если GUI каменереза всё ещё старый — сделай relog (кэш клиента).");
            return true;
        }

        if (command.getName().equalsIgnoreCase("scpsync")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            if (sender instanceof Player p) {
                syncRecipesToPlayer(p);
                sender.sendMessage("§aStonecutterPlus: попытка sync рецептов отправлена.");
                sender.sendMessage("§7Если GUI всё равно не обновился — relog (кэш клиента).");
            } else {
                sender.sendMessage("§cТолько игрок.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("scptest")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            sender.sendMessage("§aStonecutterPlus Debug:");
            sender.sendMessage("§7recipes=" + registeredKeys.size());
            sender.sendMessage("§7strictRecipes=" + strictCosts.size());
            sender.sendMessage("§7debug=" + debug);
            sender.sendMessage("§7resource_pack="
                    + (resourcePackOffer.ready() ? resourcePackOffer.url() : "disabled"));

            for (String line : lastDatapackReport) {
                sender.sendMessage(line);
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("scptestsmithing")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            if (sender instanceof Player player) {
                for (String line : buildSmithingDebug(player)) {
                    sender.sendMessage(line);
                }
            } else {
                sender.sendMessage("§cТолько игрок.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("scplist")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cТолько игрок.");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage("§eИспользование: §f/scplist <material>");
                sender.sendMessage("§7Пример: /scplist packed_mud");
                return true;
            }

            String s = args[0].toUpperCase(Locale.ROOT);
            Material in;
            try {
                in = Material.valueOf(s);
            } catch (IllegalArgumentException ex) {
                sender.sendMessage("§cНеизвестный материал: §f" + s);
                return true;
            }

            List<String> outs = listStonecuttingOutputsFor(in);
            sender.sendMessage("§aStonecutting outputs for §e" + in + "§a: §f" + outs.size());
            if (outs.isEmpty()) {
                sender.sendMessage("§cПУСТО. Значит рецепт не зарегистрирован (или конфликт/не тот input).");
            } else {
                for (String line : outs) {
                    sender.sendMessage("§7- " + line);
                }
                sender.sendMessage("§eЕсли тут есть нужный output, но в GUI каменереза не видно — это кэш клиента. Сделай relog.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("scpclean")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            String targetNamespace;
            if (args.length > 0) {
                targetNamespace = args[0].toLowerCase(Locale.ROOT);
            } else {
                List<String> def = getConfig().getStringList("clean_namespaces");
                if (def.isEmpty()) {
                    sender.sendMessage("§cНе указан namespace и нет значений в clean_namespaces.");
                    return true;
                }
                targetNamespace = def.get(0).toLowerCase(Locale.ROOT);
            }

            int cleanedPlayers = 0;
            int removedRecipes = 0;

            for (Player p : Bukkit.getOnlinePlayers()) {
                Set<NamespacedKey> discovered = new HashSet<>(p.getDiscoveredRecipes());
                boolean changed = false;
                int removedForPlayer = 0;

                for (NamespacedKey key : discovered) {
                    if (key == null) continue;
                    if (!key.getNamespace().equalsIgnoreCase(targetNamespace)) continue;
                    if (Bukkit.getRecipe(key) != null) continue;

                    p.undiscoverRecipe(key);
                    changed = true;
                    removedForPlayer++;
                }
                if (changed) {
                    cleanedPlayers++;
                    removedRecipes += removedForPlayer;
                    if (debug) {
                        getLogger().info("Очищен игрок " + p.getName() + " от битых рецептов namespace " + targetNamespace + " (удалено: " + removedForPlayer + ")");
                    }
                }
            }

            sender.sendMessage("§aОчищено игроков онлайн: §e" + cleanedPlayers);
            sender.sendMessage("§aУдалено битых рецептов: §e" + removedRecipes);
            sender.sendMessage("§7Playerdata, вещи, инвентарь и прочие данные не затрагиваются.");
            sender.sendMessage("§7Для оффлайн-игроков очистка произойдёт при следующем входе.");
            return true;
        }

        if (command.getName().equalsIgnoreCase("scpgive")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            if (args.length < 1) {
                if (sender instanceof Player player) {
                    player.openInventory(createAdminItemsInventory());
                    sender.sendMessage("§aОткрыто меню предметов StonecutterPlus.");
                    return true;
                }
                sender.sendMessage("§eИспользование: §f/scpgive <miniblocks|armoredelytra|armorednetheriteelytra|enderbackpack> [player]");
                return true;
            }

            Player target;
            if (args.length >= 2) {
                target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    target = Bukkit.getPlayer(args[1]);
                }
                if (target == null) {
                    sender.sendMessage("§cИгрок не найден: §f" + args[1]);
                    return true;
                }
            } else {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("§cИз консоли нужно указать игрока.");
                    return true;
                }
                target = player;
            }

            ItemStack item = createGiveCommandItem(args[0]);
            if (isAir(item)) {
                sender.sendMessage("§cНеизвестный предмет. §7Варианты: miniblocks, armoredelytra, armorednetheriteelytra, enderbackpack");
                return true;
            }

            giveOrDropItem(target, item);
            String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? item.getItemMeta().getDisplayName()
                    : item.getType().name();
            sender.sendMessage("§aВыдан предмет §f" + itemName + " §aигроку §f" + target.getName());
            if (sender != target) {
                target.sendMessage("§aТебе выдан предмет: §f" + itemName);
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("scp2x2")) {
            if (sender instanceof Player player) {
                player.openInventory(createTwoByTwoGuideInventory());
                player.sendMessage("§aОткрыта памятка по 2x2-крафтам.");
                return true;
            }
            sender.sendMessage("§cТолько игрок.");
            return true;
        }

        return false;
    }

}
