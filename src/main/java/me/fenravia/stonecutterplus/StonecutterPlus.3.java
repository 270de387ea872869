package me.fenravia.stonecutterplus;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {

    private boolean debug;
    private final List<String> lastDatapackReport = new ArrayList<>();

    private ResourcePackOffer resourcePackOffer = ResourcePackOffer.disabled();

    private record HeadChanceProfile(double unenchantedChance, double baseChance, double perLootingLevel) {}

    private record ManagedDatapack(String token, boolean changed) {}

    private record ResourcePackOffer(boolean enabled, boolean required, int joinDelayTicks, String prompt, String url, byte[] hashBytes) {
        static ResourcePackOffer disabled() {
            return new ResourcePackOffer(false, false, 0, "", "", null);
        }

        private ResourcePackOffer {
            hashBytes = hashBytes == null ? null : hashBytes.clone();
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

    private boolean isVaneIntegrationEnabled(FileConfiguration cfg) {
        return cfgBool(cfg, "integrations.vane.enabled", true);
    }

    private boolean stonecutterBool(FileConfiguration cfg, String path, boolean def, String... legacyPaths) {
        String merged = "stonecutter." + path;
        String[] legacy = new String[legacyPaths.length + 1];
        legacy[0] = path;
        System.arraycopy(legacyPaths, 0, legacy, 1, legacyPaths.length);
        return cfgBool(cfg, merged, def, legacy);
    }

    private int stonecutterInt(FileConfiguration cfg, String path, int def, String... legacyPaths) {
        String merged = "stonecutter." + path;
        String[] legacy = new String[legacyPaths.length + 1];
        legacy[0] = path;
        System.arraycopy(legacyPaths, 0, legacy, 1, legacyPaths.length);
        return cfgInt(cfg, merged, def, legacy);
    }

    private ResourcePackOffer reloadResourcePackOffer() {
        FileConfiguration cfg = getConfig();
        if (!cfgBool(cfg, "resource_pack.enabled", false)) {
            return ResourcePackOffer.disabled();
        }

        boolean required = cfgBool(cfg, "resource_pack.required", false);
        int joinDelayTicks = Math.max(0, cfgInt(cfg, "resource_pack.join_delay_ticks", 40));
        String prompt = translateColorString(cfgString(cfg, "resource_pack.prompt", "").trim());
        String configuredUrl = resolveResourcePackUrl(cfg);
        String configuredSha1 = cfgString(cfg, "resource_pack.sha1", "").trim();
        if (!isHttpUrl(configuredUrl)) {
            getLogger().warning("Resource pack enabled, but resource_pack.url is empty or invalid. Players will not receive the pack.");
            return ResourcePackOffer.disabled();
        }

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
        if (!player.isOnline()) {
            return;
        }
        try {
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

    private boolean isHttpUrl(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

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

    private String translateColorString(String value) {
        return value == null || value.isBlank() ? "" : ChatColor.translateAlternateColorCodes('&', value);
    }

    private void refreshDatapacks() {
        lastDatapackReport.clear();
        lastDatapackReport.addAll(syncConfiguredDatapacks());
        for (String line : lastDatapackReport) {
            log("[Datapacks] " + line);
        }
    }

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

        World world = resolveDatapackWorld(cfg);
        if (world == null) {
            report.add("datapacks world not found");
            return report;
        }

        Path datapacksDir = world.getWorldFolder().toPath().resolve("datapacks");
        try {
            Files.createDirectories(datapacksDir);
        } catch (IOException e) {
            report.add("failed to create datapacks dir: " + e.getMessage());
            return report;
        }

        int configured = 0;
        int copied = 0;
        List<String> tokens = new ArrayList<>();

        for (String rawPath : sourcePaths) {
            if (rawPath == null || rawPath.isBlank()) {
                continue;
            }
            Path source = resolveConfiguredPath(rawPath.trim(), "datapacks");
            if (source == null || !Files.isRegularFile(source)) {
                report.add("missing source: " + rawPath.trim());
                continue;
            }
            if (!isDatapackZip(source)) {
                report.add("invalid datapack zip: " + source.getFileName());
                continue;
            }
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

        boolean reloadData = cfgBool(cfg, "datapacks.reload_data", true);
        if (reloadData && shouldSkipAutomaticReloadData()) {
            reloadData = false;
            report.add("reload_data skipped to preserve other plugin recipes; restart server to apply datapack changes");
        }
        if (reloadData && copied > 0) {
            Bukkit.reloadData();
        }

        DatapackManager manager = Bukkit.getDatapackManager();
        if (manager == null) {
            report.add("paper datapack manager unavailable");
            return report;
        }

        boolean toggled = false;
        for (String token : tokens) {
            Collection<Datapack> packs = findMatchingDatapacks(manager.getPacks(), token);
            for (Datapack pack : packs) {
                if (!pack.isEnabled()) {
                    pack.setEnabled(true);
                    toggled = true;
                }
            }
        }
        if (reloadData && toggled) {
            Bukkit.reloadData();
            manager = Bukkit.getDatapackManager();
        }

        int enabled = 0;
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

        report.add("summary world=" + world.getName()
                + ", configured=" + configured
                + ", copied=" + copied
                + ", enabled=" + enabled + "/" + configured
                + ", recipe_checks=" + verifiedRecipes + "/" + recipeChecks.size());
        return report;
    }

    private boolean shouldSkipAutomaticReloadData() {
        return Bukkit.getPluginManager().getPlugin("vane-core") != null
                || Bukkit.getPluginManager().getPlugin("vane-trifles") != null
                || Bukkit.getPluginManager().getPlugin("vane-enchantments") != null
                || Bukkit.getPluginManager().getPlugin("vane-permissions") != null;
    }

    private ManagedDatapack installConfiguredDatapack(Path source, Path datapacksDir, FileConfiguration cfg,
                                                      List<String> report) throws IOException {
        String fileName = source.getFileName().toString();
        if (shouldPatchAllMobHeads(source, cfg)) {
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
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            changed = true;
        }
        return new ManagedDatapack(normalizePackToken(fileName), changed);
    }

    private boolean shouldPatchAllMobHeads(Path source, FileConfiguration cfg) {
        if (!isHeadsFeatureEnabled(cfg)) {
            return false;
        }
        String token = normalizePackToken(source.getFileName().toString());
        return isAllMobHeadsToken(token);
    }

    private boolean isAllMobHeadsToken(String token) {
        return token != null && token.contains("allmobheads");
    }

    private boolean isMiniBlocksToken(String token) {
        return token != null && token.contains("miniblocks");
    }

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
            HeadChanceProfile profile = selectHeadChanceProfile(unenchanted, base, ordinary, rare, strong);
            String replacement = matcher.group(1)
                    + formatChance(profile.unenchantedChance())
                    + matcher.group(3)
                    + formatChance(profile.baseChance())
                    + matcher.group(5)
                    + formatChance(profile.perLootingLevel());
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            changed = true;
        }
        matcher.appendTail(buffer);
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
            HeadChanceProfile profile = selectHeadChanceProfile(chance, lootingMultiplier, ordinary, rare, strong);
            String replacement = matcher.group(1)
                    + formatChance(profile.unenchantedChance())
                    + matcher.group(3)
                    + formatChance(profile.perLootingLevel());
            matcher.appendReplacement(lootingBuffer, Matcher.quoteReplacement(replacement));
            lootingChanged = true;
        }
        if (!lootingChanged) {
            return intermediate;
        }
        matcher.appendTail(lootingBuffer);
        return lootingBuffer.toString();
    }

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

    private String formatChance(double value) {
        return String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }
}
