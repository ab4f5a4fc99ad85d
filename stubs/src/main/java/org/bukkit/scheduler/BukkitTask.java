/* Bukkit API stand-in: a planned task. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
