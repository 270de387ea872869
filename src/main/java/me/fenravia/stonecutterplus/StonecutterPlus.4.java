package me.fenravia.stonecutterplus;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private final Map<EntityType, HeadDefinition> customHeadDefinitions = new EnumMap<>(EntityType.class);
    private final Map<Material, MiniBlockDefinition> miniBlockDefinitions = new EnumMap<>(Material.class);

    private enum HeadChanceTier {
        ORDINARY,
        RARE,
        STRONG
    }

    private record HeadChanceProfile(double unenchantedChance, double baseChance, double perLootingLevel) {
    }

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

    private void loadHeadDefinitionsFromZip(Path source) throws IOException {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String normalized = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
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

    private EntityType parseEntityType(String key) {
        try {
            return EntityType.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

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

    private String decodeTextureUrl(String value) {
        try {
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            Matcher urlMatcher = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(decoded);
            return urlMatcher.find() ? urlMatcher.group(1) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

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

    private double resolveHeadDropChance(HeadChanceTier tier, int lootingLevel) {
        HeadChanceProfile profile = getHeadChanceProfile(tier);
        if (lootingLevel <= 0) {
            return profile.unenchantedChance();
        }
        return profile.baseChance() + (lootingLevel * profile.perLootingLevel());
    }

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
        meta.setCustomModelData(8732401);
        meta.getPersistentDataContainer().set(key("mini_blocks_book"), PersistentDataType.BYTE, (byte) 1);
        book.setItemMeta(meta);
        return book;
    }

    private boolean isMiniBlocksBook(ItemStack stack) {
        if (isAir(stack) || stack.getType() != Material.ENCHANTED_BOOK || !stack.hasItemMeta()) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(key("mini_blocks_book"), PersistentDataType.BYTE);
    }

    private boolean canApplyMiniBlocks(ItemStack stack) {
        return !isAir(stack) && MINI_BLOCKS_TOOLS.contains(stack.getType()) && !hasMiniBlocksEnchant(stack);
    }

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

    private boolean isEnderBackpack(ItemStack stack) {
        if (isAir(stack) || !stack.hasItemMeta()) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(key("ender_backpack"), PersistentDataType.BYTE);
    }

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
            if (cmd == 8732402 || cmd == 8732403) {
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

        if (meta.hasCustomModelData() && meta.getCustomModelData() == 7733250) {
            return true;
        }

        String displayName = getVisibleItemName(meta);
        String normalizedName = displayName.toLowerCase(Locale.ROOT);
        return (normalizedName.contains("незерит") && normalizedName.contains("элитр")) || "Netherite Elytra".equalsIgnoreCase(displayName) || attributeAmount(meta, Attribute.GENERIC_ARMOR) >= 6.0 || (meta instanceof Damageable damageable && damageable.hasMaxDamage() && damageable.getMaxDamage() >= 863);
    }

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

    private record HeadDefinition(EntityType entityType, String displayName, String textureUrl, HeadChanceTier tier) {
    }

    private record MiniBlockDefinition(Material sourceMaterial, int count, String displayName, String textureUrl) {
    }
}
