/*
 * Extends a Paper server with extra stonecutter, crafting, smithing and cooking recipes, with
 * datapack installation and patching, and with gameplay tweaks driven by server events. onEnable
 * and /scpreload run the same ordered pipeline: write config defaults, prepare folders, extract
 * and sync datapacks, load head and mini-block definitions from zip archives, clear earlier
 * recipes and call registerAll. Every recipe passes through addStonecut or addRecipe. Both record
 * the key in registeredKeys so the recipe can later be cleared and synced to recipe books.
 * strictCosts holds the extra input cost that onStonecutterClick charges when a stonecutter result
 * is taken. Event handlers read the loaded config each time they fire, so their switches follow
 * the latest reload.
 */
package me.fenravia.stonecutterplus;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Piston;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitRunnable;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    /**
     * Extra input cost for one stonecutter output. onStonecutterClick multiplies inputPerOneOutput
     * by the number of results taken, so a cost of 2 with one result taken consumes 2 inputs. Only
     * entries with enforced set to true are ever stored in strictCosts.
     */
    private record StrictCost(int inputPerOneOutput, boolean enforced) {}
    /**
     * Custom head data read from a heads loot table. textureUrl is the skin URL decoded from the
     * table's texture value. tier selects the configured chance profile that onEntityDeathHeads
     * rolls against.
     */
    private record HeadDefinition(EntityType entityType, String displayName, String textureUrl, HeadChanceTier tier) {}
    /**
     * One mini-block recipe from the bundled archive: a vanilla drop of sourceMaterial becomes
     * count player heads carrying displayName and the skin at textureUrl. sourceMaterial is also
     * the key in miniBlockDefinitions.
     */
    private record MiniBlockDefinition(Material sourceMaterial, int count, String displayName, String textureUrl) {}

    /**
     * Immutable snapshot of the resource pack settings, built by reloadResourcePackOffer.
     * scheduleResourcePackOffer captures the instance that is current at join time. A reload
     * during the join delay therefore does not change what an already scheduled send uses.
     */
    private record ResourcePackOffer(boolean enabled, boolean required, int joinDelayTicks, String prompt, String url,
            byte[] hashBytes) {
        // Defensive copy so the stored hash cannot be changed from outside.
        private ResourcePackOffer {
            hashBytes = hashBytes == null ? null : hashBytes.clone();
        }

        /**
         * Offer used when the feature is off or the URL is unusable. Its enabled flag is false, so
         * ready() is false and nothing is scheduled.
         */
        static ResourcePackOffer disabled() {
            return new ResourcePackOffer(false, false, 0, "", "", null);
        }

        /**
         * A pack is sent only when the offer is enabled and has a non-blank URL.
         * reloadResourcePackOffer has already checked the URL for an http or https prefix before
         * building the offer.
         */
        boolean ready() {
            return enabled && url != null && !url.isBlank();
        }

        /**
         * A blank prompt becomes null, so setResourcePack is called with no prompt text rather
         * than an empty one.
         */
        String promptOrNull() {
            return prompt != null && !prompt.isBlank() ? prompt : null;
        }

        /**
         * Each send gets its own copy of the hash and the stored array is left untouched. null
         * means the pack is sent without a hash.
         */
        byte[] hashCopy() {
            return hashBytes == null ? null : hashBytes.clone();
        }
    }

    /**
     * The admin menu has no holder. Its click and drag handlers recognise it only by an exact
     * match of the view title with this string, colour code included.
     */
    private static final String ADMIN_ITEMS_TITLE = ChatColor.DARK_AQUA
            + "Предметы StonecutterPlus";
    /**
     * The 2x2 guide click and drag handlers recognise the guide by its title in the same way.
     */
    private static final String TWO_BY_TWO_GUIDE_TITLE = ChatColor.GOLD
            + "2x2 Крафты";
    /**
     * Per-player cooldown for the 2x2 hint chat line. At 20000 ms, a player sees the line at most
     * once every 20 seconds, however often the inventory is opened.
     */
    private static final long TWO_BY_TWO_HINT_COOLDOWN_MS = 20000L;

    /**
     * Resource paths inside the plugin jar. extractBundledDatapacks copies each one into the
     * plugin's datapacks folder under the text after the last slash. reloadMiniBlockDefinitions
     * reads the first entry straight from the jar.
     */
    private static final List<String> BUNDLED_DATAPACK_RESOURCES = List.of(
            "bundled-datapacks/mini-blocks-v1-1-1-mc-1-21.zip",
            "bundled-datapacks/AllMobHeads_V10.20.zip"
    );

    /**
     * Tools that can carry the mini-blocks mark. The set controls applying the book on an anvil,
     * converting drops on block break, and refreshing tool visuals on join.
     */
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
    /**
     * Enchantments an armored elytra always accepts from a book. They pass even when
     * canEnchantItem rejects them for both a netherite chestplate and the elytra itself.
     */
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

    /**
     * Substrings matched against the generated loot table key when
     * mechanics.mini_blocks.loot_tables is empty. For example, a key such as
     * minecraft:chests/simple_dungeon matches simple_dungeon.
     */
    private static final List<String> DEFAULT_MINI_BLOCKS_LOOT_TABLES = List.of(
            "simple_dungeon",
            "abandoned_mineshaft",
            "stronghold",
            "ancient_city",
            "bastion",
            "fortress",
            "nether_bridge"
    );

    /**
     * Custom model data written onto items this plugin creates. CMD_ARMORED_ELYTRA and
     * CMD_ARMORED_NETHERITE_ELYTRA also act as markers: isArmoredElytra accepts either, and
     * getArmoredElytraVariant maps the netherite one to the netherite variant.
     */
    private static final int CMD_MINI_BLOCKS_BOOK = 8732401;
    private static final int CMD_ARMORED_ELYTRA = 8732402;
    private static final int CMD_ARMORED_NETHERITE_ELYTRA = 8732403;
    private static final int CMD_ENDER_BACKPACK = 8732404;
    /**
     * Model data for vane-style items. VANE_REINFORCED_ELYTRA_CMD is written onto plain elytra so
     * that isNetheriteElytraSource treats them as reinforced. It is also one of the checks in
     * isVaneReinforcedElytra.
     */
    private static final int VANE_REINFORCED_ELYTRA_CMD = 7733250;
    private static final int VANE_BACKPACK_CMD = 7733271;
    /**
     * Persistent data keys read and written for vane custom items. NamespacedKey.fromString can
     * return null, which is why several readers test these constants before using them.
     */
    private static final NamespacedKey VANE_CUSTOM_ITEM_IDENTIFIER = NamespacedKey.fromString("vane:custom_item_identifier");
    private static final NamespacedKey VANE_CUSTOM_ITEM_VERSION = NamespacedKey.fromString("vane:custom_item_version");
    /**
     * Fixed ids, so every armored elytra carries identical modifiers. createArmoredElytra removes
     * all modifiers of each attribute before adding these, so applying it again does not stack
     * them.
     */
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_ARMOR = UUID.fromString("a87b2525-f13d-43ab-a89a-9a85e4e04901");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_TOUGHNESS = UUID.fromString("3c653f7a-603e-44cf-8d39-f3f1c3581f5d");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_KNOCKBACK = UUID.fromString("40b5401a-b0f9-4f6c-9d18-a5da6d30f7d2");
    private static final UUID MODIFIER_UUID_VANE_REINFORCED_ELYTRA_ARMOR = UUID.fromString("8d3a5a3c-06d4-40c5-be66-41ebf6a46435");

    /**
     * Every key registered through addStonecut or addRecipe. clearOurRecipes removes them from the
     * server and empties the list, and syncRecipesToPlayer walks the list to refresh recipe books.
     * A recipe added some other way is neither cleared nor synced through this list.
     */
    private final List<NamespacedKey> registeredKeys = new ArrayList<>();
    /**
     * Strict costs, keyed by the input and output material names joined with an arrow, for example
     * SAND->SANDSTONE. onStonecutterClick and listStonecuttingOutputsFor build the same key to
     * look entries up.
     */
    private final Map<String, StrictCost> strictCosts = new HashMap<>();

    /**
     * Stonecutter pairs reserved during one registerAll run, mapping input to output to output
     * amount. plan() consults this map so the first registration of a pair wins and later ones are
     * skipped. It must be cleared before each registerAll.
     */
    private final Map<Material, Map<Material, Integer>> planned = new HashMap<>();

    /**
     * Set from debug.enabled by reloadLocalFlags. It gates the debug() log helper and a few extra
     * info lines.
     */
    private boolean debug;

    /**
     * Lower-cased plugin name. onEnable assigns it before clearAllPluginRecipesSafe runs, because
     * that method removes every server recipe whose key uses this namespace.
     */
    private String namespace;
    /**
     * Result lines of the last datapack sync. refreshDatapacks replaces them, and /scpreload and
     * /scptest echo them to the sender.
     */
    private final List<String> lastDatapackReport = new ArrayList<>();
    /**
     * Head definitions per entity type, rebuilt by reloadCustomHeadDefinitions. When the map is
     * empty, onEntityDeathHeads adds nothing.
     */
    private final Map<EntityType, HeadDefinition> customHeadDefinitions = new EnumMap<>(EntityType.class);
    /**
     * Mini-block definitions, keyed by the vanilla drop material they replace and rebuilt by
     * reloadMiniBlockDefinitions.
     */
    private final Map<Material, MiniBlockDefinition> miniBlockDefinitions = new EnumMap<>(Material.class);
    /**
     * Last time, in epoch milliseconds, each player was shown the 2x2 hint. Entries are written by
     * onPlayerInventoryOpenHint.
     */
    private final Map<UUID, Long> lastTwoByTwoHintAt = new HashMap<>();
    /**
     * Starts disabled, so a join before the first reload schedules nothing. Each reloadLocalFlags
     * replaces it.
     */
    private ResourcePackOffer resourcePackOffer = ResourcePackOffer.disabled();

    /**
     * Runs the reload pipeline in an order the later steps rely on. Defaults are written before
     * any flag is read, and bundled archives are extracted before the datapack sync and head scan
     * look for them. The namespace is set before the namespace sweep uses it, and strictCosts and
     * planned are emptied before registerAll fills them.
     */
    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists.
        // ensureConfigDefaultsSaved then merges newly added default keys into an existing file.
        saveDefaultConfig();
        ensureConfigDefaultsSaved();
        ensureDataDirectories();
        // debug still holds its default of false at this point, so extraction logs only warnings.
        extractBundledDatapacks();
        Bukkit.getPluginManager().registerEvents(this, this);
        namespace = getName().toLowerCase(Locale.ROOT);
        reloadLocalFlags();
        refreshDatapacks();
        reloadCustomHeadDefinitions();
        reloadMiniBlockDefinitions();
        // Tracked keys are removed first, then the whole namespace is swept. The sweep also
        // catches recipes in this namespace that registeredKeys does not hold.
        clearOurRecipes();
        clearAllPluginRecipesSafe();
        strictCosts.clear();
        planned.clear();
        // Recipes go in only after both clears and after planned is empty, because plan() treats
        // anything left in planned as already registered.
        registerAll();
        applyBlackstoneTag();
        log("Enabled. recipes=" + registeredKeys.size() + ", strict=" + strictCosts.size());
        log("TIP: Если GUI каменереза не обновился после /scpreload — это кэш клиента. Помогает relog.");
    }

    /**
     * Removes this plugin's tracked recipes from the server and drops the strict and planned maps.
     * Config and loaded definitions stay in memory.
     */
    @Override
    public void onDisable() {
        clearOurRecipes();
        strictCosts.clear();
        planned.clear();
        log("Disabled.");
    }

    /**
     * Dispatches on the command name. Every known command returns true, even after a permission or
     * argument error, so the server never prints its usage text for them. Only unknown names
     * return false. /scp2x2 is the one command with no permission check.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("scpreload")) {
            if (!sender.hasPermission("stonecutterplus.admin")) {
                sender.sendMessage("§cНет прав.");
                return true;
            }

            // Repeats onEnable's pipeline. reloadConfig comes first so every later step reads the
            // new file.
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
            // Re-sends recipe discovery to everyone online so recipe books pick up the new keys.
            // The stonecutter GUI itself may still need a relog, as the messages sent below say.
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

            // The sync goes only to the sender, since a console has no recipe book.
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

            // Names are matched after upper-casing, so packed_mud resolves to PACKED_MUD. An
            // unknown name ends the command with a message.
            String s = args[0].toUpperCase(Locale.ROOT);
            Material in;
            try {
                in = Material.valueOf(s);
            } catch (IllegalArgumentException ex) {
                sender.sendMessage("§cНеизвестный материал: §f" + s);
                return true;
            }

            // Lists every stonecutting recipe on the server that accepts this input, not only this
            // plugin's recipes.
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

            // The namespace comes from the first argument, or else from the first entry of
            // clean_namespaces. Either way it is lower-cased.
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
                // The discovered set is copied before iterating so that undiscoverRecipe inside
                // the loop does not change the collection being walked.
                Set<NamespacedKey> discovered = new HashSet<>(p.getDiscoveredRecipes());
                boolean changed = false;
                int removedForPlayer = 0;

                for (NamespacedKey key : discovered) {
                    if (key == null) continue;
                    if (!key.getNamespace().equalsIgnoreCase(targetNamespace)) continue;
                    // Only keys the server can no longer resolve are removed, so working recipes
                    // in the same namespace stay discovered.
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

            // With no arguments, a player gets the admin menu and the console gets the usage line.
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
                // An exact name is tried first; getPlayer then allows a partial name match.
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

            // createGiveCommandItem returns null for unknown names and for disabled features.
            // isAir treats null as air, so both cases end here.
            ItemStack item = createGiveCommandItem(args[0]);
            if (isAir(item)) {
                sender.sendMessage("§cНеизвестный предмет. §7Варианты: miniblocks, armoredelytra, armorednetheriteelytra, enderbackpack");
                return true;
            }

            // Items that do not fit in the target's inventory are dropped at the target's feet.
            giveOrDropItem(target, item);
            // The message shows the display name when one is set, otherwise the material name.
            String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? item.getItemMeta().getDisplayName()
                    : item.getType().name();
            sender.sendMessage("§aВыдан предмет §f" + itemName + " §aигроку §f" + target.getName());
            // Compared by reference, so a player giving an item to themselves gets only the first
            // message.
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






    /**
     * Maps loose item names to a fresh item. After lower-casing, hyphens, underscores and spaces
     * are dropped, so Armored-Elytra and armored_elytra both become armoredelytra. null becomes
     * the empty string and falls to the default. Disabled features and unknown names return null.
     */
    private ItemStack createGiveCommandItem(String rawName) {
        String normalized = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");

        return switch (normalized) {
            case "miniblocks", "miniblocksbook", "mini" -> isMiniBlocksEnabled() ? createMiniBlocksBook() : null;
            case "armoredelytra", "elytraarmor", "armorelytra" -> isArmoredElytraFeatureEnabled(getConfig()) ? createArmoredElytra(new ItemStack(Material.ELYTRA)) : null;
            // The netherite variant is built by first stamping VANE_REINFORCED_ELYTRA_CMD on a
            // plain elytra. isNetheriteElytraSource then returns true for it, so
            // createArmoredElytra picks the netherite variant.
            case "armorednetheriteelytra", "netheritearmoredelytra", "armorednetherite", "netheriteelytraarmor" -> {
                if (!isArmoredElytraFeatureEnabled(getConfig())) {
                    yield null;
                }
                ItemStack base = new ItemStack(Material.ELYTRA);
                ItemMeta meta = base.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(VANE_REINFORCED_ELYTRA_CMD);
                    base.setItemMeta(meta);
                }
                yield createArmoredElytra(base);
            }
            case "enderbackpack", "backpack", "enderbag" -> isEnderBackpackFeatureEnabled(getConfig()) ? createEnderBackpack() : null;
            default -> null;
        };
    }

    /**
     * Builds the nine-slot admin menu with items in slots 1, 3, 5 and 7, and onAdminItemsMenuClick
     * maps the same raw slots back to items. The displayed items are built without checking
     * feature flags. A click checks the flags again and hands out nothing for a disabled feature.
     */
    private Inventory createAdminItemsInventory() {
        Inventory inventory = Bukkit.createInventory(null, 9, ADMIN_ITEMS_TITLE);
        // The display copies get an extra lore line. The item actually given is built fresh and
        // has no such line.
        inventory.setItem(1, decorateAdminMenuItem(createMiniBlocksBook(), "&7Нажми, чтобы получить"));
        inventory.setItem(3, decorateAdminMenuItem(createArmoredElytra(new ItemStack(Material.ELYTRA)), "&7Нажми, чтобы получить"));

        ItemStack netheriteBase = new ItemStack(Material.ELYTRA);
        ItemMeta meta = netheriteBase.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(VANE_REINFORCED_ELYTRA_CMD);
            netheriteBase.setItemMeta(meta);
        }
        inventory.setItem(5, decorateAdminMenuItem(createArmoredElytra(netheriteBase), "&7Нажми, чтобы получить"));
        inventory.setItem(7, decorateAdminMenuItem(createEnderBackpack(), "&7Нажми, чтобы получить"));
        return inventory;
    }

    /**
     * Builds a read-only 27-slot guide: an info book in slot 4 and four recipe cards in slots 10,
     * 12, 14 and 16. The guide handlers cancel clicks and drags into it.
     */
    private Inventory createTwoByTwoGuideInventory() {
        Inventory inventory = Bukkit.createInventory(null, 27, TWO_BY_TWO_GUIDE_TITLE);
        inventory.setItem(4, createTwoByTwoGuideInfoItem());
        inventory.setItem(10, createTwoByTwoGuideRecipeItem(Material.BREAD, "&6Хлеб", "&7Ингредиент: &fПшеница", "&7Только в личном &f2x2 &7инвентаре"));
        inventory.setItem(12, createTwoByTwoGuideRecipeItem(Material.PAPER, "&fБумага", "&7Ингредиент: &fСахарный тростник", "&7Результат: &f3 бумаги"));
        inventory.setItem(14, createTwoByTwoGuideRecipeItem(Material.BUCKET, "&fВедро", "&7Ингредиент: &fЖелезный слиток", "&7Работает только в &f2x2"));
        inventory.setItem(16, createTwoByTwoGuideRecipeItem(Material.BOWL, "&6Миска", "&7Ингредиент: &fЛюбые доски", "&7Форма только правая"));
        return inventory;
    }

    /**
     * With a null meta the book stays undecorated. The lore draws the 2x2 corner shape: top-left
     * empty, the other three slots filled.
     */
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

    /**
     * Recipe card: the result item named with title, with lore showing the shape, the ingredient
     * and one extra note. Each line is translated from & colour codes.
     */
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

    /**
     * Works on a clone so the passed item is not changed, and appends one lore line after any
     * existing lore.
     */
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

    /**
     * Runs at MONITOR for every join. The tool refresh and the resource pack offer happen before
     * the namespace check, so they run even when clean_namespaces is empty.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoinCleanup(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        normalizeMiniBlocksTools(p);
        scheduleResourcePackOffer(p);

        // Config entries are compared with List.contains against the lower-cased key namespace, so
        // they must be lower case to match.
        List<String> namespaces = getConfig().getStringList("clean_namespaces");
        if (namespaces.isEmpty()) return;

        // Copied because undiscoverRecipe is called during the iteration.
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
    }

    /**
     * Re-applies the mini-blocks glint, lore line and persistent mark to every marked tool in the
     * player's inventory. ensureMiniBlocksVisuals writes only when something is missing.
     */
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

    /**
     * Cancels every click while the admin menu is open, in the menu and in the player's own
     * inventory alike, so nothing can be moved. Only clicks in the top inventory hand out an item,
     * matched by raw slot, and the feature flags are checked again here.
     */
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
        // Raw slots 0 to 8 are the menu itself, so these numbers match the slots used in
        // createAdminItemsInventory.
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
                    meta.setCustomModelData(VANE_REINFORCED_ELYTRA_CMD);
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

    /**
     * Cancels a drag only when at least one touched raw slot lies inside the menu. Drags that stay
     * within the player's inventory are allowed.
     */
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

    /**
     * Cancels clicks on the guide itself and shift-clicks from the player's inventory, which would
     * move items into the guide. Plain clicks in the player's own inventory go ahead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTwoByTwoGuideClick(InventoryClickEvent e) {
        if (!TWO_BY_TWO_GUIDE_TITLE.equals(e.getView().getTitle())) {
            return;
        }
        if (e.getClickedInventory() == null) {
            return;
        }
        if (!e.getClickedInventory().equals(e.getView().getTopInventory()) && !e.isShiftClick()) {
            return;
        }
        e.setCancelled(true);
    }

    /**
     * Same rule as the admin menu drag: any raw slot below the guide's size cancels the drag.
     */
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


    /**
     * May add one mini-blocks book to generated container loot. The random roll comes first. With
     * the default chance of 0.08, about 8 in 100 generations go on to the loot table check.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLootGenerate(LootGenerateEvent e) {
        if (!isMiniBlocksEnabled()) {
            return;
        }
        if (Math.random() >= cfgDouble(getConfig(), "mechanics.mini_blocks.structure_chance", 0.08)) {
            return;
        }
        // Loot generated without a loot table, or from one without a key, is skipped.
        NamespacedKey lootKey = e.getLootTable() == null ? null : e.getLootTable().getKey();
        if (lootKey == null) {
            return;
        }
        List<String> configured = cfgStringList(getConfig(), "mechanics.mini_blocks.loot_tables");
        List<String> tables = configured.isEmpty() ? DEFAULT_MINI_BLOCKS_LOOT_TABLES : configured;
        String keyText = lootKey.toString().toLowerCase(Locale.ROOT);
        // Tokens are matched as lower-case substrings of the full key. A token such as bastion
        // therefore matches every loot table key that contains it.
        if (tables.stream().noneMatch(token -> keyText.contains(token.toLowerCase(Locale.ROOT)))) {
            return;
        }

        // The loot list is copied, extended and set back through setLoot rather than changed in
        // place.
        List<ItemStack> loot = new ArrayList<>(e.getLoot());
        loot.add(createMiniBlocksBook());
        e.setLoot(loot);
    }

    /**
     * When a librarian gains a trade, the new trade is replaced by the mini-blocks book with the
     * configured chance, 0.12 by default.
     */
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

        // Arguments in order: result, uses already made (0), maximum uses (6), whether the player
        // gains experience, villager experience (12), and price multiplier (0.2).
        MerchantRecipe recipe = new MerchantRecipe(createMiniBlocksBook(), 0, 6, true, 12, 0.2F);
        // The price is 24 emeralds plus one book.
        recipe.addIngredient(new ItemStack(Material.EMERALD, 24));
        recipe.addIngredient(new ItemStack(Material.BOOK));
        recipe.setExperienceReward(true);
        e.setRecipe(recipe);
    }

    /**
     * debug is read before the offer is rebuilt, so reloadResourcePackOffer logs with the new
     * setting.
     */
    private void reloadLocalFlags() {
        this.debug = getConfig().getBoolean("debug.enabled", false);
        this.resourcePackOffer = reloadResourcePackOffer();
    }

    /**
     * copyDefaults merges default keys from the jar's config into the loaded one. The head chance
     * migration then runs, and saveConfig writes both changes to disk.
     */
    private void ensureConfigDefaultsSaved() {
        getConfig().options().copyDefaults(true);
        migrateHeadChanceDefaults();
        saveConfig();
    }

    /**
     * Each call passes a profile path, its three old default chances and the three new ones.
     */
    private void migrateHeadChanceDefaults() {
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.ordinary", 0.02, 0.02, 0.005, 0.05, 0.05, 0.02);
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.rare", 0.04, 0.04, 0.005, 0.08, 0.08, 0.02);
        upgradeHeadChanceProfile("datapacks.all_mob_heads_patch.strong", 0.08, 0.08, 0.01, 0.12, 0.12, 0.03);
    }

    // Replaces a profile's chances only while they still equal the old defaults
    private void upgradeHeadChanceProfile(String path, double oldUnenchanted, double oldBase, double oldPerLooting,
                                          double newUnenchanted, double newBase, double newPerLooting) {
        // All three keys must be present. For example, the ordinary profile at 0.02, 0.02 and
        // 0.005 becomes 0.05, 0.05 and 0.02. A single edited value, such as 0.03, leaves all three
        // untouched.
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

    /**
     * Doubles read back from YAML may differ from these literals in their last bits, so equality
     * uses a tolerance of 0.000001.
     */
    private boolean approximatelyEquals(double left, double right) {
        return Math.abs(left - right) < 0.000001;
    }

    /**
     * Creates the plugin's datapacks and resourcepacks folders. A failure is logged and enabling
     * continues.
     */
    private void ensureDataDirectories() {
        for (String child : List.of("datapacks", "resourcepacks")) {
            try {
                Files.createDirectories(getDataFolder().toPath().resolve(child));
            } catch (IOException ex) {
                getLogger().warning("Failed to create plugin data directory '" + child + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Copies each bundled archive out of the jar once. An existing file is never overwritten, so
     * an archive replaced in the folder survives reloads. Deleting it makes the next reload
     * extract the bundled copy again.
     */
    private void extractBundledDatapacks() {
        Path datapacksDir = getDataFolder().toPath().resolve("datapacks");
        try {
            Files.createDirectories(datapacksDir);
        } catch (IOException ex) {
            getLogger().warning("Failed to prepare bundled datapacks directory: " + ex.getMessage());
            return;
        }

        for (String resourcePath : BUNDLED_DATAPACK_RESOURCES) {
            // The file name is the text after the last slash, so bundled-datapacks/x.zip is
            // written as x.zip.
            String fileName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
            Path target = datapacksDir.resolve(fileName);
            if (Files.isRegularFile(target)) {
                continue;
            }
            // getResource returns null when the jar has no such entry. That case is logged and the
            // next archive is tried.
            try (InputStream in = getResource(resourcePath)) {
                if (in == null) {
                    getLogger().warning("Bundled datapack resource not found: " + resourcePath);
                    continue;
                }
                // Files.copy without REPLACE_EXISTING would fail on an existing file, which the
                // isRegularFile check above rules out.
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

    /**
     * Same lookup order as cfgBool, for integers.
     */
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

    /**
     * Unlike the scalar helpers there is no caller default: when nothing is set, the result is a
     * new, empty, mutable list.
     */
    private List<String> cfgStringList(FileConfiguration cfg, String path, String... legacyPaths) {
        if (cfg.isSet(path)) {return cfg.getStringList(path);}
        for (String legacyPath : legacyPaths) {
            if (cfg.isSet(legacyPath)) {return cfg.getStringList(legacyPath);}
        }
        return new ArrayList<>();
    }





    /**
     * Result of installing one archive. token is the normalised name later matched against the
     * server's pack list. changed is true when files on disk were written.
     */
    private record ManagedDatapack(String token, boolean changed) {}


    /**
     * Both the features.* switch and the older section switch must be true, and either one set to
     * false turns the feature off. Most is*FeatureEnabled helpers below follow this two-switch
     * pattern.
     */
    private boolean isDatapacksFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.datapacks.enabled", true)
                && cfgBool(cfg, "datapacks.enabled", true);
    }

    private boolean isCraftingTableFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.crafting_table.enabled", true)
                && cfgBool(cfg, "modules.crafting", true);
    }

    private boolean isFurnaceFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.furnace.enabled", true)
                && cfgBool(cfg, "modules.furnace", true);
    }

    /**
     * Only one switch here; registerAll reads each stonecutter module flag on top of it.
     */
    private boolean isStonecutterFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "stonecutter.enabled", true);
    }

    private boolean isTwoByTwoFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.inventory_2x2.enabled", true);
    }

    private boolean isMiniBlocksFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.mini_blocks.enabled", true)
                && cfgBool(cfg, "mechanics.mini_blocks.enabled", true);
    }

    private boolean isHeadsFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.heads.enabled", true)
                && cfgBool(cfg, "datapacks.all_mob_heads_patch.enabled", true);
    }

    private boolean isCustomItemsFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.custom_items.enabled", true);
    }

    /**
     * Needs both the custom items switch and its own switch.
     */
    private boolean isArmoredElytraFeatureEnabled(FileConfiguration cfg) {
        return isCustomItemsFeatureEnabled(cfg)
                && cfgBool(cfg, "mechanics.armored_elytra.enabled", true);
    }

    private boolean isEnderBackpackFeatureEnabled(FileConfiguration cfg) {
        return isCustomItemsFeatureEnabled(cfg)
                && cfgBool(cfg, "mechanics.ender_backpack.enabled", true);
    }

    private boolean isDisenchantFeatureEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "features.disenchant.enabled", true)
                && cfgBool(cfg, "mechanics.disenchant.enabled", true);
    }

    /**
     * Only a config switch. isVaneAvailable also checks that the vane classes can be loaded.
     */
    private boolean isVaneIntegrationEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "integrations.vane.enabled", true);
    }

    /**
     * Looks up stonecutter.<path> first, then the bare path, then the extra legacy paths. For
     * modules.wood that means stonecutter.modules.wood, then modules.wood.
     */
    private boolean stonecutterBool(FileConfiguration cfg, String path, boolean def, String... legacyPaths) {
        String merged = "stonecutter." + path;
        // The bare path goes first in the legacy array so it wins over the caller's older names.
        String[] legacy = new String[legacyPaths.length + 1];
        legacy[0] = path;
        System.arraycopy(legacyPaths, 0, legacy, 1, legacyPaths.length);
        return cfgBool(cfg, merged, def, legacy);
    }

    /**
     * Same lookup order as stonecutterBool, for integers. Values are not clamped here; callers
     * apply Math.max where needed.
     */
    private int stonecutterInt(FileConfiguration cfg, String path, int def, String... legacyPaths) {
        String merged = "stonecutter." + path;
        String[] legacy = new String[legacyPaths.length + 1];
        legacy[0] = path;
        System.arraycopy(legacyPaths, 0, legacy, 1, legacyPaths.length);
        return cfgInt(cfg, merged, def, legacy);
    }

    /**
     * Builds the offer from resource_pack.* settings. It is disabled when the section is off or no
     * usable URL resolves. A negative join delay is clamped to 0 ticks. An unparseable sha1 only
     * logs a warning and leaves the hash null.
     */
    private ResourcePackOffer reloadResourcePackOffer() {
        FileConfiguration cfg = getConfig();
        if (!cfgBool(cfg, "resource_pack.enabled", false)) {
            return ResourcePackOffer.disabled();
        }

        boolean required = cfgBool(cfg, "resource_pack.required", false);
        int joinDelayTicks = Math.max(0, cfgInt(cfg, "resource_pack.join_delay_ticks", 40));
        // The prompt supports & colour codes. A blank prompt becomes the empty string, which
        // promptOrNull later turns into null.
        String prompt = translateColorString(cfgString(cfg, "resource_pack.prompt", "").trim());
        String configuredUrl = resolveResourcePackUrl(cfg);
        String configuredSha1 = cfgString(cfg, "resource_pack.sha1", "").trim();
        if (!isHttpUrl(configuredUrl)) {
            getLogger().warning("Resource pack enabled, but resource_pack.url is empty or invalid. Players will not receive the pack.");
            return ResourcePackOffer.disabled();
        }

        // An empty sha1 also parses to null, but only a non-blank invalid value triggers the
        // warning.
        byte[] hashBytes = parseSha1(configuredSha1);
        if (!configuredSha1.isBlank() && hashBytes == null) {
            getLogger().warning("Invalid resource_pack.sha1. Expected 40 hex characters.");
        }

        if (debug) {
            getLogger().info("Resource pack configured: required=" + required
                    + ", delay=" + joinDelayTicks
                    + ", url=" + configuredUrl
                    + ", hash=" + (hashBytes == null ? "none" : toHex(hashBytes)));
        }

        return new ResourcePackOffer(
                true,
                required,
                joinDelayTicks,
                prompt,
                configuredUrl,
                hashBytes
        );
    }

    /**
     * Sends the pack after joinDelayTicks ticks. The offer captured here is used even if a reload
     * replaces resourcePackOffer before the task runs.
     */
    private void scheduleResourcePackOffer(Player player) {
        ResourcePackOffer offer = resourcePackOffer;
        if (!offer.ready()) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(this,
                () -> sendResourcePack(player, offer),
                offer.joinDelayTicks()
        );
    }

    private void sendResourcePack(Player player, ResourcePackOffer offer) {
        // The player may have left during the delay.
        if (!player.isOnline()) {
            return;
        }
        try {
            // Arguments in order: URL, the optional 20-byte hash, the optional prompt, and whether
            // the pack is required.
            player.setResourcePack(
                    offer.url(),
                    offer.hashCopy(),
                    offer.promptOrNull(),
                    offer.required()
            );
            if (debug) {
                getLogger().info("Sent resource pack to " + player.getName()
                        + " (required=" + offer.required()
                        + ", url=" + offer.url() + ")");
            }
        } catch (IllegalArgumentException ex) {
            getLogger().warning("Failed to send resource pack to " + player.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Resolves a configured file path. The path itself is used when it is a file. Otherwise its
     * file name is looked up in each plugin subfolder in turn, then in the plugin folder itself,
     * so a missing /old/packs/foo.zip is found as datapacks/foo.zip in the plugin folder. Blank
     * input, no match or an invalid path string give null.
     */
    private Path resolveConfiguredPath(String rawPath, String... pluginSubfolders) {
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }

        try {
            Path source = Path.of(rawPath);
            if (Files.isRegularFile(source)) {
                return source;
            }

            Path fileName = source.getFileName();
            if (fileName != null) {
                for (String subfolder : pluginSubfolders) {
                    Path candidate = getDataFolder().toPath().resolve(subfolder).resolve(fileName.toString());
                    if (Files.isRegularFile(candidate)) {
                        if (debug) {
                            getLogger().info("Resolved missing path '" + rawPath + "' via plugin folder: " + candidate);
                        }
                        return candidate;
                    }
                }

                Path candidate = getDataFolder().toPath().resolve(fileName.toString());
                if (Files.isRegularFile(candidate)) {
                    if (debug) {
                        getLogger().info("Resolved missing path '" + rawPath + "' via plugin folder root: " + candidate);
                    }
                    return candidate;
                }
            }
            return null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Only the scheme is checked, case-insensitively after trimming; host and path are not
     * validated.
     */
    private boolean isHttpUrl(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    /**
     * Tries resource_pack.url, resource_pack.embedded_server.public_url and
     * resource_pack.source_path in that order. Returns the first one that normalises to an http or
     * https URL. If none does, returns the empty string, which reloadResourcePackOffer rejects.
     */
    private String resolveResourcePackUrl(FileConfiguration cfg) {
        String direct = normalizeHttpUrl(cfgString(cfg, "resource_pack.url", "").trim());
        if (isHttpUrl(direct)) {
            return direct;
        }

        String legacyPublicUrl = normalizeHttpUrl(cfgString(
                cfg,
                "resource_pack.embedded_server.public_url",
                ""
        ).trim());
        if (isHttpUrl(legacyPublicUrl)) {
            return legacyPublicUrl;
        }

        String legacySource = normalizeHttpUrl(cfgString(cfg, "resource_pack.source_path", "").trim());
        if (isHttpUrl(legacySource)) {
            return legacySource;
        }

        return "";
    }

    private String normalizeHttpUrl(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isBlank() || isHttpUrl(trimmed)) {
            return trimmed;
        }
        if (trimmed.matches("^[A-Za-z0-9.-]+/.+")) {
            return "https://" + trimmed;
        }
        return trimmed;
    }

    /**
     * Accepts exactly 40 hex digits in either case after trimming and returns 20 bytes. Anything
     * else, the empty string included, gives null. Each pair of digits becomes one byte, so ff is
     * stored as -1 after the cast.
     */
    private byte[] parseSha1(String hex) {
        String normalized = hex.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{40}")) {
            return null;
        }
        byte[] result = new byte[20];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            result[i] = (byte) Integer.parseInt(normalized.substring(index, index + 2), 16);
        }
        return result;
    }

    /**
     * Lower-case hex for each byte. %02x formats a negative byte as its unsigned value, so -1
     * prints as ff. null gives the empty string.
     */
    private String toHex(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            out.append(String.format(Locale.ROOT, "%02x", b));
        }
        return out.toString();
    }

    /**
     * Blank or null text becomes the empty string. Otherwise & colour codes are turned into
     * section-sign codes.
     */
    private String translateColorString(String value) {
        return value == null || value.isBlank() ? "" : ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * Replaces the stored report with the result of a fresh sync and writes each line to the log.
     */
    private void refreshDatapacks() {
        lastDatapackReport.clear();
        lastDatapackReport.addAll(syncConfiguredDatapacks());
        for (String line : lastDatapackReport) {
            log("[Datapacks] " + line);
        }
    }

    /**
     * Installs each configured datapack archive into the target world's datapacks folder, copying
     * it or extracting and patching it. It then optionally reloads server data, enables the
     * matching packs, and checks the enabled packs and configured recipe keys. Every early exit
     * and every skipped source adds a report line, and the last line summarises the counts.
     */
    private List<String> syncConfiguredDatapacks() {
        List<String> report = new ArrayList<>();
        FileConfiguration cfg = getConfig();
        if (!isDatapacksFeatureEnabled(cfg)) {
            report.add("datapacks disabled");
            return report;
        }

        List<String> sourcePaths = cfgStringList(cfg, "datapacks.source_paths");
        if (sourcePaths.isEmpty()) {
            report.add("datapacks enabled but no source_paths configured");
            return report;
        }

        // datapacks.world_name picks the world. When it is blank, the first loaded world is used.
        World world = resolveDatapackWorld(cfg);
        if (world == null) {
            report.add("datapacks world not found");
            return report;
        }

        // Packs go into the world folder's datapacks directory, which is created when missing.
        Path datapacksDir = world.getWorldFolder().toPath().resolve("datapacks");
        try {
            Files.createDirectories(datapacksDir);
        } catch (IOException e) {
            report.add("failed to create datapacks dir: " + e.getMessage());
            return report;
        }

        // configured counts archives installed without error, copied counts those that wrote
        // files, and tokens keeps their normalised names for the enable step.
        int configured = 0;
        int copied = 0;
        List<String> tokens = new ArrayList<>();

        for (String rawPath : sourcePaths) {
            if (rawPath == null || rawPath.isBlank()) {
                continue;
            }
            // Passing the datapacks subfolder lets a bare file name in the config find archives
            // the plugin extracted into its own folder.
            Path source = resolveConfiguredPath(rawPath.trim(), "datapacks");
            if (source == null || !Files.isRegularFile(source)) {
                report.add("missing source: " + rawPath.trim());
                continue;
            }
            // Requires a .zip name and a pack.mcmeta entry at the archive root.
            if (!isDatapackZip(source)) {
                report.add("invalid datapack zip: " + source.getFileName());
                continue;
            }
            // Normalised name: Mini-Blocks_v1.zip becomes miniblocksv1. The feature checks below
            // look for substrings of it.
            String sourceToken = normalizePackToken(source.getFileName().toString());
            if (!isHeadsFeatureEnabled(cfg) && isAllMobHeadsToken(sourceToken)) {
                report.add("skipped disabled heads datapack: " + source.getFileName());
                continue;
            }
            if (!isMiniBlocksFeatureEnabled(cfg) && isMiniBlocksToken(sourceToken)) {
                report.add("skipped disabled mini-blocks datapack: " + source.getFileName());
                continue;
            }

            try {
                ManagedDatapack managed = installConfiguredDatapack(source, datapacksDir, cfg, report);
                if (managed == null) {
                    continue;
                }
                configured++;
                tokens.add(managed.token());
                if (managed.changed()) {
                    copied++;
                }
            } catch (IOException e) {
                report.add("copy failed for " + source.getFileName() + ": " + e.getMessage());
            }
        }

        if (configured == 0) {
            report.add("no valid datapack archives found");
            return report;
        }

        // reload_data defaults to true but is forced off whenever a vane plugin is loaded. The
        // report then asks for a restart to apply archive changes.
        boolean reloadData = cfgBool(cfg, "datapacks.reload_data", true);
        if (reloadData && shouldSkipAutomaticReloadData()) {
            reloadData = false;
            report.add("reload_data skipped to preserve other plugin recipes; restart server to apply datapack changes");
        }
        // Data is reloaded only when at least one archive actually wrote files.
        if (reloadData && copied > 0) {
            Bukkit.reloadData();
        }

        DatapackManager manager = Bukkit.getDatapackManager();
        if (manager == null) {
            report.add("paper datapack manager unavailable");
            return report;
        }

        boolean toggled = false;
        // Enables every server pack whose normalised name contains the token, or is contained in
        // it. toggled records whether any pack changed state.
        for (String token : tokens) {
            Collection<Datapack> packs = findMatchingDatapacks(manager.getPacks(), token);
            for (Datapack pack : packs) {
                if (!pack.isEnabled()) {
                    pack.setEnabled(true);
                    toggled = true;
                }
            }
        }
        // A second reload applies newly enabled packs. The manager is fetched again before its
        // enabled list is read.
        if (reloadData && toggled) {
            Bukkit.reloadData();
            manager = Bukkit.getDatapackManager();
        }

        int enabled = 0;
        // A token counts as enabled when at least one enabled pack matches it. Tokens with no
        // match are reported by name.
        for (String token : tokens) {
            boolean tokenEnabled = false;
            for (Datapack pack : findMatchingDatapacks(manager.getEnabledPacks(), token)) {
                tokenEnabled = true;
                break;
            }
            if (tokenEnabled) {
                enabled++;
            } else {
                report.add("not enabled: " + token);
            }
        }

        // Optional list of namespaced recipe keys, each of which must resolve on the server. A key
        // that does not parse counts as missing.
        List<String> recipeChecks = cfgStringList(cfg, "datapacks.verify_recipes");
        int verifiedRecipes = 0;
        for (String recipeKey : recipeChecks) {
            if (recipeKey == null || recipeKey.isBlank()) {
                continue;
            }
            NamespacedKey key = NamespacedKey.fromString(recipeKey);
            if (key != null && Bukkit.getRecipe(key) != null) {
                verifiedRecipes++;
            } else {
                report.add("missing recipe check: " + recipeKey);
            }
        }

        // Example line: summary world=world, configured=2, copied=1, enabled=2/2,
        // recipe_checks=1/1.
        report.add("summary world=" + world.getName()
                + ", configured=" + configured
                + ", copied=" + copied
                + ", enabled=" + enabled + "/" + configured
                + ", recipe_checks=" + verifiedRecipes + "/" + recipeChecks.size());
        return report;
    }

    /**
     * True when any of the four vane plugins is loaded, whether or not it is enabled.
     */
    private boolean shouldSkipAutomaticReloadData() {
        return Bukkit.getPluginManager().getPlugin("vane-core") != null
                || Bukkit.getPluginManager().getPlugin("vane-trifles") != null
                || Bukkit.getPluginManager().getPlugin("vane-enchantments") != null
                || Bukkit.getPluginManager().getPlugin("vane-permissions") != null;
    }

    /**
     * Installs one archive. A heads archive is extracted into a sibling folder named
     * <archive>_balanced, which is deleted, rebuilt and patched every time. It therefore always
     * reports changed and triggers reloadData whenever that is allowed. Any other archive is
     * copied as a zip only when shouldCopyDatapack finds a difference.
     */
    private ManagedDatapack installConfiguredDatapack(Path source, Path datapacksDir, FileConfiguration cfg,
                                                      List<String> report) throws IOException {
        String fileName = source.getFileName().toString();
        if (shouldPatchAllMobHeads(source, cfg)) {
            // For Heads.zip the folder is Heads_balanced, and its normalised token, headsbalanced,
            // is what gets enabled.
            Path targetDir = datapacksDir.resolve(stripZipExtension(fileName) + "_balanced");
            recreateDirectory(targetDir);
            extractZipToDirectory(source, targetDir);
            int patchedTables = patchAllMobHeadsDatapack(targetDir, cfg);
            report.add("patched " + fileName + ": " + patchedTables + " loot tables");
            return new ManagedDatapack(normalizePackToken(targetDir.getFileName().toString()), true);
        }

        Path target = datapacksDir.resolve(fileName);
        boolean changed = false;
        if (shouldCopyDatapack(source, target)) {
            // COPY_ATTRIBUTES keeps the source modification time. The next sync then sees equal
            // sizes and times and skips the copy.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            changed = true;
        }
        return new ManagedDatapack(normalizePackToken(fileName), changed);
    }

    /**
     * Patching applies only to heads archives, and only while the heads feature is on. With the
     * feature off, syncConfiguredDatapacks skips such archives before reaching this point.
     */
    private boolean shouldPatchAllMobHeads(Path source, FileConfiguration cfg) {
        if (!isHeadsFeatureEnabled(cfg)) {
            return false;
        }
        String token = normalizePackToken(source.getFileName().toString());
        return isAllMobHeadsToken(token);
    }

    /**
     * Both token checks are substring tests on an already normalised name.
     */
    private boolean isAllMobHeadsToken(String token) {
        return token != null && token.contains("allmobheads");
    }

    private boolean isMiniBlocksToken(String token) {
        return token != null && token.contains("miniblocks");
    }

    /**
     * Reads the three chance profiles, with the same defaults as getHeadChanceProfile. It then
     * rewrites every entity loot table JSON under loot_table or loot_tables in the extracted tree,
     * skipping potato and easter_egg folders. Returns how many files changed; a file whose text
     * comes back identical is not written.
     */
    private int patchAllMobHeadsDatapack(Path root, FileConfiguration cfg) throws IOException {
        HeadChanceProfile ordinary = new HeadChanceProfile(
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.ordinary.unenchanted_chance", 0.05),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.ordinary.base_chance", 0.05),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.ordinary.per_looting_level", 0.02)
        );
        HeadChanceProfile rare = new HeadChanceProfile(
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.rare.unenchanted_chance", 0.08),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.rare.base_chance", 0.08),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.rare.per_looting_level", 0.02)
        );
        HeadChanceProfile strong = new HeadChanceProfile(
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.strong.unenchanted_chance", 0.12),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.strong.base_chance", 0.12),
                cfgDouble(cfg, "datapacks.all_mob_heads_patch.strong.per_looting_level", 0.03)
        );
        int patched = 0;
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .toList();
            for (Path file : files) {
                // Separators are turned into forward slashes and the path lower-cased, so the
                // folder checks match on any platform.
                String normalized = file.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (!normalized.endsWith(".json")) {
                    continue;
                }
                if (!(normalized.contains("/loot_table/") || normalized.contains("/loot_tables/"))
                        || !normalized.contains("/entities/")
                        || normalized.contains("/potato/")
                        || normalized.contains("/easter_egg/")) {
                    continue;
                }
                String original = Files.readString(file);
                String updated = rebalanceAllMobHeadsJson(original, ordinary, rare, strong);
                if (!original.equals(updated)) {
                    Files.writeString(file, updated);
                    patched++;
                }
            }
        }
        return patched;
    }

    /**
     * Makes two regex passes over the raw JSON text. The first rewrites
     * random_chance_with_enchanted_bonus conditions, replacing unenchanted_chance, base and
     * per_level_above_first. The second rewrites random_chance_with_looting conditions, replacing
     * chance and looting_multiplier. Each match picks its profile from its own old numbers.
     */
    private String rebalanceAllMobHeadsJson(String json, HeadChanceProfile ordinary, HeadChanceProfile rare, HeadChanceProfile strong) {
        Pattern enchantedBonusPattern = Pattern.compile(
                "(?s)(\"condition\"\\s*:\\s*\"minecraft:random_chance_with_enchanted_bonus\".*?\"unenchanted_chance\"\\s*:\\s*)([0-9.]+)"
                        + "(.*?\"base\"\\s*:\\s*)([0-9.]+)"
                        + "(.*?\"per_level_above_first\"\\s*:\\s*)([0-9.]+)"
        );
        Matcher matcher = enchantedBonusPattern.matcher(json);
        StringBuffer buffer = new StringBuffer();
        boolean changed = false;
        while (matcher.find()) {
            double unenchanted = Double.parseDouble(matcher.group(2));
            double base = Double.parseDouble(matcher.group(4));
            // The tier is chosen from the old values before they are replaced. Old values of 0.025
            // and 0.01 give a marker of 0.025, which selects the rare profile; with its defaults
            // the three numbers become 0.08, 0.08 and 0.02.
            HeadChanceProfile profile = selectHeadChanceProfile(unenchanted, base, ordinary, rare, strong);
            String replacement = matcher.group(1)
                    + formatChance(profile.unenchantedChance())
                    + matcher.group(3)
                    + formatChance(profile.baseChance())
                    + matcher.group(5)
                    + formatChance(profile.perLootingLevel());
            // quoteReplacement makes any $ or backslash in the captured text literal instead of a
            // group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            changed = true;
        }
        matcher.appendTail(buffer);
        // Without matches, the original string is reused and the buffer discarded.
        String intermediate = changed ? buffer.toString() : json;

        Pattern lootingPattern = Pattern.compile(
                "(?s)(\"condition\"\\s*:\\s*\"(?:minecraft:)?random_chance_with_looting\".*?\"chance\"\\s*:\\s*)([0-9.]+)"
                        + "(.*?\"looting_multiplier\"\\s*:\\s*)([0-9.]+)"
        );
        matcher = lootingPattern.matcher(intermediate);
        StringBuffer lootingBuffer = new StringBuffer();
        boolean lootingChanged = false;
        while (matcher.find()) {
            double chance = Double.parseDouble(matcher.group(2));
            double lootingMultiplier = Double.parseDouble(matcher.group(4));
            // Here the looting multiplier is passed as the second value, so either number can
            // raise the tier.
            HeadChanceProfile profile = selectHeadChanceProfile(chance, lootingMultiplier, ordinary, rare, strong);
            String replacement = matcher.group(1)
                    + formatChance(profile.unenchantedChance())
                    + matcher.group(3)
                    + formatChance(profile.perLootingLevel());
            matcher.appendReplacement(lootingBuffer, Matcher.quoteReplacement(replacement));
            lootingChanged = true;
        }
        // appendTail is needed only after at least one replacement; otherwise the first pass's
        // text is returned as is.
        if (!lootingChanged) {
            return intermediate;
        }
        matcher.appendTail(lootingBuffer);
        return lootingBuffer.toString();
    }

    /**
     * Tier by the larger of the two old values: 0.05 or more is strong, 0.02 or more is rare,
     * anything lower is ordinary. classifyHeadChanceTier uses the same thresholds.
     */
    private HeadChanceProfile selectHeadChanceProfile(double unenchanted, double base, HeadChanceProfile ordinary, HeadChanceProfile rare, HeadChanceProfile strong) {
        double marker = Math.max(unenchanted, base);
        if (marker >= 0.05d) {
            return strong;
        }
        if (marker >= 0.02d) {
            return rare;
        }
        return ordinary;
    }

    /**
     * Formats to three decimals, then removes trailing zeros and a bare trailing dot: 0.050
     * becomes 0.05 and 1.000 becomes 1. Values below 0.0005 round to 0.
     */
    private String formatChance(double value) {
        return String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }


    /**
     * Head drop tiers. detectHeadChanceTier assigns one to each definition, and
     * getHeadChanceProfile maps it to config values.
     */
    private enum HeadChanceTier {
        ORDINARY,
        RARE,
        STRONG
    }

    /**
     * Chance with no looting, base chance with looting, and the amount added per looting level.
     */
    private record HeadChanceProfile(double unenchantedChance, double baseChance, double perLootingLevel) {
    }

    /**
     * Rebuilds customHeadDefinitions from the first zip in the plugin's datapacks folder whose
     * name contains allmobheads. Files.list gives no fixed order, so with several such zips any
     * one of them may be read. A missing folder or archive leaves the map empty, and read errors
     * are logged.
     */
    private void reloadCustomHeadDefinitions() {
        customHeadDefinitions.clear();

        Path datapacksDir = getDataFolder().toPath().resolve("datapacks");
        if (!Files.isDirectory(datapacksDir)) {
            return;
        }

        try (Stream<Path> stream = Files.list(datapacksDir)) {
            Path source = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).contains("allmobheads"))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    .findFirst()
                    .orElse(null);
            if (source == null) {
                return;
            }
            loadHeadDefinitionsFromZip(source);
        } catch (IOException ex) {
            getLogger().warning("Could not load AllMobHeads definitions: " + ex.getMessage());
        }
    }

    /**
     * Reads only files under data/minecraft/loot_table or loot_tables whose path contains
     * entities, skipping potato and easter_egg folders. The file name gives the entity type.
     * Unknown types and tables without a usable head are skipped. A later entry for the same type
     * overwrites an earlier one.
     */
    private void loadHeadDefinitionsFromZip(Path source) throws IOException {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                // A leading slash is added so paths that start at the archive root still contain
                // /data/minecraft/.
                String normalized = "/" + entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (!normalized.endsWith(".json")) {
                    continue;
                }
                if (!(normalized.contains("/data/minecraft/loot_table/") || normalized.contains("/data/minecraft/loot_tables/"))) {
                    continue;
                }
                if (!normalized.contains("/entities/")) {
                    continue;
                }
                if (normalized.contains("/potato/") || normalized.contains("/easter_egg/")) {
                    continue;
                }

                // File name without ".json" is the entity key
                String entityKey = normalized.substring(normalized.lastIndexOf('/') + 1, normalized.length() - 5);
                // For .../entities/cow.json the key is cow, which maps to EntityType.COW.
                EntityType type = parseEntityType(entityKey);
                if (type == null) {
                    continue;
                }

                String json;
                try (InputStream in = zip.getInputStream(entry)) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }

                HeadDefinition definition = parseHeadDefinition(type, json);
                if (definition != null) {
                    customHeadDefinitions.put(type, definition);
                }
            }
        }
    }

    /**
     * Upper-cases the key and matches it against the enum constant names; no match gives null.
     */
    private EntityType parseEntityType(String key) {
        try {
            return EntityType.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Needs a minecraft:player_head item in the table. The first Value:'...' string is taken as
     * the texture and decoded to a URL; without one the table is skipped. The first Name:'...'
     * string gives the display name, falling back to the prettified entity type.
     */
    private HeadDefinition parseHeadDefinition(EntityType type, String json) {
        if (!json.contains("\"minecraft:player_head\"")) {
            return null;
        }

        Matcher textureMatcher = Pattern.compile("Value:'([^']+)'").matcher(json);
        if (!textureMatcher.find()) {
            return null;
        }

        String textureUrl = decodeTextureUrl(textureMatcher.group(1));
        if (textureUrl == null || textureUrl.isBlank()) {
            return null;
        }

        Matcher nameMatcher = Pattern.compile("Name:'([^']+)'").matcher(json);
        String displayName = nameMatcher.find() ? nameMatcher.group(1) : prettifyEntityName(type);
        return new HeadDefinition(type, displayName, textureUrl, detectHeadChanceTier(json));
    }

    /**
     * Base64-decodes the value as UTF-8 text and returns the first url field found in it. Invalid
     * Base64, or no url field, gives null.
     */
    private String decodeTextureUrl(String value) {
        try {
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            Matcher urlMatcher = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(decoded);
            return urlMatcher.find() ? urlMatcher.group(1) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Takes the tier from the first looting condition if there is one, else from the first
     * enchanted-bonus condition, using the larger of its two numbers. A table with neither is
     * ordinary. Chance 0.025 with multiplier 0.01 gives 0.025, and so RARE.
     */
    private HeadChanceTier detectHeadChanceTier(String json) {
        Matcher lootingMatcher = Pattern.compile("(?s)\"condition\"\\s*:\\s*\"(?:minecraft:)?random_chance_with_looting\".*?\"chance\"\\s*:\\s*([0-9.]+).*?\"looting_multiplier\"\\s*:\\s*([0-9.]+)").matcher(json);
        if (lootingMatcher.find()) {
            double chance = Double.parseDouble(lootingMatcher.group(1));
            double perLooting = Double.parseDouble(lootingMatcher.group(2));
            return classifyHeadChanceTier(Math.max(chance, perLooting));
        }

        Matcher enchantedMatcher = Pattern.compile("(?s)\"condition\"\\s*:\\s*\"(?:minecraft:)?random_chance_with_enchanted_bonus\".*?\"unenchanted_chance\"\\s*:\\s*([0-9.]+).*?\"base\"\\s*:\\s*([0-9.]+)").matcher(json);
        if (enchantedMatcher.find()) {
            double unenchanted = Double.parseDouble(enchantedMatcher.group(1));
            double base = Double.parseDouble(enchantedMatcher.group(2));
            return classifyHeadChanceTier(Math.max(unenchanted, base));
        }

        return HeadChanceTier.ORDINARY;
    }

    private HeadChanceTier classifyHeadChanceTier(double marker) {
        if (marker >= 0.05) {
            return HeadChanceTier.STRONG;
        }
        if (marker >= 0.02) {
            return HeadChanceTier.RARE;
        }
        return HeadChanceTier.ORDINARY;
    }

    /**
     * Title-cases the enum name word by word: WITHER_SKELETON becomes Wither Skeleton.
     */
    private String prettifyEntityName(EntityType type) {
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * Reads a tier's profile from the loaded config on every call, with the same defaults as
     * patchAllMobHeadsDatapack. The values therefore follow config reloads without rebuilding the
     * definitions.
     */
    private HeadChanceProfile getHeadChanceProfile(HeadChanceTier tier) {
        return switch (tier) {
            case ORDINARY -> new HeadChanceProfile(
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.ordinary.unenchanted_chance", 0.05),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.ordinary.base_chance", 0.05),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.ordinary.per_looting_level", 0.02)
            );
            case RARE -> new HeadChanceProfile(
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.rare.unenchanted_chance", 0.08),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.rare.base_chance", 0.08),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.rare.per_looting_level", 0.02)
            );
            case STRONG -> new HeadChanceProfile(
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.strong.unenchanted_chance", 0.12),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.strong.base_chance", 0.12),
                    cfgDouble(getConfig(), "datapacks.all_mob_heads_patch.strong.per_looting_level", 0.03)
            );
        };
    }

    /**
     * With no looting, returns unenchantedChance; otherwise baseChance plus perLootingLevel per
     * level. With the strong defaults and Looting III: 0.12 + 3 × 0.03 = 0.21.
     */
    private double resolveHeadDropChance(HeadChanceTier tier, int lootingLevel) {
        HeadChanceProfile profile = getHeadChanceProfile(tier);
        if (lootingLevel <= 0) {
            return profile.unenchantedChance();
        }
        return profile.baseChance() + (lootingLevel * profile.perLootingLevel());
    }

    /**
     * True when any vanilla head or skull is already in the drops, in which case
     * onEntityDeathHeads adds nothing.
     */
    private boolean hasHeadDrop(List<ItemStack> drops) {
        for (ItemStack drop : drops) {
            if (drop == null) {
                continue;
            }
            Material type = drop.getType();
            if (type == Material.PLAYER_HEAD
                    || type == Material.ZOMBIE_HEAD
                    || type == Material.CREEPER_HEAD
                    || type == Material.PIGLIN_HEAD
                    || type == Material.DRAGON_HEAD
                    || type == Material.SKELETON_SKULL
                    || type == Material.WITHER_SKELETON_SKULL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a player head skinned from the definition's texture URL. The profile id is a
     * name-based UUID of the URL, so every head with the same texture gets the same id. A
     * malformed URL gives null.
     */
    private ItemStack createCustomHead(HeadDefinition definition) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (!(head.getItemMeta() instanceof SkullMeta meta)) {
            return null;
        }
        try {
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(definition.textureUrl().getBytes(StandardCharsets.UTF_8)));
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(definition.textureUrl()));
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
            meta.setDisplayName(ChatColor.RESET + definition.displayName() + " Head");
            head.setItemMeta(meta);
            return head;
        } catch (MalformedURLException ignored) {
            return null;
        }
    }

    /**
     * Loads mini-block definitions from the archive inside the jar, not from the copy in the
     * plugin folder. Editing that copy therefore does not change drops.
     */
    private void reloadMiniBlockDefinitions() {
        miniBlockDefinitions.clear();
        try (InputStream in = getResource("bundled-datapacks/mini-blocks-v1-1-1-mc-1-21.zip")) {
            if (in == null) {
                return;
            }
            // ZipFile needs a real file, so the bundled resource is copied out first
            Path temp = Files.createTempFile("stonecutterplus-mini-blocks", ".zip");
            try {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                loadMiniBlockDefinitionsFromZip(temp);
            } finally {
                // The temporary copy is deleted even when parsing fails.
                Files.deleteIfExists(temp);
            }
        } catch (IOException ex) {
            getLogger().warning("Could not load Mini Blocks recipes: " + ex.getMessage());
        }
    }

    private void loadMiniBlockDefinitionsFromZip(Path source) throws IOException {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String normalized = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (!normalized.startsWith("data/mini_blocks/recipe/") || !normalized.endsWith(".json")) {
                    continue;
                }

                String json;
                try (InputStream stream = zip.getInputStream(entry)) {
                    json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }

                MiniBlockDefinition definition = parseMiniBlockDefinition(json);
                if (definition != null) {
                    miniBlockDefinitions.put(definition.sourceMaterial(), definition);
                }
            }
        }
    }

    /**
     * Pulls four values out of the recipe text with regexes, each from its first match: the
     * minecraft ingredient item, the count, the 'text' name and the encoded texture. Any missing
     * value, an unknown material or an undecodable texture gives null.
     */
    private MiniBlockDefinition parseMiniBlockDefinition(String json) {
        Matcher ingredientMatcher = Pattern.compile("\"ingredient\"\\s*:\\s*\\{.*?\"item\"\\s*:\\s*\"minecraft:([a-z0-9_]+)\"", Pattern.DOTALL).matcher(json);
        Matcher countMatcher = Pattern.compile("\"count\"\\s*:\\s*([0-9]+)").matcher(json);
        Matcher textMatcher = Pattern.compile("'text'\\s*:\\s*'([^']+)'").matcher(json);
        Matcher textureMatcher = Pattern.compile("\"name\"\\s*:\\s*\"textures\"\\s*,\\s*\"value\"\\s*:\\s*\"([^\"]+)\"").matcher(json);

        if (!ingredientMatcher.find() || !countMatcher.find() || !textMatcher.find() || !textureMatcher.find()) {
            return null;
        }

        Material sourceMaterial = Material.matchMaterial(ingredientMatcher.group(1).toUpperCase(Locale.ROOT));
        if (sourceMaterial == null) {
            return null;
        }
        String textureUrl = decodeTextureUrl(textureMatcher.group(1));
        if (textureUrl == null || textureUrl.isBlank()) {
            return null;
        }
        return new MiniBlockDefinition(sourceMaterial, Integer.parseInt(countMatcher.group(1)), textMatcher.group(1), textureUrl);
    }

    /**
     * The stack amount starts at the definition count; tryDropMiniBlocks sets the final amount
     * itself. The profile id and skin work as in createCustomHead.
     */
    private ItemStack createMiniBlockHead(MiniBlockDefinition definition) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD, definition.count());
        if (!(head.getItemMeta() instanceof SkullMeta meta)) {
            return null;
        }
        try {
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(definition.textureUrl().getBytes(StandardCharsets.UTF_8)));
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(definition.textureUrl()));
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
            meta.setDisplayName(ChatColor.RESET + definition.displayName());
            head.setItemMeta(meta);
            return head;
        } catch (MalformedURLException ignored) {
            return null;
        }
    }

    /**
     * The book stores no real enchantment. It is recognised only by the scp_mini_blocks_book byte
     * in its persistent data, which isMiniBlocksBook checks.
     */
    private ItemStack createMiniBlocksBook() {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        if (!(book.getItemMeta() instanceof EnchantmentStorageMeta meta)) {
            return book;
        }
        meta.setDisplayName(translateColorString("&bМини-блоки I"));
        meta.setLore(List.of(
                translateColorString("&7Сокровищное зачарование"),
                translateColorString("&7Преобразует ванильный дроп в мини-блоки"),
                translateColorString("&7Инструменты: кирка, топор, лопата, мотыга, ножницы")
        ));
        meta.setCustomModelData(CMD_MINI_BLOCKS_BOOK);
        meta.getPersistentDataContainer().set(key("mini_blocks_book"), PersistentDataType.BYTE, (byte) 1);
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Requires an enchanted book carrying the mark; name and lore are not checked.
     */
    private boolean isMiniBlocksBook(ItemStack stack) {
        if (isAir(stack) || stack.getType() != Material.ENCHANTED_BOOK || !stack.hasItemMeta()) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(key("mini_blocks_book"), PersistentDataType.BYTE);
    }

    /**
     * A tool takes the book only once: it must be in MINI_BLOCKS_TOOLS and not already marked.
     */
    private boolean canApplyMiniBlocks(ItemStack stack) {
        return !isAir(stack) && MINI_BLOCKS_TOOLS.contains(stack.getType()) && !hasMiniBlocksEnchant(stack);
    }

    /**
     * A tool counts as marked when it has the scp_mini_blocks_tool byte, or when it has either the
     * Russian or the English lore line. Tools that carry only the lore line are therefore accepted
     * too.
     */
    private boolean hasMiniBlocksEnchant(ItemStack stack) {
        if (isAir(stack) || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta.getPersistentDataContainer().has(key("mini_blocks_tool"), PersistentDataType.BYTE)) {
            return true;
        }
        if (!meta.hasLore() || meta.getLore() == null) {
            return false;
        }
        String russianLine = translateColorString("&bМини-блоки I");
        String englishLine = translateColorString("&bMini Blocks I");
        return meta.getLore().contains(russianLine) || meta.getLore().contains(englishLine);
    }

    /**
     * Returns a marked clone with the persistent mark, forced glint and the Russian lore line, the
     * line added only once. The input stack is left unchanged.
     */
    private ItemStack applyMiniBlocksEnchant(ItemStack stack) {
        ItemStack result = stack.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return result;
        }
        meta.getPersistentDataContainer().set(key("mini_blocks_tool"), PersistentDataType.BYTE, (byte) 1);
        meta.setEnchantmentGlintOverride(true);
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String line = translateColorString("&bМини-блоки I");
        if (!lore.contains(line)) {
            lore.add(line);
        }
        meta.setLore(lore);
        result.setItemMeta(meta);
        return result;
    }

    private boolean isMiniBlocksEnabled() {
        return isMiniBlocksFeatureEnabled(getConfig());
    }

    /**
     * Recognised only by the scp_ender_backpack byte; material and name are not checked.
     */
    private boolean isEnderBackpack(ItemStack stack) {
        if (isAir(stack) || !stack.hasItemMeta()) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(key("ender_backpack"), PersistentDataType.BYTE);
    }

    /**
     * Prefers the item name over the display name and strips colour codes. If neither is set,
     * returns the empty string.
     */
    private String getVisibleItemName(ItemMeta meta) {
        if (meta == null) {
            return "";
        }
        if (meta.hasItemName()) {
            return ChatColor.stripColor(meta.getItemName());
        }
        if (meta.hasDisplayName()) {
            return ChatColor.stripColor(meta.getDisplayName());
        }
        return "";
    }

    /**
     * Checks in order: the armored_elytra tag, either armored model data value, a Russian name
     * containing both word stems, and the two English names. The last check is ADD_NUMBER armor of
     * at least 8 together with toughness of at least 3. Any one check is enough, so an untagged
     * elytra carrying those modifiers also counts.
     */
    private boolean isArmoredElytra(ItemStack stack) {
        if (isAir(stack) || stack.getType() != Material.ELYTRA || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta.getPersistentDataContainer().has(key("armored_elytra"), PersistentDataType.STRING)) {
            return true;
        }
        if (meta.hasCustomModelData()) {
            int cmd = meta.getCustomModelData();
            if (cmd == CMD_ARMORED_ELYTRA || cmd == CMD_ARMORED_NETHERITE_ELYTRA) {
                return true;
            }
        }

        String displayName = getVisibleItemName(meta);
        String normalizedName = displayName.toLowerCase(Locale.ROOT);
        if (normalizedName.contains("бронир") && normalizedName.contains("элитр")) {
            return true;
        }

        if ("Armored Elytra".equalsIgnoreCase(displayName) || "Armored Netherite Elytra".equalsIgnoreCase(displayName)) {
            return true;
        }

        return attributeAmount(meta, Attribute.GENERIC_ARMOR) >= 8.0 && attributeAmount(meta, Attribute.GENERIC_ARMOR_TOUGHNESS) >= 3.0;
    }

    /**
     * Armored elytra are excluded first. After that, any one of these is enough: a vane id ending
     * in :reinforced_elytra, a vane item class ending in .ReinforcedElytra, the vane model data, a
     * netherite elytra name, ADD_NUMBER armor of at least 6, or a maximum durability of at least
     * 863.
     */
    private boolean isVaneReinforcedElytra(ItemStack stack) {
        if (isAir(stack) || stack.getType() != Material.ELYTRA || !stack.hasItemMeta()) {
            return false;
        }
        if (isArmoredElytra(stack)) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        String vaneIdentifier = resolveVaneCustomItemIdentifier(stack);
        if (vaneIdentifier.endsWith(":reinforced_elytra")) {
            return true;
        }
        String customClassName = resolveVaneCustomItemClassName(stack);
        if (customClassName.endsWith(".ReinforcedElytra")) {
            return true;
        }

        if (meta.hasCustomModelData() && meta.getCustomModelData() == VANE_REINFORCED_ELYTRA_CMD) {
            return true;
        }

        String displayName = getVisibleItemName(meta);
        String normalizedName = displayName.toLowerCase(Locale.ROOT);
        return (normalizedName.contains("незерит") && normalizedName.contains("элитр")) || "Netherite Elytra".equalsIgnoreCase(displayName) || attributeAmount(meta, Attribute.GENERIC_ARMOR) >= 6.0 || (meta instanceof Damageable damageable && damageable.hasMaxDamage() && damageable.getMaxDamage() >= 863);
    }

    /**
     * A diamond hoe counts as the vane sickle by its vane id, by its vane item class name, or by
     * either visible name compared case-insensitively.
     */
    private boolean isVaneDiamondSickle(ItemStack stack) {
        if (isAir(stack) || stack.getType() != Material.DIAMOND_HOE || !stack.hasItemMeta()) {
            return false;
        }
        String vaneIdentifier = resolveVaneCustomItemIdentifier(stack);
        if (vaneIdentifier.endsWith(":diamond_sickle")) {
            return true;
        }
        String customClassName = resolveVaneCustomItemClassName(stack);
        if (customClassName.endsWith("$DiamondSickle")) {
            return true;
        }
        String visibleName = getVisibleItemName(stack.getItemMeta());
        return "Алмазный серп".equalsIgnoreCase(visibleName) || "Diamond Sickle".equalsIgnoreCase(visibleName);
    }


    /**
     * Decides which elytra become the netherite armored variant. A reinforced elytra by the checks
     * above qualifies, and so does one with an exact netherite name or the vane model data. Unlike
     * isVaneReinforcedElytra, that second part also accepts elytra that are already armored.
     */
    private boolean isNetheriteElytraSource(ItemStack stack) {
        if (isVaneReinforcedElytra(stack)) {
            return true;
        }
        if (!isAir(stack) && stack.getType() == Material.ELYTRA && stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            String visibleName = getVisibleItemName(meta);
            if ("Незеритовые элитры".equalsIgnoreCase(visibleName) || "Netherite Elytra".equalsIgnoreCase(visibleName)) {
                return true;
            }
            return meta.hasCustomModelData() && meta.getCustomModelData() == VANE_REINFORCED_ELYTRA_CMD;
        }
        return false;
    }

    /**
     * Returns the empty string for anything not armored, else netherite or armored. The stored tag
     * wins, then the netherite model data. After that, any name with both the netherite and elytra
     * stems, or one of four exact names, gives netherite. Failing those, a maximum durability of
     * at least 863 gives netherite, and everything else is armored.
     */
    private String getArmoredElytraVariant(ItemStack stack) {
        if (!isArmoredElytra(stack)) {
            return "";
        } else {
            ItemMeta meta = stack.getItemMeta();
            String stored = Optional.ofNullable(meta.getPersistentDataContainer()
                            .get(this.key("armored_elytra"), PersistentDataType.STRING))
                    .orElse("");
            if (!stored.isEmpty()) {
                return stored;
            } else if (meta.hasCustomModelData() && meta.getCustomModelData() == CMD_ARMORED_NETHERITE_ELYTRA) {
                return "netherite";
            } else {
                String displayName = this.getVisibleItemName(meta);
                String normalizedName = displayName.toLowerCase(Locale.ROOT);
                if (!normalizedName.contains("незерит") || !normalizedName.contains("элитр")) {
                    if (!"Незеритовые элитры".equalsIgnoreCase(displayName)) {
                        if (!"Бронированные незеритовые элитры".equalsIgnoreCase(displayName)) {
                            if (!"Netherite Elytra".equalsIgnoreCase(displayName)) {
                                if ("Armored Netherite Elytra".equalsIgnoreCase(displayName)) {
                                    return "netherite";
                                } else if (meta instanceof Damageable damageable) {
                                    return damageable.hasMaxDamage() && damageable.getMaxDamage() >= 863
                                            ? "netherite"
                                            : "armored";
                                } else {
                                    return "armored";
                                }
                            }
                        }

                        return "netherite";
                    }
                }

                return "netherite";
            }
        }
    }

    /**
     * Returns the empty string when the meta is null, the key could not be built, or no id is
     * stored.
     */
    private String getVaneCustomItemIdentifier(ItemMeta meta) {
        if (meta != null && VANE_CUSTOM_ITEM_IDENTIFIER != null) {
            String identifier = meta.getPersistentDataContainer()
                    .get(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING);
            return identifier == null ? "" : identifier;
        } else {
            return "";
        }
    }

    /**
     * Uses the stored id first. Otherwise it asks the vane registry for the item and calls its
     * key() by reflection. Any failure, including vane being absent, gives the empty string.
     */
    private String resolveVaneCustomItemIdentifier(ItemStack stack) {
        if (!this.isAir(stack) && stack.hasItemMeta()) {
            String identifier = this.getVaneCustomItemIdentifier(stack.getItemMeta());
            if (!identifier.isEmpty()) {
                return identifier;
            } else {
                try {
                    Object customItem = this.resolveVaneCustomItem(stack);
                    if (customItem == null) {
                        return "";
                    } else {
                        Object key = customItem.getClass().getMethod("key").invoke(customItem);
                        return key == null ? "" : String.valueOf(key);
                    }
                } catch (Throwable ignored) {
                    return "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Looks up the vane custom item for a stack by reflection: Core.instance(), then
     * item_registry(), then get(ItemStack). Missing classes or methods and any exception give
     * null, so callers work without vane installed.
     */
    private Object resolveVaneCustomItem(ItemStack stack) {
        if (this.isAir(stack)) {
            return null;
        } else {
            try {
                Class<?> coreClass = Class.forName("org.oddlama.vane.core.Core");
                Object core = coreClass.getMethod("instance").invoke(null);
                if (core == null) {
                    return null;
                } else {
                    Object registry = coreClass.getMethod("item_registry").invoke(core);
                    if (registry == null) {
                        return null;
                    } else {
                        return registry.getClass().getMethod("get", ItemStack.class).invoke(registry, stack);
                    }
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Fully qualified class name of the vane item object, or the empty string.
     */
    private String resolveVaneCustomItemClassName(ItemStack stack) {
        try {
            Object customItem = this.resolveVaneCustomItem(stack);
            return customItem == null ? "" : customItem.getClass().getName();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Builds an echo shard stack limited to one item, named and tagged with scp_ender_backpack.
     * The tag is what isEnderBackpack and the right-click handler look for.
     */
    private ItemStack createEnderBackpack() {
        ItemStack item = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        } else {
            meta.setDisplayName(this.translateColorString("&5Эндер-рюкзак"));
            meta.setLore(List.of(this.translateColorString("&7ПКМ, чтобы открыть свой эндер-сундук")));
            meta.setCustomModelData(CMD_ENDER_BACKPACK);
            meta.setMaxStackSize(1);
            meta.getPersistentDataContainer().set(this.key("ender_backpack"), PersistentDataType.BYTE, (byte)1);
            item.setItemMeta(meta);
            return item;
        }
    }

    /**
     * Turns a clone of base into an armored elytra, keeping its enchantments and other meta. The
     * variant comes from isNetheriteElytraSource and is stored as a string tag, together with a
     * matching name and model data. The armor, toughness and knockback modifiers are removed and
     * then added again for the chest slot with fixed amounts and ids.
     */
    private ItemStack createArmoredElytra(ItemStack base) {
        ItemStack result = base.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return result;
        } else {
            String variant = this.isNetheriteElytraSource(base) ? "netherite" : "armored";
            meta.getPersistentDataContainer().set(this.key("armored_elytra"), PersistentDataType.STRING, variant);
            meta.setDisplayName(this.translateColorString(variant.equals("netherite") ? "&8Бронированные незеритовые элитры" : "&7Бронированные элитры"));
            meta.setLore(
                    List.of(
                            this.translateColorString("&7+8 Броня"),
                            this.translateColorString("&7+3 Твёрдость брони"),
                            this.translateColorString("&7+1 Сопротивление к отбрасыванию")
                    )
            );
            meta.setCustomModelData(variant.equals("netherite") ? CMD_ARMORED_NETHERITE_ELYTRA : CMD_ARMORED_ELYTRA);
            // The netherite variant gets a maximum durability of 863, with damage capped at 862.
            // An item with damage 900 therefore keeps 1 point of durability.
            if (meta instanceof Damageable damageable && variant.equals("netherite")) {
                int currentDamage = damageable.hasDamage() ? damageable.getDamage() : 0;
                damageable.setMaxDamage(863);
                damageable.setDamage(Math.min(currentDamage, 862));
            }

            // Removing every modifier for these attributes first keeps repeated calls from
            // stacking: the result always has exactly one modifier of each.
            meta.removeAttributeModifier(Attribute.GENERIC_ARMOR);
            meta.removeAttributeModifier(Attribute.GENERIC_ARMOR_TOUGHNESS);
            meta.removeAttributeModifier(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
            meta.addAttributeModifier(
                    Attribute.GENERIC_ARMOR,
                    new AttributeModifier(
                            MODIFIER_UUID_ARMORED_ELYTRA_ARMOR,
                            "stonecutterplus_armored_elytra_armor",
                            8.0,
                            AttributeModifier.Operation.ADD_NUMBER,
                            EquipmentSlot.CHEST
                    )
            );
            meta.addAttributeModifier(
                    Attribute.GENERIC_ARMOR_TOUGHNESS,
                    new AttributeModifier(
                            MODIFIER_UUID_ARMORED_ELYTRA_TOUGHNESS,
                            "stonecutterplus_armored_elytra_toughness",
                            3.0,
                            AttributeModifier.Operation.ADD_NUMBER,
                            EquipmentSlot.CHEST
                    )
            );
            meta.addAttributeModifier(
                    Attribute.GENERIC_KNOCKBACK_RESISTANCE,
                    new AttributeModifier(
                            MODIFIER_UUID_ARMORED_ELYTRA_KNOCKBACK,
                            "stonecutterplus_armored_elytra_knockback",
                            0.1,
                            AttributeModifier.Operation.ADD_NUMBER,
                            EquipmentSlot.CHEST
                    )
            );
            result.setItemMeta(meta);
            return result;
        }
    }

    /**
     * Sums only ADD_NUMBER modifiers for the attribute, whatever their slot, and ignores other
     * operations. Modifiers of 6 and 2 give 8.
     */
    private double attributeAmount(ItemMeta meta, Attribute attribute) {
        if (meta == null) {
            return 0.0;
        } else {
            Collection<AttributeModifier> modifiers = meta.getAttributeModifiers(attribute);
            if (modifiers != null && !modifiers.isEmpty()) {
                double total = 0.0;

                for (AttributeModifier modifier : modifiers) {
                    if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
                        total += modifier.getAmount();
                    }
                }

                return total;
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Stamps the vane model data on a clone before conversion. isNetheriteElytraSource then
     * returns true, so the netherite variant is produced, also for an elytra that is already
     * armored.
     */
    private ItemStack createArmoredNetheriteElytra(ItemStack base) {
        ItemStack working = base.clone();
        ItemMeta meta = working.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(VANE_REINFORCED_ELYTRA_CMD);
            working.setItemMeta(meta);
        }

        return this.createArmoredElytra(working);
    }

    /**
     * True only when the integration switch is on and the vane core class can be loaded.
     */
    private boolean isVaneAvailable() {
        if (!isVaneIntegrationEnabled(this.getConfig())) {
            return false;
        } else {
            try {
                Class.forName("org.oddlama.vane.core.Core");
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Asks vane to build a custom item from base, trying the identifier and then its alternate
     * namespace. The item's newStack serves as a template for names, model data and attributes.
     * convertExistingStack turns a clone of base into the item. Any reflection failure returns
     * null, and callers then use their own compat items.
     */
    private ItemStack createVaneCustomItem(String identifier, ItemStack base) {
        if (!this.isVaneAvailable()) {
            return null;
        } else {
            try {
                Class<?> coreClass = Class.forName("org.oddlama.vane.core.Core");
                Object core = coreClass.getMethod("instance").invoke(null);
                if (core == null) {
                    return null;
                } else {
                    Object registry = coreClass.getMethod("item_registry").invoke(core);
                    if (registry == null) {
                        return null;
                    } else {
                        Object customItem = null;

                        // Candidates that do not parse as keys are skipped; the first one the
                        // registry knows wins.
                        for (String candidate : this.expandVaneCustomItemIdentifiers(identifier)) {
                            NamespacedKey itemKey = NamespacedKey.fromString(candidate);
                            if (itemKey == null) {
                                continue;
                            }

                            customItem = registry.getClass().getMethod("get", NamespacedKey.class).invoke(registry, itemKey);
                            if (customItem != null) {
                                break;
                            }
                        }

                        if (customItem == null) {
                            return null;
                        } else {
                            ItemStack template = null;
                            try {
                                Object fresh = customItem.getClass().getMethod("newStack").invoke(customItem);
                                if (fresh instanceof ItemStack itemStack) {
                                    template = itemStack.clone();
                                }
                            } catch (Throwable ignored) {
                                template = null;
                            }

                            Method convertMethod = customItem.getClass().getMethod("convertExistingStack", ItemStack.class);
                            Object converted = convertMethod.invoke(customItem, base.clone());
                            if (converted instanceof ItemStack itemStack) {
                                return this.normalizeVaneCustomItem(identifier, itemStack, template, base);
                            } else {
                                // When conversion returns something other than a stack, the
                                // template becomes the result. A null template makes
                                // normalizeVaneCustomItem return null.
                                return this.normalizeVaneCustomItem(identifier, template, template, base);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Adds the other namespace spelling after the given id: vane_trifles:backpack gives
     * [vane_trifles:backpack, trifles:backpack]. Ids in other namespaces stay single.
     */
    private List<String> expandVaneCustomItemIdentifiers(String identifier) {
        LinkedHashSet<String> identifiers = new LinkedHashSet<>();
        identifiers.add(identifier);

        if (identifier.startsWith("trifles:")) {
            identifiers.add("vane_trifles:" + identifier.substring("trifles:".length()));
        } else if (identifier.startsWith("vane_trifles:")) {
            identifiers.add("trifles:" + identifier.substring("vane_trifles:".length()));
        }

        return new ArrayList<>(identifiers);
    }

    /**
     * Falls back to a compat item built without vane when the registry path yields nothing.
     */
    private ItemStack createVaneReinforcedElytra(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:reinforced_elytra", base);
        return item != null ? item : this.createCompatVaneReinforcedElytra(base);
    }

    private ItemStack createVaneBackpack(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:backpack", base);
        return item != null ? item : this.createCompatVaneBackpack(base);
    }

    /**
     * The sickle helpers fall back to an unchanged clone instead of a compat item.
     */
    private ItemStack createVaneDiamondSickle(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:diamond_sickle", base);
        return item != null ? item : base.clone();
    }

    private ItemStack createVaneNetheriteSickle(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:netherite_sickle", base);
        return item != null ? item : base.clone();
    }

    /**
     * Works on a clone of result. From template it copies model data, names, non-empty lore, the
     * vane id (the template's, else the requested identifier), the vane version, and the full
     * modifier list per attribute. From base it keeps block state and current damage, while
     * maximum durability comes from the template. applyVaneVisualName then sets the visible name.
     * Air or meta-less results are returned unchanged.
     */
    private ItemStack normalizeVaneCustomItem(String identifier, ItemStack result, ItemStack template, ItemStack base) {
        if (!this.isAir(result) && result.hasItemMeta()) {
            ItemStack normalized = result.clone();
            ItemMeta itemMeta = normalized.getItemMeta();
            ItemMeta templateMeta = template != null && template.hasItemMeta() ? template.getItemMeta() : null;
            ItemMeta baseMeta = base != null && base.hasItemMeta() ? base.getItemMeta() : null;
            if (itemMeta == null) {
                return normalized;
            } else {
                if (templateMeta != null) {
                    if (templateMeta.hasCustomModelData()) {
                        itemMeta.setCustomModelData(templateMeta.getCustomModelData());
                    }

                    if (templateMeta.hasDisplayName()) {
                        itemMeta.setDisplayName(templateMeta.getDisplayName());
                    }

                    if (templateMeta.hasItemName()) {
                        itemMeta.setItemName(templateMeta.getItemName());
                    }

                    if (templateMeta.hasLore() && templateMeta.getLore() != null && !templateMeta.getLore().isEmpty()) {
                        itemMeta.setLore(templateMeta.getLore());
                    }

                    String templateIdentifier = this.getVaneCustomItemIdentifier(templateMeta);
                    if (!templateIdentifier.isEmpty()) {
                        itemMeta.getPersistentDataContainer()
                                .set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, templateIdentifier);
                    } else if (VANE_CUSTOM_ITEM_IDENTIFIER != null) {
                        itemMeta.getPersistentDataContainer()
                                .set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, identifier);
                    }

                    if (VANE_CUSTOM_ITEM_VERSION != null) {
                        Integer version = templateMeta.getPersistentDataContainer()
                                .get(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER);
                        if (version != null) {
                            itemMeta.getPersistentDataContainer()
                                    .set(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER, version);
                        }
                    }

                    // For each attribute the template has modifiers for, the result's modifiers
                    // are replaced by the template's. Other attributes keep theirs.
                    if (templateMeta.getAttributeModifiers() != null) {
                        for (Attribute attribute : Attribute.values()) {
                            Collection<AttributeModifier> modifiers = templateMeta.getAttributeModifiers(attribute);
                            if (modifiers != null && !modifiers.isEmpty()) {
                                itemMeta.removeAttributeModifier(attribute);

                                for (AttributeModifier modifier : modifiers) {
                                    itemMeta.addAttributeModifier(attribute, modifier);
                                }
                            }
                        }
                    }
                }

                // Keeps block contents from the input, such as a shulker box's items.
                if (baseMeta instanceof BlockStateMeta sourceState && itemMeta instanceof BlockStateMeta targetState) {
                    targetState.setBlockState(sourceState.getBlockState());
                }

                // Current damage comes from base; the maximum durability comes from the template
                // when it sets one.
                if (baseMeta instanceof Damageable baseDamage && itemMeta instanceof Damageable damageable) {
                    if (baseDamage.hasDamage()) {
                        damageable.setDamage(baseDamage.getDamage());
                    }

                    if (templateMeta instanceof Damageable templateDamage && templateDamage.hasMaxDamage()) {
                        damageable.setMaxDamage(templateDamage.getMaxDamage());
                    }
                }

                this.applyVaneVisualName(identifier, itemMeta);
                normalized.setItemMeta(itemMeta);
                return normalized;
            }
        } else {
            return result;
        }
    }

    /**
     * Sets both the display name and the item name according to the id suffix. Ids with any other
     * suffix leave the names as they are.
     */
    private void applyVaneVisualName(String identifier, ItemMeta meta) {
        if (meta == null) {
            return;
        } else {
            String normalizedIdentifier = identifier == null ? "" : identifier;
            if (normalizedIdentifier.endsWith(":reinforced_elytra")) {
                String name = ChatColor.RESET + "Незеритовые элитры";
                meta.setDisplayName(name);
                meta.setItemName(name);
            } else if (normalizedIdentifier.endsWith(":backpack")) {
                String name = ChatColor.RESET + "Рюкзак";
                meta.setDisplayName(name);
                meta.setItemName(name);
            } else if (normalizedIdentifier.endsWith(":diamond_sickle")) {
                String name = ChatColor.RESET + "Алмазный серп";
                meta.setDisplayName(name);
                meta.setItemName(name);
            } else if (normalizedIdentifier.endsWith(":netherite_sickle")) {
                String name = ChatColor.RESET + "Незеритовый серп";
                meta.setDisplayName(name);
                meta.setItemName(name);
            }
        }
    }

    /**
     * Builds a reinforced elytra without vane. It tags the item with the vane id and version 1,
     * sets the vane model data and name, and gives it a single chest-slot armor modifier of 6.
     * Maximum durability is set to 864, with damage capped at 863.
     */
    private ItemStack createCompatVaneReinforcedElytra(ItemStack base) {
        ItemStack result = base.clone();
        result.setType(Material.ELYTRA);
        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return result;
        } else {
            meta.getPersistentDataContainer().set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, "vane_trifles:reinforced_elytra");
            if (VANE_CUSTOM_ITEM_VERSION != null) {
                meta.getPersistentDataContainer().set(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER, 1);
            }

            meta.setCustomModelData(VANE_REINFORCED_ELYTRA_CMD);
            meta.setDisplayName(this.translateColorString("&8Незеритовые элитры"));
            meta.setItemName(this.translateColorString("&8Незеритовые элитры"));
            meta.removeAttributeModifier(Attribute.GENERIC_ARMOR);
            meta.addAttributeModifier(
                    Attribute.GENERIC_ARMOR,
                    new AttributeModifier(
                            MODIFIER_UUID_VANE_REINFORCED_ELYTRA_ARMOR,
                            "vane_reinforced_elytra_armor",
                            6.0,
                            AttributeModifier.Operation.ADD_NUMBER,
                            EquipmentSlot.CHEST
                    )
            );
            if (meta instanceof Damageable damageable) {
                int currentDamage = damageable.hasDamage() ? damageable.getDamage() : 0;
                damageable.setMaxDamage(864);
                damageable.setDamage(Math.min(currentDamage, 863));
            }

            result.setItemMeta(meta);
            return result;
        }
    }

    /**
     * Builds a backpack without vane. The result is always a plain shulker box, carrying over the
     * base item's block state when it has one, then tagged with the vane id and version 1 and
     * named. If the box meta is not block-state meta, the plain box is returned.
     */
    private ItemStack createCompatVaneBackpack(ItemStack base) {
        ItemStack result = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta sourceMeta = base.hasItemMeta() && base.getItemMeta() instanceof BlockStateMeta blockStateMeta ? blockStateMeta : null;
        if (result.getItemMeta() instanceof BlockStateMeta meta) {
            if (sourceMeta != null) {
                meta.setBlockState(sourceMeta.getBlockState());
            }

            meta.getPersistentDataContainer().set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, "vane_trifles:backpack");
            if (VANE_CUSTOM_ITEM_VERSION != null) {
                meta.getPersistentDataContainer().set(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER, 1);
            }

            meta.setCustomModelData(VANE_BACKPACK_CMD);
            meta.setDisplayName(this.translateColorString("&5Рюкзак"));
            meta.setItemName(this.translateColorString("&5Рюкзак"));
            result.setItemMeta(meta);
            return result;
        } else {
            return result;
        }
    }




    /**
     * Extracts every entry under targetDir. Each entry path is resolved and normalised and must
     * stay inside the target. An entry such as ../x stops extraction with an IOException, leaving
     * files already written in place. Files overwrite existing ones, and parent folders are
     * created as needed.
     */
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

    /**
     * Empties the folder by deleting it and creating it again, so no files from an earlier
     * extraction survive.
     */
    private void recreateDirectory(Path targetDir) throws IOException {
        deleteRecursively(targetDir);
        Files.createDirectories(targetDir);
    }

    /**
     * Deletes the deepest paths first: reverse sorting puts a/b/c before a/b before a, so each
     * folder is empty when removed. A missing path is a no-op.
     */
    private void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path current : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(current);
            }
        }
    }

    /**
     * The extension check ignores case, but the kept name keeps its case: Pack.ZIP gives Pack.
     */
    private String stripZipExtension(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
    }

    /**
     * A configured name must match a loaded world, otherwise the result is null and the sync
     * stops. Only a blank name falls back to the first loaded world.
     */
    private World resolveDatapackWorld(FileConfiguration cfg) { String worldName = cfgString(cfg, "datapacks.world_name", "").trim();
        if (!worldName.isEmpty()) return Bukkit.getWorld(worldName);
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    /**
     * Rejects a zip without pack.mcmeta at its root, or one that cannot be opened.
     */
    private boolean isDatapackZip(Path path) {
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".zip")) return false;

        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copies when the target is missing, or differs in size or in modification time to the
     * millisecond. File contents are not compared.
     */
    private boolean shouldCopyDatapack(Path source, Path target) throws IOException {
        if (!Files.exists(target)) return true;
        return Files.size(source) != Files.size(target)
                || Files.getLastModifiedTime(source).toMillis() != Files.getLastModifiedTime(target).toMillis();
    }

    /**
     * Matches in both directions on normalised names. A server pack named file/Heads_balanced
     * normalises to fileheadsbalanced, which contains the token headsbalanced. A longer token also
     * matches a shorter pack name that it contains. Null packs are skipped.
     */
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

    /**
     * Lower-cases, removes every .zip and strips all non-alphanumeric characters:
     * Mini-Blocks_v1.1.zip becomes miniblocksv11.
     */
    private String normalizePackToken(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace(".zip", "")
                .replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Registers every enabled recipe group. Module flags and amounts are read through
     * stonecutterBool and stonecutterInt, so stonecutter.* keys win over older ones. Call order
     * matters: plan() keeps the first registration of each input and output pair, both within a
     * group and across groups.
     */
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

        // Strict reverse recipes need both the stonecutter switch and strict_reverse.enabled.
        // Costs are clamped to at least 1 where they are used.
        boolean strictEnabled = stonecutterEnabled && stonecutterBool(cfg, "strict_reverse.enabled", true);
        int slabToBlockCost = stonecutterInt(cfg, "strict_reverse.slab_to_block_cost", 2);
        int slabToPlankCost = stonecutterInt(cfg, "strict_reverse.slab_to_plank_cost", 2);
        int planksToLogCost = stonecutterInt(cfg, "strict_reverse.planks_to_log_cost", 4);
        int planksToWoodCost = stonecutterInt(cfg, "strict_reverse.planks_to_wood_cost", 4);
        int planksToStrippedWoodCost = stonecutterInt(cfg, "strict_reverse.planks_to_stripped_wood_cost", 4);
        // Planks to stripped wood is opt-in and defaults to false.
        boolean planksToStrippedWoodEnabled =
            stonecutterBool(cfg, "strict_reverse.planks_to_stripped_wood_enabled", false);

        // Output amounts per input for wood. Each has an older wood_balance.* key as a fallback.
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
        // With log_as_root, logs, wood and their stripped variants get every planks-based output
        // directly, scaled by their planks yield.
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
        // Number of sand consumed per sandstone in the strict recipe; the default is 4.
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

        // Crafting and smithing recipes share the crafting table switch.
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

    /**
     * Removes every tracked key from the server and forgets it. Recipes in this namespace that are
     * not tracked are left to clearAllPluginRecipesSafe.
     */
    private void clearOurRecipes() {
        for (NamespacedKey k : registeredKeys) Bukkit.removeRecipe(k);
        registeredKeys.clear();
    }

    /**
     * Walks every server recipe and removes those keyed in this plugin's namespace, catching keys
     * that registeredKeys no longer holds. Any error during the walk ends it silently.
     */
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

    /**
     * Keys are scp_ plus the id, lower-cased, in this plugin's namespace: an id of Cobweb gives
     * scp_cobweb.
     */
    private NamespacedKey key(String id) {
        return new NamespacedKey(this, ("scp_" + id).toLowerCase(Locale.ROOT));
    }

    /**
     * True when any stonecutting recipe on the server, from any source, turns input into exactly
     * outAmount of output. The same pair with a different amount does not count. Recipes that
     * throw while being inspected are skipped.
     */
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

    /**
     * True when any cooking recipe (furnace, blasting, smoking or campfire) turns input into
     * output, whatever the amount.
     */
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

    /**
     * Checks every stonecutter recipe before it is registered. It rejects null or air outputs,
     * pairs a cooking recipe already produces, pairs already planned at any amount, and pairs a
     * stonecutting recipe already yields at the same amount. Otherwise it reserves the pair and
     * returns true. Amounts below 1 become 1.
     */
    private boolean plan(Material input, Material output, int outAmount) {
        if (input == null || output == null) return false;
        if (output == Material.AIR) return false;

        int amt = Math.max(1, outAmount);

        // For example, a COBBLESTONE to STONE stonecut would be skipped, since a furnace recipe
        // already makes stone from cobblestone.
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
        // A second registration of a pair with a different amount is skipped too, so the first
        // amount stays.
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

    /**
     * Registers one stonecutting recipe once plan() accepts the pair. Any old recipe with the same
     * key is removed first, the output is cloned with its amount clamped to at least 1, and the
     * key is tracked. A strict cost is recorded, under the INPUT->OUTPUT key, only when it is
     * enforced.
     */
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

    /**
     * Plain recipe with no extra input cost.
     */
    private void addNormal(Material input, Material output, int outAmount, String id) {
        if (input == null || output == null) return;
        addStonecut(input, new ItemStack(output, Math.max(1, outAmount)), id, null);
    }

    /**
     * Recipe whose results cost inputCost inputs each, clamped to at least 1.
     */
    private void addStrict(Material input, Material output, int outAmount, int inputCost, String id) {
        if (input == null || output == null) return;
        addStonecut(input, new ItemStack(output, Math.max(1, outAmount)), id, new StrictCost(Math.max(1, inputCost), true));
    }

    /**
     * Each line is the output in lower case with its amount, plus the strict cost when one is
     * recorded for the pair. Lines are sorted ignoring case.
     */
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

    /**
     * Undiscovering and then rediscovering each tracked key pushes a fresh recipe book entry to
     * the client. The 2x2 keys are left out here. They are discovered only while the player's own
     * crafting grid is the open top inventory, and undiscovered otherwise.
     */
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

    /**
     * Key paths include the scp_ prefix that key() adds. They must match what
     * addTwoByTwoCornerRecipe registers for bread_2x2, paper_2x2, bucket_2x2 and bowl_2x2.
     */
    private boolean isTwoByTwoRecipeKey(NamespacedKey key) {
        if (key == null) {
            return false;
        }

        return switch (key.getKey()) {
            case "scp_bread_2x2_right", "scp_paper_2x2_right", "scp_bucket_2x2_right", "scp_bowl_2x2_right" -> true;
            default -> false;
        };
    }

    /**
     * Keys of the enabled 2x2 recipes only. With the feature off or no crafting section, the list
     * is empty.
     */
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

    /**
     * Per-key failures are ignored so one bad key does not stop the rest.
     */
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

    /**
     * Enforces strict costs when a result is taken from a stonecutter. For a recorded pair it
     * cancels the vanilla take, checks the input stack, removes the required amount itself and
     * hands out the result. Pairs without a cost are left to vanilla handling.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStonecutterClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getInventory() == null) return;
        if (e.getInventory().getType() != InventoryType.STONECUTTER) return;

        int raw = e.getRawSlot();
        // Raw slot 1 is the stonecutter's result slot; slot 0 holds the input.
        if (raw != 1) return;

        ItemStack result = e.getCurrentItem();
        if (result == null || result.getType() == Material.AIR) return;

        ItemStack input = e.getInventory().getItem(0);
        if (input == null || input.getType() == Material.AIR) return;

        String mapKey = input.getType().name() + "->" + result.getType().name();
        StrictCost cost = strictCosts.get(mapKey);
        if (cost == null || !cost.enforced) return;

        // A take count of 0, such as when the cursor holds a different item, leaves the click to
        // vanilla handling.
        int takeCount = computeTakeAmount(e, result);
        if (takeCount <= 0) return;

        // Example: a slab to planks pair with cost 2 and one plank taken needs 2 slabs. With only
        // 1 slab, the click is refused with a message.
        int required = cost.inputPerOneOutput * takeCount;
        if (input.getAmount() < required) {
            e.setCancelled(true);
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            p.sendMessage("§cНужно: §e" + required + "x " + niceName(input.getType()) + " §cдля этого обмена.");
            return;
        }

        e.setCancelled(true);

        // The input is reduced by the full cost, and the slot is cleared when nothing is left.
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


    /**
     * Number of result items one click takes. Shift-clicks and empty cursors take one result
     * stack. A cursor holding the same item takes only what still fits: result 2 with a cursor at
     * 63 of 64 takes 1. A full or different cursor gives 0.
     */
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

    /**
     * Shift-clicks go to the inventory. Otherwise the cursor is filled or merged, and anything
     * left goes to the inventory. Items that do not fit are dropped at the player's feet.
     */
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

    /**
     * Each enabled soil variant cuts into one dirt. In strict mode each also gets a cost of one
     * input per dirt, which routes the take through onStonecutterClick.
     */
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

    /**
     * In strict mode, SAND to SANDSTONE is registered first at sandCost sand each. The plain SAND
     * to SANDSTONE entry in the loop below is then skipped as already planned, so with the default
     * cost of 4, one sandstone takes four sand.
     */
    private void registerSandFamilies(boolean strictEnabled, int sandCost) {
        if (strictEnabled) {
            addStrict(Material.SAND, Material.SANDSTONE, 1, sandCost, "sand_to_sandstone_strict");
            addStrict(Material.RED_SAND, Material.RED_SANDSTONE, 1, sandCost, "redsand_to_redsandstone_strict");
        }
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
    }

    /**
     * One blackstone cuts into every blackstone, polished and brick variant, with slabs giving 2.
     * In strict mode each slab kind can also be cut back into its block at slabToBlockCost slabs
     * per block.
     */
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

    /**
     * Extra nether cuts: nether bricks into a fence, and either nylium back into netherrack, one
     * for one.
     */
    private void registerNetherExtras() {
        addNormal(Material.NETHER_BRICKS, Material.NETHER_BRICK_FENCE, 1, "netherbricks_to_fence");
        addNormal(Material.WARPED_NYLIUM, Material.NETHERRACK, 1, "warped_nylium_to_netherrack");
        addNormal(Material.CRIMSON_NYLIUM, Material.NETHERRACK, 1, "crimson_nylium_to_netherrack");
    }

    /**
     * Packed mud can skip the brick step and cut straight into mud brick slabs, stairs and walls.
     * The strict reverse turns mud brick slabs back into bricks.
     */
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

    /**
     * Bamboo items cut into planks and, when enabled, into a bamboo block, at bambooToBlockCost
     * items per block in strict mode. Bamboo blocks cut into planks and every bamboo building
     * block. Optional materials are looked up by name and skipped when absent.
     */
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

        // The mosaic slab reverse needs strict mode, its own switch, and both mosaic materials.
        if (strictEnabled && bambooMosaicSlabReverseEnabled
                && hasMaterial("BAMBOO_MOSAIC_SLAB")
                && hasMaterial("BAMBOO_MOSAIC")) {
            addStrict(tryMat("BAMBOO_MOSAIC_SLAB"), tryMat("BAMBOO_MOSAIC"), 1, Math.max(1, bambooMosaicSlabReverseCost),
                    "bamboo_mosaic_slab_to_mosaic_strict");
        }
    }

    /**
     * Mossy cobblestone cuts into its own shapes and also into plain cobblestone and its shapes.
     */
    private void registerMossyCobbleStrict() {
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_WALL, 1, "mossy_to_mossy_wall");
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_STAIRS, 1, "mossy_to_mossy_stairs");
        addNormal(Material.MOSSY_COBBLESTONE, Material.MOSSY_COBBLESTONE_SLAB, 2, "mossy_to_mossy_slab");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE, 1, "mossy_to_cobble_block");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_WALL, 1, "mossy_to_cobble_wall");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_STAIRS, 1, "mossy_to_cobble_stairs");
        addNormal(Material.MOSSY_COBBLESTONE, Material.COBBLESTONE_SLAB, 2, "mossy_to_cobble_slab");
    }

    /**
     * Plain glass and each of the 16 stained colours cut into two panes. Each colour's materials
     * are looked up by name, e.g. RED gives RED_STAINED_GLASS and RED_STAINED_GLASS_PANE.
     */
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

    /**
     * Registers all wood recipes per WoodSet in this order: planks outputs, then (with logAsRoot)
     * direct outputs from logs, wood and stripped variants, then the forward log to planks
     * recipes, then strict reverse recipes. When logAsRoot has already planned a log to planks
     * pair at the same amount, plan() skips the forward recipe.
     */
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
                // Stripped logs and stripped wood always yield 4 planks; no config value applies.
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

            // Strict reverses: a slab back to one plank at slabToPlankCost, planks back to a log
            // or wood at their costs, and planks to stripped wood only when enabled.
            if (strictEnabled) {
                if (ws.slab != null && ws.planks != null) {
                    addStonecut(ws.slab, new ItemStack(ws.planks, 1), ws.key + "_slab_to_planks_strict",
                            new StrictCost(Math.max(1, slabToPlankCost), true));
                }

                // isRealLog is false for the nether stems, so they get no planks to stem reverse;
                // planks to hyphae is still registered.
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

    /**
     * Every planks-based shape for one wood type, with amounts clamped to at least 1.
     */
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



    /**
     * Outputs cut directly from a log-like input. Each amount is the per-plank amount times the
     * planks this input yields, so with 4 planks per log and 2 slabs per plank a log gives 8
     * slabs. Logs also cut into stripped logs, and both logs and wood cut into stripped wood.
     */
    private void registerLogLikeOutputs(WoodSet ws, Material input, int planksOutAmount, boolean isLog, boolean isWood,
                                       int planksToSlabs, int planksToStairs, int planksToFences, int planksToGates,
                                       int planksToDoors, int planksToTrapdoors, int planksToButtons, int planksToPlates,
                                       int planksToSigns, int planksToHangingSigns, int planksToBoats) {
        // Ids look like oak_oak_log_to_slab, which keeps them apart from the planks recipes.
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

    /**
     * Stone, deepslate and tuff families: each base block cuts into its shapes and into the next
     * polished or brick step, with slabs giving 2. Tuff materials go through addIfExists and are
     * skipped when the server lacks them.
     */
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

    /**
     * Resolves both names and registers a plain recipe only when both exist. The id is in_to_out,
     * e.g. tuff_to_tuff_slab.
     */
    private void addIfExists(String inName, String outName, int outAmount) {
        Material in = tryMat(inName); Material out = tryMat(outName);
        if (in != null && out != null) addNormal(in, out, outAmount, inName.toLowerCase(Locale.ROOT) + "_to_" + outName.toLowerCase(Locale.ROOT));
    }

    private void log(String s){ getLogger().info(s); }
    private void debug(String s){ if(debug) getLogger().info("[DEBUG] "+s); }
    /**
     * Material name in lower case with spaces: OAK_LOG becomes oak log.
     */
    private String niceName(Material m){ return m.name().toLowerCase(Locale.ROOT).replace('_',' '); }
    /**
     * Case-insensitive lookup of a constant name; any failure gives null.
     */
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

    /**
     * Registers shaped and shapeless crafting recipes, each behind a crafting.<name> switch that
     * defaults to true. Without a crafting section nothing is registered, the 2x2 recipes
     * included. All of them go through addRecipe, so their keys are tracked.
     */
    private void registerCraftingRecipes(){
        ConfigurationSection cfg = getConfig().getConfigurationSection("crafting");
        if (cfg == null) return;

        // Core items
        if (cfg.getBoolean("cobweb", true)) {
            // Four string in a plus shape around an empty centre give one cobweb.
            ShapedRecipe r = new ShapedRecipe(key("cobweb"), new ItemStack(Material.COBWEB)); r.shape(" S ", "S S", " S "); r.setIngredient('S', Material.STRING); addRecipe(r);
        }
        if (cfg.getBoolean("chainmail", true)) {
            // Chain armour uses the vanilla armour shapes, made with chains.
            ShapedRecipe helmet = new ShapedRecipe(key("chainmail_helmet"), new ItemStack(Material.CHAINMAIL_HELMET)); helmet.shape("CCC","C C"); helmet.setIngredient('C', Material.CHAIN); addRecipe(helmet);
            ShapedRecipe chestplate = new ShapedRecipe(key("chainmail_chestplate"), new ItemStack(Material.CHAINMAIL_CHESTPLATE)); chestplate.shape("C C","CCC","CCC"); chestplate.setIngredient('C', Material.CHAIN); addRecipe(chestplate);
            ShapedRecipe leggings = new ShapedRecipe(key("chainmail_leggings"), new ItemStack(Material.CHAINMAIL_LEGGINGS)); leggings.shape("CCC","C C","C C"); leggings.setIngredient('C', Material.CHAIN); addRecipe(leggings);
            ShapedRecipe boots = new ShapedRecipe(key("chainmail_boots"), new ItemStack(Material.CHAINMAIL_BOOTS)); boots.shape("C C","C C"); boots.setIngredient('C', Material.CHAIN); addRecipe(boots);
        }
        if (cfg.getBoolean("horse_armor", true)) {
            ShapedRecipe iron = new ShapedRecipe(key("iron_horse_armor"), new ItemStack(Material.IRON_HORSE_ARMOR));
            // Horse armour: the material in the top-right corner and both side columns, leather in
            // the centre and string below it.
            iron.shape("  I","ILI","ISI"); iron.setIngredient('I', Material.IRON_INGOT); iron.setIngredient('L', Material.LEATHER); iron.setIngredient('S', Material.STRING); addRecipe(iron);
            ShapedRecipe gold = new ShapedRecipe(key("gold_horse_armor"), new ItemStack(Material.GOLDEN_HORSE_ARMOR));
            gold.shape("  G","GLG","GSG"); gold.setIngredient('G', Material.GOLD_INGOT); gold.setIngredient('L', Material.LEATHER); gold.setIngredient('S', Material.STRING); addRecipe(gold);
            ShapedRecipe diamond = new ShapedRecipe(key("diamond_horse_armor"), new ItemStack(Material.DIAMOND_HORSE_ARMOR));
            diamond.shape("  D","DLD","DSD"); diamond.setIngredient('D', Material.DIAMOND); diamond.setIngredient('L', Material.LEATHER); diamond.setIngredient('S', Material.STRING); addRecipe(diamond);
        }
        if (cfg.getBoolean("saddle", true)) {
            // Saddle: three leather on top, leather-string-leather in the middle, and an iron
            // ingot below the centre.
            ShapedRecipe r = new ShapedRecipe(key("saddle"), new ItemStack(Material.SADDLE)); r.shape("LLL","LSL"," I "); r.setIngredient('L', Material.LEATHER); r.setIngredient('S', Material.STRING); r.setIngredient('I', Material.IRON_INGOT); addRecipe(r);
        }
        if (cfg.getBoolean("leather_from_rotten_flesh", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("leather_from_rotten_flesh"), new ItemStack(Material.LEATHER));
            // Nine rotten flesh in any arrangement give one leather.
            for (int i = 0; i < 9; i++) r.addIngredient(Material.ROTTEN_FLESH);
            addRecipe(r);
        }
        if (cfg.getBoolean("name_tag", true)) {
            // Name tag: iron in the top-right corner and middle right, paper in the centre and
            // bottom-left.
            ShapedRecipe r = new ShapedRecipe(key("name_tag"), new ItemStack(Material.NAME_TAG)); r.shape("  I"," PI","P  "); r.setIngredient('I', Material.IRON_INGOT); r.setIngredient('P', Material.PAPER); addRecipe(r);
        }
        if (cfg.getBoolean("amethyst_block_to_shards", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("amethyst_block_to_shards"), new ItemStack(Material.AMETHYST_SHARD, 4)); r.addIngredient(Material.AMETHYST_BLOCK); addRecipe(r);
        }

        // Misc conversions
        if (cfg.getBoolean("wool_to_string", true)) { ShapelessRecipe r = new ShapelessRecipe(key("wool_to_string"), new ItemStack(Material.STRING, 4)); r.addIngredient(Material.WHITE_WOOL); addRecipe(r);}
        if (cfg.getBoolean("string_to_wool", true)) { ShapelessRecipe r = new ShapelessRecipe(key("string_to_wool"), new ItemStack(Material.WHITE_WOOL)); r.addIngredient(4, Material.STRING); addRecipe(r);}
        // Nine ice make packed ice, and nine packed ice make blue ice; each reverses back to nine.
        if (cfg.getBoolean("ice", true)) {
            ShapedRecipe ipacked = new ShapedRecipe(key("ice_to_packed"), new ItemStack(Material.PACKED_ICE)); ipacked.shape("III","III","III"); ipacked.setIngredient('I', Material.ICE); addRecipe(ipacked);
            ShapedRecipe pblue = new ShapedRecipe(key("packed_to_blue"), new ItemStack(Material.BLUE_ICE)); pblue.shape("PPP","PPP","PPP"); pblue.setIngredient('P', Material.PACKED_ICE); addRecipe(pblue);
            ShapelessRecipe brev = new ShapelessRecipe(key("blue_to_packed"), new ItemStack(Material.PACKED_ICE, 9)); brev.addIngredient(Material.BLUE_ICE); addRecipe(brev);
            ShapelessRecipe prev = new ShapelessRecipe(key("packed_to_ice"), new ItemStack(Material.ICE, 9)); prev.addIngredient(Material.PACKED_ICE); addRecipe(prev);
        }
        if (cfg.getBoolean("quartz_block_to_quartz", true)) { ShapelessRecipe r = new ShapelessRecipe(key("quartz_block_to_quartz"), new ItemStack(Material.QUARTZ, 4)); r.addIngredient(Material.QUARTZ_BLOCK); addRecipe(r);}
        // The copper powered rail gives 6. onPrepareRestrictedCrafts also requires this exact
        // layout for any powered rail result.
        if (cfg.getBoolean("powered_rail_copper", true)) {
            ShapedRecipe r = new ShapedRecipe(key("powered_rail_copper"), new ItemStack(Material.POWERED_RAIL, 6));
            r.shape("C C","CSC","CRC"); r.setIngredient('C', Material.COPPER_INGOT); r.setIngredient('S', Material.STICK); r.setIngredient('R', Material.REDSTONE); addRecipe(r);
        }
        // Dropper plus bow makes a dispenser. The reverse recipe below returns the bow through
        // onCraftDispenserToDropper.
        if (cfg.getBoolean("dropper_bow_to_dispenser", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("dropper_bow_to_dispenser"), new ItemStack(Material.DISPENSER));
            r.addIngredient(Material.DROPPER); r.addIngredient(Material.BOW); addRecipe(r);
        }
        if (cfg.getBoolean("dispenser_to_dropper", true)) {
            ShapelessRecipe r = new ShapelessRecipe(key("dispenser_to_dropper"), new ItemStack(Material.DROPPER));
            r.addIngredient(Material.DISPENSER); addRecipe(r);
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

            // Flint and gravel convert four to one and back.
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
            // Coal or charcoal alone gives one black dye.
            ShapelessRecipe coalToDye = new ShapelessRecipe(key("coal_to_dye"), new ItemStack(Material.BLACK_DYE));
            coalToDye.addIngredient(Material.COAL);
            addRecipe(coalToDye);

            ShapelessRecipe charcoalToDye = new ShapelessRecipe(key("charcoal_to_dye"), new ItemStack(Material.BLACK_DYE));
            charcoalToDye.addIngredient(Material.CHARCOAL);
            addRecipe(charcoalToDye);
        }
        // Each 2x2 recipe is registered with the right-corner shape. onPrepareRestrictedCrafts
        // then allows these results only in the personal 2x2 grid.
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bread", true)) addTwoByTwoCornerRecipe("bread_2x2", new ItemStack(Material.BREAD), 'W', Material.WHEAT);
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("paper", true)) addTwoByTwoCornerRecipe("paper_2x2", new ItemStack(Material.PAPER, 3), 'S', Material.SUGAR_CANE);
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bucket", true)) addTwoByTwoCornerRecipe("bucket_2x2", new ItemStack(Material.BUCKET), 'I', Material.IRON_INGOT);
        // Bowls accept any planks through the planks tag.
        if (isTwoByTwoFeatureEnabled(getConfig()) && cfg.getBoolean("bowl", true)) addTwoByTwoCornerRecipe("bowl_2x2", new ItemStack(Material.BOWL), 'P', new RecipeChoice.MaterialChoice(Tag.PLANKS));

        if (cfg.getBoolean("suspicious_stew", true)) registerSuspiciousStewRecipes();

        debug("Crafting recipes registered.");
    }


    /**
     * Flower, effect and duration in ticks for one suspicious stew recipe.
     */
    private record SuspiciousStewRecipe(Material flower, PotionEffectType effect, int durationTicks) {}

    /**
     * Registers smithing recipes. The vane compat recipes are added only when vane is available
     * and no existing recipe already covers their inputs; armored elytra and ender backpack follow
     * their feature switches. The result actually given is recomputed from the real inputs by
     * resolveCustomSmithingResult in onPrepareSmithing and onSmithItem.
     */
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
            // Probe: upgrade template, a shulker box, and a leather chestplate in the addition
            // slot.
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
            // The netherite sickle is checked by its vane recipe key instead of by probing inputs.
            // Its base is an exact match on the diamond sickle built here.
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

        // Leather chestplate in the template slot, elytra as base, nether star as addition.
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

    /**
     * True when any smithing transform recipe on the server accepts all three probes. Recipes with
     * a missing choice, or that throw while being tested, are ignored.
     */
    private boolean existsSmithingRecipe(Material template, ItemStack equipmentProbe, Material mineral) {
        ItemStack templateProbe = new ItemStack(template);
        ItemStack mineralProbe = new ItemStack(mineral);
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (recipe instanceof SmithingTransformRecipe smithing) {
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

    /**
     * Material overload, wrapped into a MaterialChoice.
     */
    private void addTwoByTwoCornerRecipe(String keyBase, ItemStack result, char symbol, Material ingredient) {
        addTwoByTwoCornerRecipe(keyBase, result, symbol, new RecipeChoice.MaterialChoice(ingredient));
    }

    /**
     * The top row is a blank then the symbol and the bottom row is two symbols: top-left empty,
     * the other three filled. Keys get _right appended, so bread_2x2 becomes scp_bread_2x2_right,
     * the form isTwoByTwoRecipeKey expects.
     */
    private void addTwoByTwoCornerRecipe(String keyBase, ItemStack result, char symbol, RecipeChoice choice) {
        ShapedRecipe right = new ShapedRecipe(key(keyBase + "_right"), result.clone());
        right.shape(" " + symbol, "" + symbol + symbol);
        right.setIngredient(symbol, choice);
        addRecipe(right);
    }

    /**
     * Left-corner stair recipe: input in the top-left and both bottom cells, top-right empty,
     * giving one stair.
     */
    private void addTwoByTwoStairRecipe(String keyBase, Material input, Material stair) {
        ShapedRecipe recipe = new ShapedRecipe(key(keyBase), new ItemStack(stair));
        recipe.shape("I ", "II");
        recipe.setIngredient('I', input);
        addRecipe(recipe);
    }

    /**
     * One shapeless recipe per flower: mushroom stew plus the flower gives a suspicious stew whose
     * only custom effect is the listed one at amplifier 0.
     */
    private void registerSuspiciousStewRecipes() {
        for (SuspiciousStewRecipe recipe : suspiciousStewRecipes()) {
            ItemStack stew = new ItemStack(Material.SUSPICIOUS_STEW);
            ItemMeta meta = stew.getItemMeta();
            if (meta instanceof SuspiciousStewMeta suspiciousStewMeta) {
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

    /**
     * Durations are in ticks at 20 per second, so the poppy's 100 gives 5 seconds of night vision.
     * The two eyeblossom entries are added only when those materials exist.
     */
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

    /**
     * Exact, case-sensitive constant lookup; unknown names give null.
     */
    private Material parseMaterial(String name) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * For every slab in the slabs tag that has a known block: two slabs stacked vertically give
     * one block, and two blocks side by side give four slabs.
     */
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

    /**
     * For every non-legacy stairs block with a known base: three blocks in the left-corner shape
     * give one stair, and one stair gives three blocks.
     */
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

    /**
     * Explicit mappings cover slabs whose block is not simply the slab name without _SLAB; the
     * petrified oak slab has no block. Every other slab strips _SLAB, and failing that adds
     * _PLANKS: STONE_SLAB gives STONE, SPRUCE_SLAB gives SPRUCE_PLANKS.
     */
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

        // Looked up by name, because the server may lack the material.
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

    /**
     * Same approach for stairs: explicit cases first, then the name without _STAIRS, then with
     * _PLANKS added. COBBLESTONE_STAIRS gives COBBLESTONE and OAK_STAIRS gives OAK_PLANKS.
     */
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

    /**
     * Live and dead corals each pair with their block by list index. Four corals make one block,
     * and one block gives four corals back.
     */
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

    /**
     * Cooking recipes behind furnace.* switches. Raw ore blocks take 900 ticks in a furnace and
     * 450 in a blast furnace; rotten flesh takes 200, or 100 in a smoker. Concrete powder gets two
     * furnace recipes under separate keys, one to glass and one to concrete.
     */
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

        if (cfgBool(getConfig(), "furnace.powder_to_glass", true, "furnace.concrete_to_glass")) {
            for (Material powder : getConcretePowders()) {
                Material glass = getGlassSmeltFromPowder(powder);
                if (glass != null) {
                    addFurnaceRecipe(powder, glass, 0.2f, 200);
                }
            }
        }

        if (cfgBool(getConfig(), "furnace.powder_to_concrete", true, "furnace.concrete_to_concrete")) {
            for (Material powder : getConcretePowders()) {
                Material concrete = getConcreteFromPowder(powder);
                if (concrete != null) {
                    addFurnaceRecipe(powder, concrete, 0.2f, 200);
                }
            }
        }
    }

    /**
     * The key is built from both names, e.g. scp_furnace_rotten_flesh_to_leather. exp is the
     * experience given and time is the cook time in ticks.
     */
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

    /**
     * White powder smelts to plain glass; every other colour smelts to its stained glass.
     */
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

    /**
     * Removes any recipe with the same key before adding, so a repeat registration replaces the
     * old recipe instead of colliding, then tracks the key. Unlike addStonecut, it makes no
     * duplicate or conflict checks.
     */
    private void addRecipe(Recipe recipe) {
        if (recipe instanceof Keyed keyed) {
            NamespacedKey key = keyed.getKey();
            Bukkit.removeRecipe(key);
        }
        Bukkit.addRecipe(recipe);
        if (recipe instanceof Keyed keyed) registeredKeys.add(keyed.getKey());
    }

    /**
     * Calls setMaximumRepairCost(int) by reflection on any object that has that method. Objects
     * without it are skipped silently.
     */
    private void trySetMaximumRepairCost(Object target, int value) {
        if (target == null) return;
        try {
            Method m = target.getClass().getMethod("setMaximumRepairCost", int.class);
            m.invoke(target, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Case-insensitive enum lookup, returning the fallback for blank or unknown values.
     */
    private <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return fallback; }
    }

    /**
     * Tries the configured name, then each alias in order, and returns the first particle constant
     * that exists, or null if none does.
     */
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

    /**
     * Total item count of one type across the grid; two slots of 3 dispensers give 6.
     */
    private int countMaterialInMatrix(ItemStack[] matrix, Material type) {
        int count = 0;
        if (matrix == null) return 0;
        for (ItemStack it : matrix) {
            if (it == null) continue;
            if (it.getType() == type) count += it.getAmount();
        }
        return count;
    }

    /**
     * Handles right-click block interactions with the main hand: shears strip moss from mossy
     * cobblestone, a sneaking vine click adds it back, an axe removes slime from a sticky piston,
     * and a slime ball makes a piston sticky. The first match handles the click and cancels the
     * event.
     */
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
            // The type change skips physics updates, and the vine drops above the block's centre.
            b.setType(Material.COBBLESTONE, false);
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 1.0, 0.5), new ItemStack(Material.VINE));
            e.setCancelled(true);
            return;
        }
        if (cfgBool(getConfig(), "mechanics.mossy_cobblestone_shears.enabled", true, "mechanics.mossy_cobblestone_shears") && b.getType() == Material.COBBLESTONE && it.getType() == Material.VINE && p.isSneaking()) {
            b.setType(Material.MOSSY_COBBLESTONE, false);
            // Survival players use up one vine; creative players keep it.
            if (p.getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
            e.setCancelled(true);
            return;
        }

        // Remove slime from sticky piston
        if (b.getType() == Material.STICKY_PISTON && it.getType().name().endsWith("_AXE")) {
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

    /**
     * Swaps a piston's type while keeping its facing. The new piston is set retracted, and block
     * data is written without physics.
     */
    private void preservePistonFacing(Block block, Material newType) {
        BlockData oldData = block.getBlockData();
        block.setType(newType, false);
        BlockData newData = block.getBlockData();
        if (oldData instanceof Piston oldPiston && newData instanceof Piston newPiston) {
            newPiston.setFacing(oldPiston.getFacing());
            newPiston.setExtended(false);
            block.setBlockData(newPiston, false);
        }
    }

    // ---------- Crafting Restrictions: stairs conversions and powered rail ----------
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareRestrictedCrafts(PrepareItemCraftEvent e) {
        // First assigns results for patterns that have no recipe of their own, then clears results
        // that come from a disallowed layout. A missing crafting section disables the whole check.
        if (!isCraftingTableFeatureEnabled(getConfig())) return;
        CraftingInventory inv = e.getInventory();
        ItemStack[] matrix = inv.getMatrix();
        ConfigurationSection crafting = getConfig().getConfigurationSection("crafting");
        if (crafting == null) return;

        // Custom results for patterns that have no recipe of their own
        if (crafting.getBoolean("stair_conversions", true)) {
            // Three identical blocks in the left-corner shape give the matching stair.
            Material customStair = stairForCornerMatrix(matrix);
            if (customStair != null) inv.setResult(new ItemStack(customStair));
        }
        if (crafting.getBoolean("powered_rail_copper", true) && matchesPoweredRailCopper(matrix)) {
            inv.setResult(new ItemStack(Material.POWERED_RAIL, 6));
        }
        // A four-slot matrix is the player's own 2x2 grid; a workbench matrix has nine slots.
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

        // With the copper option on, any powered rail result is cleared unless the grid holds the
        // exact copper layout.
        if (type == Material.POWERED_RAIL && crafting.getBoolean("powered_rail_copper", true) && !matchesPoweredRailCopper(matrix)) {
            inv.setResult(null);
            return;
        }

        // Corner patterns only count in the 2x2 grid
        if (isTwoByTwoFeatureEnabled(getConfig()) && matrix.length != 4) {
            // In a workbench, the corner layout in the top-left 2x2 area does not produce these
            // four items.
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
        // In the 2x2 grid, bread, paper, bucket and bowl results are kept only when they come from
        // the right-corner layout.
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

        // With stair conversions on, any stairs result, vanilla recipes included, is cleared
        // unless the grid holds the left-corner layout of its base block.
        if (crafting.getBoolean("stair_conversions", true) && type.name().endsWith("_STAIRS")) {
            Material block = blockForStair(type);
            if (block != null && !matchesLeftCornerPattern(matrix, m -> m == block)) inv.setResult(null);
        }
    }

    private boolean matchesLeftCornerPattern(ItemStack[] matrix, Predicate<Material> ingredientCheck) {
        return matchesCornerPattern(matrix, ingredientCheck, false);
    }

    private boolean matchesRightCornerPattern(ItemStack[] matrix, Predicate<Material> ingredientCheck) {
        return matchesCornerPattern(matrix, ingredientCheck, true);
    }

    /**
     * Filled slots per layout: in a 2x2 grid the right corner is slots 1, 2, 3 and the left corner
     * 0, 2, 3. In a 3x3 grid the same shapes sit in the top-left area as 1, 3, 4 and 0, 3, 4.
     * Other sizes never match.
     */
    private boolean matchesCornerPattern(ItemStack[] matrix, Predicate<Material> ingredientCheck, boolean rightFacing) {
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

    /**
     * Every listed slot must hold an item that passes the check, and every other slot must be
     * empty.
     */
    private boolean matchesExactCornerPattern(ItemStack[] matrix, Predicate<Material> ingredientCheck, int[] filledSlots) {
        Set<Integer> required = new HashSet<>();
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

    /**
     * Membership in the planks tag.
     */
    private boolean isPlankMaterial(Material material) {
        return Tag.PLANKS.getValues().contains(material);
    }

    /**
     * Finds the first stairs material, in enum order, whose base block is the corner ingredient.
     */
    private Material stairForCornerMatrix(ItemStack[] matrix) {
        Material ingredient = extractCornerIngredient(matrix, false);
        if (ingredient == null) return null;
        for (Material material : Material.values()) {
            if (!material.isBlock() || material.name().startsWith("LEGACY_") || !material.name().endsWith("_STAIRS")) continue;
            if (ingredient == blockForStair(material)) return material;
        }
        return null;
    }

    /**
     * Row-major 3x3 slots: copper in 0 and 2, copper-stick-copper in 3 to 5,
     * copper-redstone-copper in 6 to 8, slot 1 empty.
     */
    private boolean matchesPoweredRailCopper(ItemStack[] matrix) {
        if (matrix == null || matrix.length != 9) return false;
        return exactMatrixMatches(matrix, Map.of(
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

    /**
     * Returns the common type of the corner slots when all three hold the same type and every
     * other slot is empty; otherwise null.
     */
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
        Set<Integer> required = new HashSet<>();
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

    /**
     * Slots absent from expected must be empty; slots listed in it must hold exactly that type.
     */
    private boolean exactMatrixMatches(ItemStack[] matrix, Map<Integer, Material> expected) {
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
        // Right-clicking soil with wheat seeds turns it into grass, podzol or mycelium, depending
        // on nearby blocks.
        if (!cfgBool(getConfig(), "mechanics.seeds.enabled", true, "mechanics.seeds")) return;
        if (!e.getAction().name().contains("RIGHT_CLICK_BLOCK")) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        Block b = e.getClickedBlock(); if (b == null) return;
        ItemStack it = e.getItem(); if (it == null) return;
        if (it.getType() != Material.WHEAT_SEEDS) return;

        Material base = b.getType();
        List<Material> soils = Arrays.asList(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL, Material.MYCELIUM, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.DIRT_PATH);
        if (!soils.contains(base)) return;

        // Counts blocks in a cube of side 2 × radius + 1 around the clicked block, the block
        // itself included. The default radius of 1 checks 27 blocks.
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
        // Mycelium wins only with strictly more neighbours than podzol. A tie with podzol present
        // gives podzol, and no matches at all give grass. With 3 of each, the result is podzol.
        if (mycelium > podzol && mycelium > 0) result = Material.MYCELIUM;
        else if (podzol > 0) result = Material.PODZOL;

        // When the block already has the result type nothing happens: no seed is used and the
        // event continues to vanilla handling.
        if (b.getType() == result) return; // already
        b.setType(result);
        if (e.getPlayer().getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
        e.setCancelled(true);
    }

    /**
     * Spruce blocks, moss, ferns and any material whose name contains PALE_OAK pull the result
     * towards podzol.
     */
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
        // For phantoms, the vanilla membranes are removed and at most one is added back, with the
        // configured chance (1.0 by default). Bats can drop one with the bat chance, 0.1 by
        // default.
        if (!cfgBool(getConfig(), "mechanics.phantom_membrane.enabled", true)) return;
        if (e.getEntity() instanceof Phantom) {
            e.getDrops().removeIf(item -> item != null && item.getType() == Material.PHANTOM_MEMBRANE);
            double chance = cfgDouble(getConfig(), "mechanics.phantom_membrane.phantom_chance", 1.0);
            if (Math.random() < chance) e.getDrops().add(new ItemStack(Material.PHANTOM_MEMBRANE));
        } else if (e.getEntity() instanceof Bat && cfgBool(getConfig(), "mechanics.phantom_membrane.bat_enabled", true)) {
            double chance = cfgDouble(getConfig(), "mechanics.phantom_membrane.bat_chance", 0.1);
            if (Math.random() < chance) e.getDrops().add(new ItemStack(Material.PHANTOM_MEMBRANE));
        }
    }


    /**
     * Colour code for the 2x2 hint message.
     */
    private static final String TWO_BY_TWO_COLOR = "§e";


    /**
     * Adds custom heads only when the heads datapack is not among the configured sources,
     * definitions were loaded and no vanilla head dropped. A charged creeper kill always adds the
     * head. Otherwise a player kill rolls resolveHeadDropChance, using the looting level of the
     * killer's main-hand item.
     */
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

    /**
     * True when datapacks and heads are both on and any configured source path normalises to a
     * name containing allmobheads. In that case the datapack handles head drops instead.
     */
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

    /**
     * Only the last damage event counts, and it must come from a powered creeper.
     */
    private boolean wasKilledByChargedCreeper(LivingEntity entity) {
        if (!(entity.getLastDamageCause() instanceof EntityDamageByEntityEvent damageByEntity)) {
            return false;
        }
        if (damageByEntity.getDamager() instanceof Creeper creeper) {
            return creeper.isPowered();
        }
        return false;
    }

    /**
     * Spawned or tamed mobs whose custom name is in the silence list become silent.
     */
    @EventHandler
    public void onEntitySpawn(CreatureSpawnEvent e) {
        checkAndSetSilent(e.getEntity());
    }

    @EventHandler
    public void onEntityTame(EntityTameEvent e) {
        checkAndSetSilent(e.getEntity());
    }

    /**
     * A name tag in the main hand whose display name is exactly in the silence list makes the
     * clicked mob silent. The comparison includes colour codes. The event is not cancelled, so the
     * tag is still applied as usual.
     */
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

    /**
     * Right-clicking with the ender backpack, in the air or on a block, opens the player's own
     * ender chest instead of using the item or the block.
     */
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

    /**
     * A positive configured cost is used as is. Otherwise the cost is the sum of all enchantment
     * levels, so Sharpness V plus Unbreaking III costs 8.
     */
    private int getDisenchantCost(ItemStack stack) {
        int configured = cfgInt(getConfig(), "mechanics.disenchant.cost", 0);
        if (configured > 0) {
            return configured;
        }
        return stack.getEnchantments().values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Highest cost any handler here sets: default 39, and at least 1.
     */
    private int getAnvilCostCap() {
        return Math.max(1, cfgInt(getConfig(), "mechanics.anvil_unlimited.max_cost", 39));
    }

    /**
     * Clamps into the range 0 to the cap, so 50 with the default cap becomes 39.
     */
    private int clampAnvilCost(int cost) {
        return Math.max(0, Math.min(cost, getAnvilCostCap()));
    }

    /**
     * Maximum repair cost written to anvils, so that no cost up to the cap is rejected by the
     * anvil's own limit.
     */
    private int getAnvilBypassMaxCost() {
        return Integer.MAX_VALUE;
    }

    private boolean isUnlimitedAnvilEnabled() {
        return cfgBool(getConfig(), "mechanics.anvil_unlimited.enabled", true, "mechanics.anvil_unlimited");
    }

    /**
     * Takes the larger value when both the inventory and the view report a repair cost.
     */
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

    /**
     * Raises the maximum cost on every object that supports it: the anvil inventory and the view,
     * both directly and by reflection.
     */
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

    /**
     * Clamps the cost, lifts the limit, then writes the cost to the inventory and the view. With
     * setRepairItemCount, the second slot's consumption is set to one item.
     */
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

    /**
     * Adds a clone to the inventory and drops whatever does not fit at the player's feet. Air is
     * ignored.
     */
    private void giveOrDropItem(Player player, ItemStack item) {
        if (isAir(item)) {
            return;
        }
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Anvil slots are 0 for the first input, 1 for the second and 2 for the result; air becomes
     * null. Non-anvil inventories get the same slots through setItem.
     */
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

    /**
     * Puts the mini-blocks mark on the tool in slot 0 when slot 1 holds the book. The cost
     * (default 8, at least 1) is set now and again one tick later with a client refresh,
     * overwriting any value set after this event.
     */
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

    /**
     * Applies an enchanted book to an armored elytra. An enchantment passes if it is in
     * CHESTPLATE_BOOK_ENCHANTS or applies to a netherite chestplate or to the elytra, and it must
     * not conflict with an existing one. The cost is the sum of the applied book levels.
     */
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
            // Equal levels merge one level higher, capped at the maximum; otherwise the higher
            // level stays. Protection III onto Protection III gives IV, while a book with II onto
            // III leaves III.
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

    /**
     * Checks conflicts in both directions, skipping the enchantment itself so a level upgrade is
     * not blocked.
     */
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

    /**
     * Runs the anvil preparation chain: mini-blocks book first, then armored elytra books, then
     * disenchanting, and the first that applies ends the handler. Disenchanting needs an enchanted
     * item and a plain book. It produces a book storing all of the item's enchantments.
     */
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
            // The true flag stores levels beyond the usual maximum unchanged.
            meta.addStoredEnchant(entry.getKey(), entry.getValue(), true);
        }
        result.setItemMeta(meta);
        e.setResult(result);
        // onAnvilTake completes this result when the player takes it.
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

    /**
     * Runs at LOWEST so the limit is raised before other handlers see a click in an anvil.
     */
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

    /**
     * Raises the limit when an anvil opens, and again one tick later if the anvil is still open.
     */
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

    /**
     * Shows 2x2 recipes in the recipe book only where they work. One tick after opening, the
     * player's own inventory discovers them and a workbench undiscovers them. Opening the personal
     * inventory also sends a hint line, at most once per cooldown for each player.
     */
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
        // Nothing is done when all four 2x2 recipes are switched off.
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

        // Cooldown check: with 20000 ms, a hint shown at time 0 blocks another one until 20
        // seconds later.
        long now = System.currentTimeMillis();
        Long lastAt = lastTwoByTwoHintAt.get(player.getUniqueId());
        if (lastAt != null && now - lastAt < TWO_BY_TWO_HINT_COOLDOWN_MS) {
            return;
        }
        lastTwoByTwoHintAt.put(player.getUniqueId(), now);

        player.sendMessage(TWO_BY_TWO_COLOR + "2x2-крафты: §fхлеб, бумага, ведро, миска. "
                + "§7Памятка: §f/scp2x2");
    }

    /**
     * One tick after a workbench closes, the 2x2 recipes are discovered again so the personal grid
     * shows them.
     */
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

    /**
     * Completes a disenchant result taken from an anvil. It checks levels, strips all enchantments
     * from the item in slot 0, uses one book from slot 1, charges the levels and hands over the
     * book. The vanilla click is cancelled, and the anvil contents are written again one tick
     * later.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilTake(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (e.getInventory().getType() != InventoryType.ANVIL) {
            return;
        }
        // Slot 2 of the anvil is the result. Clicks in the player's own inventory are excluded by
        // the clicked-inventory check below.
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

        // The cost is clamped to the cap, matching what onPrepareAnvil set.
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
        // One book is used: 3 books leave 2, and a single book empties the slot.
        ItemStack books = second.getAmount() > 1 ? second.clone() : null;
        if (books != null) {
            books.setAmount(second.getAmount() - 1);
        }
        setAnvilInventoryState(inv, cleaned, books, null);

        if (player.getGameMode() != GameMode.CREATIVE && repairCost > 0) {
            player.giveExpLevels(-repairCost);
        }
        giveAnvilResult(player, e, result.clone());

        // Written again one tick later so the anvil shows the stripped item and the remaining
        // books.
        Bukkit.getScheduler().runTask(this, () -> {
            if (player.getOpenInventory().getTopInventory().getType() != InventoryType.ANVIL) {
                return;
            }
            Inventory currentTop = player.getOpenInventory().getTopInventory();
            setAnvilInventoryState(currentTop, cleaned, books, null);
            applyAnvilBypassLimit(currentTop, player.getOpenInventory());
            player.updateInventory();
        });
    }



    /**
     * Hands a result to the clicking player. Shift-clicks go to the inventory. Otherwise the
     * result goes onto an empty cursor, or merges into a matching cursor with room, with the rest
     * going to the inventory. A non-matching cursor also sends the result to the inventory.
     * Overflow is dropped at the player's feet.
     */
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

    /**
     * Lifts the maximum cost and re-applies the current cost clamped to the cap, now and again one
     * tick later. The repair item count is left unchanged.
     */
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

    /**
     * Shows the custom smithing result for the current inputs. One tick later it sets the result
     * again, but only if the same inventory is still open and the inputs have not changed.
     */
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
            // Compared by reference: a different smithing table or any other open inventory skips
            // the re-apply.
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

    /**
     * Two empty slots match. Otherwise the same type, meta and amount are required.
     */
    private boolean sameSmithingInput(ItemStack current, ItemStack snapshot) {
        if (isAir(current) && isAir(snapshot)) {
            return true;
        }
        if (isAir(current) || isAir(snapshot)) {
            return false;
        }
        return current.isSimilar(snapshot) && current.getAmount() == snapshot.getAmount();
    }

    /**
     * Builds the lines for /scptestsmithing: feature states, checks on the main-hand item, and the
     * custom result for the open smithing table.
     */
    private List<String> buildSmithingDebug(Player player) {
        List<String> lines = new ArrayList<>();
        lines.add("§aSmithing debug:");
        lines.add("§7vane=" + isVaneAvailable() + ", armored_elytra=" + isArmoredElytraFeatureEnabled(getConfig())
                + ", ender_backpack=" + isEnderBackpackFeatureEnabled(getConfig()));
        ItemStack hand = player.getInventory().getItemInMainHand();
        lines.add("§7hand=" + (isAir(hand) ? "AIR" : hand.getType()) + ", custom=" + isOurCustomSmithingResult(hand)
                + ", variant=" + getArmoredElytraVariant(hand) + ", vane_id=" + resolveVaneCustomItemIdentifier(hand));
        if (player.getOpenInventory().getTopInventory() instanceof SmithingInventory smithing) {
            ItemStack result = resolveCustomSmithingResult(smithing.getInputTemplate(), smithing.getInputEquipment(), smithing.getInputMineral());
            lines.add("§7result=" + (isAir(result) ? "none" : result.getType() + " " + getVisibleItemName(result.getItemMeta())));
        }
        return lines;
    }

    /**
     * Picks the custom result for the inputs, and the first match wins. The vane reinforced elytra
     * check rejects armored elytra, so an armored elytra with the same inputs reaches the armored
     * netherite upgrade. Returns null when nothing matches, leaving vanilla smithing alone.
     */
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

    /**
     * Netherite upgrade template, a plain elytra and a netherite ingot. Elytra that are already
     * armored or reinforced do not match.
     */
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

    /**
     * Netherite upgrade of a recognised vane diamond sickle, with a netherite ingot.
     */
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

    /**
     * Leather chestplate, nether star, and a non-armored elytra that counts as a netherite source.
     */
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

    /**
     * Leather chestplate, nether star and any non-armored elytra.
     */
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

    /**
     * Netherite upgrade of an armored elytra that is not yet the netherite variant.
     */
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

    /**
     * Leather chestplate, ender chest and echo shard.
     */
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

    /**
     * Netherite upgrade template, any shulker box, and a leather chestplate in the addition slot.
     */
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

    /**
     * Used only for the debug line.
     */
    private boolean isOurCustomSmithingResult(ItemStack stack) {
        return isEnderBackpack(stack) || isArmoredElytra(stack);
    }

    /**
     * Takes over custom smithing crafts. It cancels the vanilla craft, removes one item from each
     * input slot, clears the result, and gives the player the result computed from the inputs.
     */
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
        // Slots 0, 1 and 2 are template, base and addition, and each loses exactly one item.
        decrementSmithingSlot(inventory, 0);
        decrementSmithingSlot(inventory, 1);
        decrementSmithingSlot(inventory, 2);
        inventory.setResult(null);

        giveAnvilResult(player, e, result.clone());
        // A client refresh one tick later shows the emptied table.
        Bukkit.getScheduler().runTask(this, player::updateInventory);
    }

    /**
     * Removes one item from a slot, clearing the slot when one item or none is left.
     */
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

    /**
     * Any dying entity with a non-empty custom name drops a name tag carrying that name, with the
     * configured chance (1.0 by default).
     */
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

    /**
     * Concrete powder or dirt dropped into a filled water cauldron turns into concrete or mud. The
     * first check runs 5 ticks after the drop and removes the item at once. The result, in the
     * same amount, appears after the configured delay, 60 ticks by default.
     */
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent e) {
        if (!cfgBool(getConfig(), "mechanics.cauldron.enabled", true)) return;

        Item item = e.getItemDrop();
        new BukkitRunnable() {
            public void run() {
                // The item may have been picked up or merged in the meantime.
                if (item.isDead() || !item.isValid()) return;
                Block block = item.getLocation().getBlock();
                if (block.getType() != Material.WATER_CAULDRON) return;
                if (!(block.getBlockData() instanceof Levelled cauldron)) return;
                if (cauldron.getLevel() <= 0) return;

                ItemStack stack = item.getItemStack();
                if (stack == null || stack.getType() == Material.AIR) return;

                Material result = null;
                // Powder names end in CONCRETE_POWDER; getConcreteFromPowder gives null for
                // anything else.
                if (stack.getType().name().endsWith("CONCRETE_POWDER"))
                    result = getConcreteFromPowder(stack.getType());
                else if (stack.getType() == Material.DIRT)
                    result = Material.MUD;
                if (result == null) return;

                final ItemStack original = stack.clone();
                final Material finalResult = result;
                final int startLevel = cauldron.getLevel();

                // Removed before the delay so it cannot be picked up again while converting.
                item.remove();

                new BukkitRunnable() {
                    public void run() {
                        ItemStack newStack = new ItemStack(finalResult, original.getAmount());
                        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 1.0, 0.5), newStack);

                        // Water drops one level per conversion, and a cauldron at level 1 becomes
                        // an empty cauldron.
                        if (cfgBool(getConfig(), "mechanics.cauldron.lower_water", true)) {
                            BlockData currentData = block.getBlockData();
                            // Block data is read again after the delay, because the level may have
                            // changed in the meantime.
                            if (currentData instanceof Levelled currentLevelled) {
                                int current = currentLevelled.getLevel();
                                if (current > 1) {
                                    currentLevelled.setLevel(current - 1);
                                    block.setBlockData(currentLevelled);
                                } else {
                                    block.setType(Material.CAULDRON);
                                }
                            } else {
                                if (startLevel > 1) {
                                    cauldron.setLevel(startLevel - 1);
                                    block.setBlockData(cauldron);
                                } else {
                                    block.setType(Material.CAULDRON);
                                }
                            }
                        }

                        if (cfgBool(getConfig(), "mechanics.cauldron.sounds", true)) {
                            // An unknown sound name falls back to BLOCK_LAVA_EXTINGUISH.
                            Sound sound = parseEnum(Sound.class, cfgString(getConfig(), "mechanics.cauldron.sound", "BLOCK_LAVA_EXTINGUISH"), Sound.BLOCK_LAVA_EXTINGUISH);
                            float volume = (float) cfgDouble(getConfig(), "mechanics.cauldron.sound_volume", 0.6);
                            float pitch = (float) cfgDouble(getConfig(), "mechanics.cauldron.sound_pitch", 1.1);
                            block.getWorld().playSound(block.getLocation(), sound, volume, pitch);
                        }

                        if (cfgBool(getConfig(), "mechanics.cauldron.particles", true)) {
                            // Tries the configured particle, then each alias in order. When none
                            // exists, no particles are shown.
                            Particle particle = parseParticle(cfgString(getConfig(), "mechanics.cauldron.particle", "WATER_DROP"),
                                    "WATER_DROP", "WATER_SPLASH", "WATER_WAKE", "SMOKE_NORMAL", "RAIN", "SPLASH", "FISHING", "SMOKE");
                            if (particle != null) {
                                block.getWorld().spawnParticle(
                                        particle,
                                        block.getLocation().add(0.5, 1.0, 0.5),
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

    /**
     * Mini-block conversion runs first and ends the handler when it replaced the drops. Otherwise,
     * a survival player breaking budding amethyst with silk touch on the main-hand tool gets the
     * block itself.
     */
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

        // Vanilla drops are turned off and the block is dropped in their place.
        e.setDropItems(false);
        block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.BUDDING_AMETHYST));
    }

    /**
     * Replaces a block's drops with mini-block heads for a survival player using a marked tool.
     * Each drop with a definition becomes amount × count heads, split into stacks of at most 64,
     * and drops without a definition are kept. Returns false, keeping vanilla drops, when nothing
     * was converted.
     */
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

        // Drops are computed for the tool actually used, so enchantments such as silk touch or
        // fortune shape them before conversion.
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
            // One stone drop with a count of 4 gives 4 heads, and a total of 100 gives stacks of
            // 64 and 36.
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


    /**
     * Updates a marked tool's visuals: forced glint, the Russian lore line in place of the English
     * one, and the persistent mark. The meta is written back and the client refreshed only when
     * something changed.
     */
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

    /**
     * Handles only the scp_dispenser_to_dropper key. The bows are added one tick later, after the
     * craft finishes, and overflow is dropped at the player's feet.
     */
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

    /**
     * Material table for each wood type, read by registerAllWoodStrict and its helpers. A null
     * field skips every recipe that uses it, as with the nether boats. isRealLog is false for the
     * nether stems.
     */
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

        /**
         * Recipe id prefix: dark_oak gives ids such as dark_oak_planks_to_slab.
         */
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
}
