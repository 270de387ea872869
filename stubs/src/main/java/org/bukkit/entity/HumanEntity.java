// Stand-in for Paper's org.bukkit.entity.HumanEntity: the one who opens inventories and clicks in them.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class HumanEntity extends LivingEntity {
    public HumanEntity(World world, Location location) {
        super(EntityType.PLAYER, world, location);
    }
}
