// Stand-in for Vane's org.oddlama.vane.core.item.CustomItemRegistry: the custom items by key, and the one an item
// stack is, read from the identifier it carries.
package org.oddlama.vane.core.item;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class CustomItemRegistry {
    private final Map<NamespacedKey, CustomItem> items = new LinkedHashMap<>();

    public void register(CustomItem item) {
        items.put(item.key(), item);
    }

    public CustomItem get(NamespacedKey key) {
        return items.get(key);
    }

    public CustomItem get(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        String identifier = stack.getItemMeta().getPersistentDataContainer()
                .get(CustomItem.IDENTIFIER, PersistentDataType.STRING);
        return identifier == null ? null : get(NamespacedKey.fromString(identifier));
    }
}
