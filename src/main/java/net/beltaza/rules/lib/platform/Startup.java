/*
 * Reports a successful start in the log.
 */
package net.beltaza.rules.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {
    private Startup() {}

    /** One log line with the plugin's name and version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
