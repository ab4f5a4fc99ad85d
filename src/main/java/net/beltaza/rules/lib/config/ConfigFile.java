/*
 * A YAML file in the plugin's data folder. Files made with the constructor belong to a language and
 * live in lang/EN/; shared files (rules.yml) live in the data folder itself. load creates a missing
 * file from the jar's copy of the same path and reads it.
 */
package net.beltaza.rules.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigFile {
    /** The one language the project ships. */
    private static final String LANGUAGE = "EN";

    private final JavaPlugin plugin;
    private final String path;
    private final String realPath;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String name) {
        this(plugin, name, "lang/" + LANGUAGE + "/" + name);
    }

    private ConfigFile(JavaPlugin plugin, String path, String realPath) {
        this.plugin = plugin;
        this.path = path;
        this.realPath = realPath;
    }

    /** A file shared by all languages, directly in the data folder. */
    public static ConfigFile shared(JavaPlugin plugin, String name) {
        return new ConfigFile(plugin, name, name);
    }

    /**
     * Creates the file from the jar if missing and reads it. With {@code addMissing}, keys that the
     * jar's copy has and the file lacks are added in memory; a broken file throws.
     */
    public ConfigFile load(boolean addMissing) {
        if (!file().isFile()) {
            plugin.saveResource(realPath, false);
        }
        YamlConfiguration loaded = new YamlConfiguration();
        try (InputStream defaults = addMissing ? plugin.getResource(realPath) : null) {
            loaded.load(file());
            if (defaults != null) {
                YamlConfiguration jar = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8));
                for (String key : jar.getKeys(true)) {
                    if (!jar.isConfigurationSection(key) && !loaded.contains(key)) {
                        loaded.set(key, jar.get(key));
                    }
                }
            }
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("Could not read " + realPath + ": " + e.getMessage(), e);
        }
        yaml = loaded;
        return this;
    }

    public void save() {
        try {
            yaml.save(file());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + realPath, e);
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    public File file() {
        return new File(plugin.getDataFolder(), realPath);
    }

    /** The name as given. */
    public String path() {
        return path;
    }

    /** The path relative to the data folder. */
    public String realPath() {
        return realPath;
    }
}
