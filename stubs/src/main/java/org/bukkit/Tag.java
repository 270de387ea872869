// Stand-in for Paper's org.bukkit.Tag: the three material tags the plug-in reads, worked out from the materials.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public final class Tag<T> {
    public static final Tag<Material> SLABS = byName("_SLAB");
    public static final Tag<Material> PLANKS = byName("_PLANKS");
    public static final Tag<Material> SHULKER_BOXES = byName("SHULKER_BOX");

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    /**
     * Members are materials whose names end in the suffix, while Bukkit's tags come from server
     * data.
     */
    private static Tag<Material> byName(String suffix) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (material.name().endsWith(suffix)) {
                values.add(material);
            }
        }
        return new Tag<>(values);
    }

    public Set<T> getValues() {
        return values;
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }
}
