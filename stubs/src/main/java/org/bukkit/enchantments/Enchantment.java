// Stand-in for Paper's org.bukkit.enchantments.Enchantment: the enchantments the plug-in names, with their maximum
// level, the items they fit (by the item's name) and their conflicts (the protection kinds exclude each other).
package org.bukkit.enchantments;

import java.util.Locale;
import org.bukkit.inventory.ItemStack;

public final class Enchantment {
    private static final String ARMOR = "_HELMET _CHESTPLATE _LEGGINGS _BOOTS";
    private static final String WEARABLE = ARMOR + " ELYTRA _HEAD _SKULL";
    private static final String DURABLE = WEARABLE + " _SWORD _AXE _PICKAXE _SHOVEL _HOE BOW SHEARS";

    public static final Enchantment PROTECTION = new Enchantment("protection", 4, ARMOR, true);
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4, ARMOR, true);
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4, ARMOR, true);
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("projectile_protection", 4, ARMOR, true);
    public static final Enchantment THORNS = new Enchantment("thorns", 3, "_CHESTPLATE", false);
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", 1, WEARABLE, false);
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", 1, DURABLE, false);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3, DURABLE, false);
    public static final Enchantment MENDING = new Enchantment("mending", 1, DURABLE, false);
    public static final Enchantment LOOTING = new Enchantment("looting", 3, "_SWORD", false);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1, "_AXE _PICKAXE _SHOVEL _HOE", false);

    private final String key;
    private final int maxLevel;
    private final String[] targets;
    private final boolean protection;

    private Enchantment(String key, int maxLevel, String targets, boolean protection) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.targets = targets.split(" ");
        this.protection = protection;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Fit is decided by the material name's ending here; a real server checks the enchantment's
     * supported item tags.
     */
    public boolean canEnchantItem(ItemStack item) {
        String name = item.getType().name();
        for (String target : targets) {
            if (name.endsWith(target)) {
                return true;
            }
        }
        return false;
    }

    public boolean conflictsWith(Enchantment other) {
        return other != this && protection && other.protection;
    }

    @Override
    public String toString() {
        return "minecraft:" + key.toLowerCase(Locale.ROOT);
    }
}
