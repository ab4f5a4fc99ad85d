/* Bukkit API stand-in: base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader l)) throw new IllegalStateException("JavaPlugin requires PluginClassLoader");
        (loader = l).plugin = this;
    }

    public void onEnable() {}
    public void onDisable() {}
    public final Server getServer() { return loader.server; }
    public Logger getLogger() { return loader.logger; }
    public final File getDataFolder() { return loader.dataFolder; }
    public final String getName() { return loader.description.getName(); }
    public final PluginDescriptionFile getDescription() { return loader.description; }
    public final boolean isEnabled() { return loader.enabled; }

    /**
     * Returns null when another plug-in owns the name, without Bukkit's second lookup under the
     * "pluginname:command" form.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand c = getServer().getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public InputStream getResource(String path) {
        URL url = loader.findResource(path);
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(getDataFolder(), path = path.replace('\\', '/'));
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    /**
     * If the plug-in is not yet constructed, this throws IllegalArgumentException, where Bukkit
     * throws IllegalStateException.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> c) {
        if (c.getClassLoader() instanceof PluginClassLoader l && l.plugin != null) return l.plugin;
        throw new IllegalArgumentException(c + " is not from a plug-in");
    }
}
