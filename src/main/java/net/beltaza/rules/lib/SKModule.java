/*
 * Base class of the plugin: a JavaPlugin that can switch itself off, e.g. after a failed start.
 */
package net.beltaza.rules.lib;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server's plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
