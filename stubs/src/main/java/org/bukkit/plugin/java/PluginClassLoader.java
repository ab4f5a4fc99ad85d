/* Bukkit API stand-in: loads one plug-in, its own classes first, and holds what the server hands to its JavaPlugin. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    public PluginDescriptionFile description;
    public File dataFolder;
    public Server server;
    public Logger logger;
    public boolean enabled;
    JavaPlugin plugin;

    public PluginClassLoader(URL url, ClassLoader parent) { super(new URL[]{url}, parent); }

    /** Own classes first (the API's excepted), so a plug-in also on the class path, as in tests, gets fresh classes. */
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.matches("(java|org\\.bukkit|me\\.clip)\\..*")) try { c = findClass(name); } catch (ClassNotFoundException e) { /* parent's */ }
            return c != null ? c : super.loadClass(name, resolve);
        }
    }
}
