// Stand-in for Paper's org.bukkit.inventory.meta.SuspiciousStewMeta: a stew's custom effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.potion.PotionEffect;

public class SuspiciousStewMeta extends ItemMeta implements Damageable {
    private List<PotionEffect> effects = new ArrayList<>();

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        // Without overwrite, a second effect of the same type is added; Paper refuses it and
        // returns false.
        effects.removeIf(present -> overwrite && present.getType() == effect.getType());
        return effects.add(effect);
    }

    public boolean clearCustomEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    @Override
    protected void copyOwn(ItemMeta source) {
        effects = new ArrayList<>(((SuspiciousStewMeta) source).effects);
    }

    @Override
    protected List<Object> state() {
        List<Object> state = super.state();
        state.add(effects);
        return state;
    }

    @Override
    public SuspiciousStewMeta clone() {
        SuspiciousStewMeta copy = (SuspiciousStewMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }
}
