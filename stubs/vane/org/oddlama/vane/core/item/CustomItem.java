// Stand-in for a Vane custom item (org.oddlama.vane.core.item.api.CustomItem and vane-trifles' items): its key, and
// stacks of it, new or converted from an existing stack: the base material, the identifier and version in the
// persistent data, the item name, the custom model data, and the durability and armour the item has.
package org.oddlama.vane.core.item;

import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CustomItem {
    static final NamespacedKey IDENTIFIER = new NamespacedKey("vane", "custom_item_identifier");
    static final NamespacedKey VERSION = new NamespacedKey("vane", "custom_item_version");

    private final NamespacedKey key;
    private final Material base;
    private final String itemName;
    private final int modelData;
    private final Integer durability;
    private final double armor;

    public CustomItem(String name, Material base, String itemName, int modelData, Integer durability, double armor) {
        this.key = new NamespacedKey("vane_trifles", name);
        this.base = base;
        this.itemName = itemName;
        this.modelData = modelData;
        this.durability = durability;
        this.armor = armor;
    }

    public NamespacedKey key() {
        return key;
    }

    public ItemStack newStack() {
        return convertExistingStack(new ItemStack(base));
    }

    public ItemStack convertExistingStack(ItemStack stack) {
        ItemStack converted = stack.clone();
        converted.setType(base);
        ItemMeta meta = converted.getItemMeta();
        meta.getPersistentDataContainer().set(IDENTIFIER, PersistentDataType.STRING, key.toString());
        meta.getPersistentDataContainer().set(VERSION, PersistentDataType.INTEGER, 1);
        meta.setItemName(itemName);
        meta.setCustomModelData(modelData);
        if (durability != null) {
            meta.setMaxDamage(durability);
        }
        if (armor > 0) {
            meta.removeAttributeModifier(Attribute.GENERIC_ARMOR);
            meta.addAttributeModifier(Attribute.GENERIC_ARMOR, new AttributeModifier(
                    UUID.nameUUIDFromBytes(key.toString().getBytes()), key.getKey() + "_armor", armor,
                    AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.CHEST));
        }
        converted.setItemMeta(meta);
        return converted;
    }
}
