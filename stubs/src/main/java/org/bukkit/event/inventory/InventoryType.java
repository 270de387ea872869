// Stand-in for Paper's org.bukkit.event.inventory.InventoryType: the kinds of inventory the plug-in meets.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    WORKBENCH,
    ANVIL,
    SMITHING,
    STONECUTTER,
    ENDER_CHEST
}
