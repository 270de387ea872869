// Stand-in's meta for every material without a meta kind of its own (Paper's CraftMetaItem).
package org.bukkit.inventory.meta;

public class PlainMeta extends ItemMeta implements Damageable {
}
