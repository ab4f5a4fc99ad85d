/* Bukkit API stand-in: a plug-in. */
package org.bukkit.plugin;

/**
 * Declares far fewer methods than Bukkit's Plugin interface.
 */
public interface Plugin {
    java.util.logging.Logger getLogger();
    String getName();
    java.io.File getDataFolder();
    PluginDescriptionFile getDescription();
    org.bukkit.Server getServer();
    boolean isEnabled();
}
