/*
 * Stand-in for the server's scheduler: tasks counted in server ticks, run by tick() on the
 * server's ticking thread in the order they were scheduled.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    // Runs what is due at the next tick; a task scheduled while this runs waits for a later tick.
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextTick > currentTick)
                continue;
            task.task.run();
            if (task.period > 0)
                task.nextTick += task.period;
            else
                task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
