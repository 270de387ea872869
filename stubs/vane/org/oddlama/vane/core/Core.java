// Stand-in for Vane's org.oddlama.vane.core.Core (vane-core), which StonecutterPlus reaches by reflection: the running
// instance, none until a test starts it (as on a server without Vane), and its item registry holding the
// vane_trifles items the plug-in names.
package org.oddlama.vane.core;

import org.bukkit.Material;
import org.oddlama.vane.core.item.CustomItem;
import org.oddlama.vane.core.item.CustomItemRegistry;

public class Core {
    private static Core instance;
    private final CustomItemRegistry itemRegistry = new CustomItemRegistry();

    public static Core instance() {
        return instance;
    }

    public CustomItemRegistry item_registry() {
        return itemRegistry;
    }

    /** Tests only: Vane is loaded, with its trifles items registered. */
    public static void start() {
        instance = new Core();
        instance.itemRegistry.register(new CustomItem("reinforced_elytra", Material.ELYTRA, "Reinforced Elytra", 0x760002, 864, 6.0));
        instance.itemRegistry.register(new CustomItem("backpack", Material.SHULKER_BOX, "Backpack", 0x760017, null, 0));
        instance.itemRegistry.register(new CustomItem("diamond_sickle", Material.DIAMOND_HOE, "Diamond Sickle", 0x760007, null, 0));
        instance.itemRegistry.register(new CustomItem("netherite_sickle", Material.NETHERITE_HOE, "Netherite Sickle", 0x760008, null, 0));
    }

    /** Tests only: Vane is unloaded. */
    public static void stop() {
        instance = null;
    }
}
