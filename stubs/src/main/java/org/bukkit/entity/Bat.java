// Stand-in for Paper's org.bukkit.entity.Bat.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Bat extends LivingEntity {
    public Bat(World world, Location location) {
        super(EntityType.BAT, world, location);
    }
}
