/* Bukkit API stand-in: the server. */
package org.bukkit;

import java.util.Collection;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only a handful of Bukkit's Server methods are declared here.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    PluginCommand getPluginCommand(String name);
}
