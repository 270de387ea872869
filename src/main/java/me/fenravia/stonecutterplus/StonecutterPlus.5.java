package me.fenravia.stonecutterplus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class StonecutterPlus extends JavaPlugin implements Listener {
    private static final NamespacedKey VANE_CUSTOM_ITEM_IDENTIFIER = NamespacedKey.fromString("vane:custom_item_identifier");
    private static final NamespacedKey VANE_CUSTOM_ITEM_VERSION = NamespacedKey.fromString("vane:custom_item_version");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_ARMOR = UUID.fromString("a87b2525-f13d-43ab-a89a-9a85e4e04901");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_TOUGHNESS = UUID.fromString("3c653f7a-603e-44cf-8d39-f3f1c3581f5d");
    private static final UUID MODIFIER_UUID_ARMORED_ELYTRA_KNOCKBACK = UUID.fromString("40b5401a-b0f9-4f6c-9d18-a5da6d30f7d2");
    private static final UUID MODIFIER_UUID_VANE_REINFORCED_ELYTRA_ARMOR = UUID.fromString("8d3a5a3c-06d4-40c5-be66-41ebf6a46435");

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
            return meta.hasCustomModelData() && meta.getCustomModelData() == 7733250;
        }
        return false;
    }

    private String getArmoredElytraVariant(ItemStack stack) {
        if (!isArmoredElytra(stack)) {
            return "";
        } else {
            ItemMeta meta = stack.getItemMeta();
            String stored = Optional.ofNullable((String)meta.getPersistentDataContainer()
                            .get(this.key("armored_elytra"), PersistentDataType.STRING))
                    .orElse("");
            if (!stored.isEmpty()) {
                return stored;
            } else if (meta.hasCustomModelData() && meta.getCustomModelData() == 8732403) {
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

    private String getVaneCustomItemIdentifier(ItemMeta meta) {
        if (meta != null && VANE_CUSTOM_ITEM_IDENTIFIER != null) {
            String identifier = meta.getPersistentDataContainer()
                    .get(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING);
            return identifier == null ? "" : identifier;
        } else {
            return "";
        }
    }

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

    private String resolveVaneCustomItemClassName(ItemStack stack) {
        try {
            Object customItem = this.resolveVaneCustomItem(stack);
            return customItem == null ? "" : customItem.getClass().getName();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private ItemStack createEnderBackpack() {
        ItemStack item = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        } else {
            meta.setDisplayName(this.translateColorString("&5Эндер-рюкзак"));
            meta.setLore(List.of(this.translateColorString("&7ПКМ, чтобы открыть свой эндер-сундук")));
            meta.setCustomModelData(8732404);
            meta.setMaxStackSize(1);
            meta.getPersistentDataContainer().set(this.key("ender_backpack"), PersistentDataType.BYTE, (byte)1);
            item.setItemMeta(meta);
            return item;
        }
    }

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
            meta.setCustomModelData(variant.equals("netherite") ? 8732403 : 8732402);
            if (meta instanceof Damageable damageable && variant.equals("netherite")) {
                int currentDamage = damageable.hasDamage() ? damageable.getDamage() : 0;
                damageable.setMaxDamage(863);
                damageable.setDamage(Math.min(currentDamage, 862));
            }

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

    private ItemStack createArmoredNetheriteElytra(ItemStack base) {
        ItemStack working = base.clone();
        ItemMeta meta = working.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(7733250);
            working.setItemMeta(meta);
        }

        return this.createArmoredElytra(working);
    }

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

    private ItemStack createVaneReinforcedElytra(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:reinforced_elytra", base);
        return item != null ? item : this.createCompatVaneReinforcedElytra(base);
    }

    private ItemStack createVaneBackpack(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:backpack", base);
        return item != null ? item : this.createCompatVaneBackpack(base);
    }

    private ItemStack createVaneDiamondSickle(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:diamond_sickle", base);
        return item != null ? item : base.clone();
    }

    private ItemStack createVaneNetheriteSickle(ItemStack base) {
        ItemStack item = this.createVaneCustomItem("vane_trifles:netherite_sickle", base);
        return item != null ? item : base.clone();
    }

    private ItemStack normalizeVaneCustomItem(String identifier, ItemStack result, ItemStack template, ItemStack base) {
        if (!this.isAir(result) && result.hasItemMeta()) {
            ItemStack normalized = result.clone();
            Object itemMeta = normalized.getItemMeta();
            ItemMeta templateMeta = template != null && template.hasItemMeta() ? template.getItemMeta() : null;
            ItemMeta baseMeta = base != null && base.hasItemMeta() ? base.getItemMeta() : null;
            if (itemMeta == null) {
                return normalized;
            } else {
                if (templateMeta != null) {
                    if (templateMeta.hasCustomModelData()) {
                        ((ItemMeta)itemMeta).setCustomModelData(templateMeta.getCustomModelData());
                    }

                    if (templateMeta.hasDisplayName()) {
                        ((ItemMeta)itemMeta).setDisplayName(templateMeta.getDisplayName());
                    }

                    if (templateMeta.hasItemName()) {
                        ((ItemMeta)itemMeta).setItemName(templateMeta.getItemName());
                    }

                    if (templateMeta.hasLore() && templateMeta.getLore() != null && !templateMeta.getLore().isEmpty()) {
                        ((ItemMeta)itemMeta).setLore(templateMeta.getLore());
                    }

                    String templateIdentifier = this.getVaneCustomItemIdentifier(templateMeta);
                    if (!templateIdentifier.isEmpty()) {
                        ((ItemMeta)itemMeta).getPersistentDataContainer()
                                .set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, templateIdentifier);
                    } else if (VANE_CUSTOM_ITEM_IDENTIFIER != null) {
                        ((ItemMeta)itemMeta).getPersistentDataContainer()
                                .set(VANE_CUSTOM_ITEM_IDENTIFIER, PersistentDataType.STRING, identifier);
                    }

                    if (VANE_CUSTOM_ITEM_VERSION != null) {
                        Integer version = templateMeta.getPersistentDataContainer()
                                .get(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER);
                        if (version != null) {
                            ((ItemMeta)itemMeta).getPersistentDataContainer()
                                    .set(VANE_CUSTOM_ITEM_VERSION, PersistentDataType.INTEGER, version);
                        }
                    }

                    if (templateMeta.getAttributeModifiers() != null) {
                        for (Attribute attribute : Attribute.values()) {
                            Collection<AttributeModifier> modifiers = templateMeta.getAttributeModifiers(attribute);
                            if (modifiers != null && !modifiers.isEmpty()) {
                                ((ItemMeta)itemMeta).removeAttributeModifier(attribute);

                                for (AttributeModifier modifier : modifiers) {
                                    ((ItemMeta)itemMeta).addAttributeModifier(attribute, modifier);
                                }
                            }
                        }
                    }
                }

                if (baseMeta instanceof BlockStateMeta sourceState && itemMeta instanceof BlockStateMeta targetState) {
                    targetState.setBlockState(sourceState.getBlockState());
                    itemMeta = targetState;
                }

                if (baseMeta instanceof Damageable baseDamage && itemMeta instanceof Damageable damageable) {
                    if (baseDamage.hasDamage()) {
                        damageable.setDamage(baseDamage.getDamage());
                    }

                    if (templateMeta instanceof Damageable templateDamage && templateDamage.hasMaxDamage()) {
                        damageable.setMaxDamage(templateDamage.getMaxDamage());
                    }

                    itemMeta = damageable;
                }

                this.applyVaneVisualName(identifier, (ItemMeta)itemMeta);
                normalized.setItemMeta((ItemMeta)itemMeta);
                return normalized;
            }
        } else {
            return result;
        }
    }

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

            meta.setCustomModelData(7733250);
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

            meta.setCustomModelData(7733271);
            meta.setDisplayName(this.translateColorString("&5Рюкзак"));
            meta.setItemName(this.translateColorString("&5Рюкзак"));
            result.setItemMeta(meta);
            return result;
        } else {
            return result;
        }
    }
}
