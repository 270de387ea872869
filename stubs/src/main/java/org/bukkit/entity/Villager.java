// Stand-in for Paper's org.bukkit.entity.Villager: a villager with a profession.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Villager extends LivingEntity {
    public enum Profession {
        NONE,
        LIBRARIAN,
        FARMER
    }

    private final Profession profession;

    public Villager(World world, Location location, Profession profession) {
        super(EntityType.VILLAGER, world, location);
        this.profession = profession;
    }

    public Profession getProfession() {
        return profession;
    }
}
