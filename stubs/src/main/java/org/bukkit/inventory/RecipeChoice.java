// Stand-in for Paper's org.bukkit.inventory.RecipeChoice: a choice of materials, or of one exact item.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice {
    boolean test(ItemStack item);

    final class MaterialChoice implements RecipeChoice {
        private final Set<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            // A set loses order and duplicates, and an empty list passes; Paper keeps a list and
            // rejects an empty one.
            this.choices = Set.copyOf(choices);
        }

        public MaterialChoice(Tag<Material> tag) {
            this.choices = Set.copyOf(tag.getValues());
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }

    final class ExactChoice implements RecipeChoice {
        private final ItemStack choice;

        public ExactChoice(ItemStack choice) {
            this.choice = choice.clone();
        }

        @Override
        public boolean test(ItemStack item) {
            return choice.isSimilar(item);
        }
    }
}
