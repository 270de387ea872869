// Stand-in for Paper's org.bukkit.inventory.InventoryHolder.
package org.bukkit.inventory;

/**
 * Declares no getInventory, unlike Paper's.
 */
public interface InventoryHolder {
}
