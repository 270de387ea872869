// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot.
package org.bukkit.inventory;

/**
 * Only three of Paper's slots.
 */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    CHEST
}
