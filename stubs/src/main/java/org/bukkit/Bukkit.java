// Stand-in for Paper's org.bukkit.Bukkit: its static calls go to the one stand-in server (standin.StandinServer).
package org.bukkit;

import io.papermc.paper.datapack.DatapackManager;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandinServer;

public final class Bukkit {
    private static StandinServer server;

    private Bukkit() {
    }

    public static void setServer(StandinServer newServer) {
        server = newServer;
    }

    public static StandinServer getServer() {
        return server;
    }

    public static boolean addRecipe(Recipe recipe) {
        return server.recipes().add(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server.recipes().remove(key);
    }

    public static Recipe getRecipe(NamespacedKey key) {
        return server.recipes().get(key);
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipes().iterator();
    }

    /**
     * In this stub, the call only rescans the datapacks folder, while Bukkit reloads the server's
     * data packs.
     */
    public static void reloadData() {
        server.datapackManager().reload();
    }

    public static DatapackManager getDatapackManager() {
        return server.datapackManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.onlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        for (Player player : server.onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * This stub takes the first prefix match in player order, while Bukkit picks the match whose
     * name length is closest to the prefix.
     */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (Player player : server.onlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler();
    }

    public static World getWorld(String name) {
        for (World world : server.worlds()) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public static List<World> getWorlds() {
        return server.worlds();
    }

    /**
     * The holder is ignored here, while Bukkit's inventory reports it as its holder.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(org.bukkit.event.inventory.InventoryType.CHEST, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new PlayerProfile(uniqueId);
    }
}
