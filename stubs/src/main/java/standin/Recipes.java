// The stand-in server's recipe registry: recipes kept by key in the order they were added; no vanilla recipes.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Recipe;

public final class Recipes {
    private final Map<NamespacedKey, Recipe> byKey = new LinkedHashMap<>();

    public boolean add(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed) || byKey.containsKey(keyed.getKey())) {
            return false;
        }
        byKey.put(keyed.getKey(), recipe);
        return true;
    }

    public boolean remove(NamespacedKey key) {
        return byKey.remove(key) != null;
    }

    public Recipe get(NamespacedKey key) {
        return byKey.get(key);
    }

    public Iterator<Recipe> iterator() {
        // Iterates a snapshot, so remove() keeps the recipe, which Bukkit's recipe iterator would
        // remove.
        return new ArrayList<>(byKey.values()).iterator();
    }

    public int size() {
        return byKey.size();
    }
}
