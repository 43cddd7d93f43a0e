// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    // task -> {next tick, period}
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long tick;

    /** the task runs only when the server ticks: first after delay ticks, then every period */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {tick + Math.max(delay, 1), period});
        return tasks.size();
    }

    /** one server tick */
    public void tick() {
        tick++;
        tasks.forEach((task, times) -> {
            if (times[0] <= tick) {
                times[0] += times[1];
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace(Bukkit.getServer().out);
                }
            }
        });
    }
}
