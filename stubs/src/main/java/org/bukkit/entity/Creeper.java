// Stand-in for Paper's org.bukkit.entity.Creeper: charged or not.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Creeper extends LivingEntity {
    private boolean powered;

    public Creeper(World world, Location location) {
        super(EntityType.CREEPER, world, location);
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
