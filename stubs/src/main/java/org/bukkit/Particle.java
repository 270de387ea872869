// Stand-in for Paper's org.bukkit.Particle: the particles the plug-in names by string.
package org.bukkit;

public enum Particle {
    WATER_DROP,
    WATER_SPLASH,
    WATER_WAKE,
    SMOKE_NORMAL
}
