// Stand-in for the server's crafting grid (the host's part around the plug-in): when the grid changes, the server
// matches it against the registered recipes (shaped ones anywhere in the grid and mirrored, shapeless ones by their
// ingredients), shows the result and fires PrepareItemCraftEvent; taking the result fires CraftItemEvent and crafts
// once, or shift-clicked as often as the grid allows, using one item of each filled slot a craft.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class Crafting {
    private Crafting() {
    }

    /** Puts the items in the grid of the view's crafting inventory (row by row), as a player places them. */
    public static void place(InventoryView view, ItemStack... grid) {
        ((CraftingInventory) view.getTopInventory()).setMatrix(grid);
        prepare(view);
    }

    /** The grid changed: the first recipe that matches gives the result, then PrepareItemCraftEvent fires. */
    public static void prepare(InventoryView view) {
        CraftingInventory inventory = (CraftingInventory) view.getTopInventory();
        Recipe recipe = match(inventory.getMatrix());
        inventory.setResult(recipe == null ? null : recipe.getResult());
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(view));
    }

    /** The player takes the result: to the cursor, or shift-clicked to the inventory. */
    public static void take(InventoryView view, ClickType click) {
        CraftingInventory inventory = (CraftingInventory) view.getTopInventory();
        ItemStack result = inventory.getResult();
        Recipe recipe = match(inventory.getMatrix());
        if (result == null || recipe == null) {
            return;
        }
        CraftItemEvent event = new CraftItemEvent(recipe, view, click);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int crafts = 1;
        if (event.isShiftClick()) {
            crafts = Integer.MAX_VALUE;
            for (ItemStack item : inventory.getMatrix()) {
                if (item != null) {
                    crafts = Math.min(crafts, item.getAmount());
                }
            }
            Player player = (Player) view.getPlayer();
            for (int i = 0; i < crafts; i++) {
                // Leftovers that don't fit are dropped at the player's feet; vanilla
                // shift-crafting stops once the inventory is full.
                player.getInventory().addItem(result).values()
                        .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        } else if (view.getCursor() == null) {
            view.setCursor(result.clone());
        } else if (view.getCursor().isSimilar(result)
                && view.getCursor().getAmount() + result.getAmount() <= result.getMaxStackSize()) {
            view.getCursor().setAmount(view.getCursor().getAmount() + result.getAmount());
        } else {
            return;
        }
        ItemStack[] matrix = inventory.getMatrix();
        for (ItemStack item : matrix) {
            if (item != null) {
                // Each filled slot just loses crafts items; vanilla leaves remainders such as
                // empty buckets in the grid.
                item.setAmount(item.getAmount() - crafts);
            }
        }
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = matrix[i] == null || matrix[i].getAmount() <= 0 ? null : matrix[i];
        }
        place(view, matrix);
    }

    private static Recipe match(ItemStack[] grid) {
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext(); ) {
            Recipe recipe = it.next();
            if (recipe instanceof ShapedRecipe shaped && matchesShaped(shaped, grid)
                    || recipe instanceof ShapelessRecipe shapeless && matchesShapeless(shapeless.getChoiceList(), items(grid))) {
                return recipe;
            }
        }
        return null;
    }

    private static boolean matchesShaped(ShapedRecipe recipe, ItemStack[] grid) {
        int size = grid.length == 9 ? 3 : 2;
        List<String> rows = recipe.getShape();
        int height = rows.size();
        int width = rows.stream().mapToInt(String::length).max().orElse(0);
        for (int top = 0; top + height <= size; top++) {
            for (int left = 0; left + width <= size; left++) {
                if (fits(recipe, grid, size, top, left, false) || fits(recipe, grid, size, top, left, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean fits(ShapedRecipe recipe, ItemStack[] grid, int size, int top, int left, boolean mirrored) {
        List<String> rows = recipe.getShape();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                RecipeChoice choice = null;
                if (y >= top && y < top + rows.size()) {
                    String row = rows.get(y - top);
                    int column = mirrored ? left + row.length() - 1 - x : x - left;
                    if (column >= 0 && column < row.length()) {
                        choice = recipe.getChoiceMap().get(row.charAt(column));
                    }
                }
                ItemStack item = grid[y * size + x];
                if (choice == null ? item != null : !choice.test(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matchesShapeless(List<RecipeChoice> choices, List<ItemStack> items) {
        if (choices.isEmpty() || items.isEmpty()) {
            return choices.isEmpty() && items.isEmpty();
        }
        for (ItemStack item : items) {
            if (choices.get(0).test(item)) {
                List<ItemStack> rest = new ArrayList<>(items);
                rest.remove(item);
                if (matchesShapeless(choices.subList(1, choices.size()), rest)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<ItemStack> items(ItemStack[] grid) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : grid) {
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
