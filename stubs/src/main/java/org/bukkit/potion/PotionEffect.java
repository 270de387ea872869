// Stand-in for Paper's org.bukkit.potion.PotionEffect: an effect type, its duration in ticks and amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    public PotionEffectType getType() {
        return type;
    }
}
