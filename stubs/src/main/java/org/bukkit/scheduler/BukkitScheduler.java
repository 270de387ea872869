// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks queued by tick, run as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private record Task(long dueTick, Runnable body) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0L);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1L, delay), task));
    }

    /**
     * Tasks run only when this is called, while a Bukkit server ticks on its own.
     */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = new ArrayList<>();
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
            due.forEach(task -> task.body().run());
        }
    }

    public void cancelTasks() {
        tasks.clear();
    }
}
