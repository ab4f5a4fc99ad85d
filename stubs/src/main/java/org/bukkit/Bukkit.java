/* Bukkit API stand-in (no registry serves Bukkit): static access to the current server. */
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    /** Replaceable, unlike Bukkit's, so tests can start one server after another. */
    public static void setServer(Server s) { server = s; }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
}
