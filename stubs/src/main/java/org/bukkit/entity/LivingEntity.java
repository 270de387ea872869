// Stand-in for Paper's org.bukkit.entity.LivingEntity: a mob with a custom name, silence, its killer and the
// damage that last hit it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class LivingEntity extends Entity {
    private String customName;
    private boolean silent;
    private Player killer;
    private EntityDamageEvent lastDamageCause;

    public LivingEntity(EntityType type, World world, Location location) {
        super(type, world, location);
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }
}
