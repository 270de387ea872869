// Stand-in for Paper's org.bukkit.entity.Entity: a type at a location, alive until removed.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final EntityType type;
    private final UUID uniqueId = UUID.randomUUID();
    private World world;
    private Location location;
    private boolean dead;

    public Entity(EntityType type, World world, Location location) {
        this.type = type;
        this.world = world;
        this.location = location;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, location.getX(), location.getY(), location.getZ());
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Here only remove() ends validity; a real server also treats entities outside loaded chunks
     * as invalid.
     */
    public boolean isValid() {
        return !dead;
    }

    public void remove() {
        dead = true;
    }
}
