// Stand-in for Paper's org.bukkit.entity.EntityType: the entities the plug-in and its bundled data name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ITEM,
    CREEPER,
    PHANTOM,
    BAT,
    VILLAGER,
    ZOMBIE,
    SKELETON,
    COW,
    WOLF
}
