/*
 * Runs tasks through the server's scheduler: later after a number of ticks, the others on the next
 * tick of the main thread.
 */
package net.beltaza.rules.lib.platform;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Scheduler {
    private Scheduler() {}

    public static void later(Plugin plugin, Runnable task, long ticks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks);
    }

    /** Work on one player; on Bukkit that is the main thread as well. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        global(plugin, task);
    }

    public static void global(Plugin plugin, Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
