// Stand-in for Paper's org.bukkit.entity.Phantom.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Phantom extends LivingEntity {
    public Phantom(World world, Location location) {
        super(EntityType.PHANTOM, world, location);
    }
}
