// Stand-in for Paper's org.bukkit.entity.Player: an online player with an inventory, an ender chest, the open view,
// game mode, levels and discovered recipes. What is sent to the player (messages, sounds, resource-pack requests)
// is recorded so it can be read back; the stand-in's start also prints the messages.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final InventoryView ownView;
    private InventoryView openView;
    private final Set<NamespacedKey> discovered = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> resourcePacks = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private int level;
    private boolean sneaking;

    public Player(String name, boolean op, World world, Location location) {
        super(world, location);
        this.name = name;
        this.op = op;
        ownView = new InventoryView(new CraftingInventory(InventoryType.CRAFTING), this, "Crafting");
        openView = ownView;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Every permission follows the op flag here; a real server also grants non-ops permissions
     * whose default is true.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().echo("[to " + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getSounds() {
        return sounds;
    }

    public List<String> getResourcePacks() {
        return resourcePacks;
    }

    public boolean isOnline() {
        return Bukkit.getServer().onlinePlayers().contains(this);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = InventoryView.of(top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            openView = view;
        }
        return event.isCancelled() ? null : view;
    }

    public void closeInventory() {
        if (openView != ownView) {
            InventoryView closing = openView;
            openView = ownView;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    /**
     * Does nothing here; a real server resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public boolean discoverRecipe(NamespacedKey key) {
        return discovered.add(key);
    }

    public boolean undiscoverRecipe(NamespacedKey key) {
        return discovered.remove(key);
    }

    public Set<NamespacedKey> getDiscoveredRecipes() {
        return discovered;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /**
     * Only the sound's name is recorded; location, volume and pitch are ignored and nothing is
     * played.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
    }

    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        StringBuilder hex = new StringBuilder();
        if (hash != null) {
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
        }
        resourcePacks.add(url + " sha1=" + (hash == null ? "none" : hex) + " prompt=" + prompt + " required=" + force);
    }
}
