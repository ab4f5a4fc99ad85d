/* Bukkit API stand-in: a section of a configuration, paths split on '.'. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only a small subset of Bukkit's ConfigurationSection methods.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    String getCurrentPath();
    String getName();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
