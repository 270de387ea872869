// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(Plugin plugin, long delay) {
        // Bukkit refuses rescheduling a runnable; this does not.
        Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }
}
