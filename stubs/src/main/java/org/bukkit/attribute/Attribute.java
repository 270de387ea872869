// Stand-in for Paper's org.bukkit.attribute.Attribute: the attributes the plug-in names.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_ARMOR,
    GENERIC_ARMOR_TOUGHNESS,
    GENERIC_KNOCKBACK_RESISTANCE
}
