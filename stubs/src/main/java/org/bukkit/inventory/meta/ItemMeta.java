// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: names, lore, custom model data, enchantments, attribute
// modifiers, the persistent data container, glint, stack size and damage. The kind of meta follows the material
// (forMaterial), and every kind is Damageable, as on a server; metas are copied in and out of item stacks and compared by value.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class ItemMeta implements Cloneable {
    private String displayName;
    private String itemName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glintOverride;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private LinkedHashMap<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();
    private PersistentDataContainer container = new PersistentDataContainer();

    /**
     * Only four kinds exist here, and every other material gets a plain meta; Paper gives potions,
     * banners, leather armor and others kinds of their own.
     */
    public static ItemMeta forMaterial(Material type) {
        if (type == Material.ENCHANTED_BOOK) {
            return new EnchantmentStorageMeta();
        }
        if (type == Material.PLAYER_HEAD) {
            return new SkullMeta();
        }
        if (type == Material.SUSPICIOUS_STEW) {
            return new SuspiciousStewMeta();
        }
        return Tag.SHULKER_BOXES.isTagged(type) ? new BlockStateMeta() : new PlainMeta();
    }

    public ItemMeta copyFrom(ItemMeta source) {
        ItemMeta copy = source.clone();
        displayName = copy.displayName;
        itemName = copy.itemName;
        lore = copy.lore;
        customModelData = copy.customModelData;
        glintOverride = copy.glintOverride;
        maxStackSize = copy.maxStackSize;
        damage = copy.damage;
        maxDamage = copy.maxDamage;
        enchants = copy.enchants;
        modifiers = copy.modifiers;
        container = copy.container;
        if (getClass() == source.getClass()) {
            copyOwn(copy);
        }
        return this;
    }

    protected void copyOwn(ItemMeta source) {
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasItemName() {
        return itemName != null;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String name) {
        itemName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        // Unset data throws NullPointerException on unboxing; Paper throws IllegalStateException.
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    public Integer getMaxStackSizeOverride() {
        return maxStackSize;
    }

    public void setMaxStackSize(Integer max) {
        maxStackSize = max;
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        // A changeable copy; Paper's map is immutable.
        return new LinkedHashMap<>(enchants);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Only the upper limit is checked; Paper also rejects levels below the enchantment's start
        // level.
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) {
            return false;
        }
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public Map<Attribute, Collection<AttributeModifier>> getAttributeModifiers() {
        // The lists are shared with this meta, so changing one changes the meta; Paper returns an
        // immutable copy.
        return modifiers.isEmpty() ? null : new LinkedHashMap<>(modifiers);
    }

    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        List<AttributeModifier> list = modifiers.get(attribute);
        return list == null ? null : List.copyOf(list);
    }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // A repeated modifier is appended; Paper throws for one already applied.
        return modifiers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
    }

    public boolean removeAttributeModifier(Attribute attribute) {
        return modifiers.remove(attribute) != null;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public boolean hasDamage() {
        return damage > 0;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    public int getMaxDamage() {
        // Unset max damage throws NullPointerException; Paper throws IllegalStateException.
        return maxDamage;
    }

    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    protected List<Object> state() {
        return new ArrayList<>(java.util.Arrays.asList(displayName, itemName, lore, customModelData, glintOverride,
                maxStackSize, damage, maxDamage, enchants, modifiers, container));
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && state().equals(((ItemMeta) other).state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + state();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.modifiers = new LinkedHashMap<>();
            modifiers.forEach((attribute, list) -> copy.modifiers.put(attribute, new ArrayList<>(list)));
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
