// Stand-in for Paper's org.bukkit.GameMode.
package org.bukkit;

/**
 * Paper also has ADVENTURE and SPECTATOR.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE
}
