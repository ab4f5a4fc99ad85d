/* Bukkit API stand-in: plug-ins and their listeners. */
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
    void callEvent(Event event);
}
