// Stand-in for Paper's org.bukkit.World: a folder, blocks kept by coordinates, dropped items, and the sounds and
// particles played in it, kept so they can be read back.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final File folder;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final List<String> effects = new ArrayList<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    /**
     * Bukkit adds a random offset here, but this stub drops the item at the exact location.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item entity = new Item(this, location, item.clone());
        items.add(entity);
        return entity;
    }

    public List<Item> getItems() {
        items.removeIf(Item::isDead);
        return items;
    }

    /**
     * Only the sound's name is recorded. Location, volume and pitch are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        effects.add("sound " + sound);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        effects.add("particle " + particle + " x" + count);
    }

    public List<String> getEffects() {
        return effects;
    }
}
