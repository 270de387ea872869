// Stand-in for Paper's org.bukkit.Particle: the particles the plug-in names by string, under their 1.21 names.
package org.bukkit;

public enum Particle {
    RAIN,
    SPLASH,
    FISHING,
    SMOKE
}
