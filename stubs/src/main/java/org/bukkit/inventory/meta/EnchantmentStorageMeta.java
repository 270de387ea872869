// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta: an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta implements Damageable {
    private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() {
        // Changeable copy; Paper's map is immutable.
        return new LinkedHashMap<>(stored);
    }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) {
            return false;
        }
        // True even for an unchanged level; Paper returns false then.
        stored.put(enchantment, level);
        return true;
    }

    @Override
    protected void copyOwn(ItemMeta source) {
        stored = new LinkedHashMap<>(((EnchantmentStorageMeta) source).stored);
    }

    @Override
    protected List<Object> state() {
        List<Object> state = super.state();
        state.add(stored);
        return state;
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }
}
