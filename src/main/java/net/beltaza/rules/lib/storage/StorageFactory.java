/*
 * Creates the plugin's storage: one YAML file in the data folder, named by storage.file. All
 * methods are synchronized, so the save thread may call them beside the main thread.
 */
package net.beltaza.rules.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class StorageFactory {
    private StorageFactory() {}

    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), name));
    }

    private static final class YamlStorage implements Storage {
        private final File file;
        private final YamlConfiguration yaml = new YamlConfiguration();

        YamlStorage(File file) {
            this.file = file;
            if (file.isFile()) {
                try {
                    yaml.load(file);
                } catch (IOException | InvalidConfigurationException e) {
                    throw new IllegalStateException("Could not read " + file.getName() + ": " + e.getMessage(), e);
                }
            }
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            ConfigurationSection section = yaml.getConfigurationSection(namespace);
            if (section == null) return rows;
            for (String key : section.getKeys(false)) {
                Map<String, String> fields = new LinkedHashMap<>();
                ConfigurationSection row = section.getConfigurationSection(key);
                if (row != null) {
                    for (String field : row.getKeys(false)) fields.put(field, row.getString(field));
                }
                rows.put(key, fields);
            }
            return rows;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> fields) {
            yaml.createSection(namespace + "." + key, fields);
        }

        @Override
        public synchronized void delete(String namespace, String key) {
            yaml.set(namespace + "." + key, null);
        }

        @Override
        public synchronized void flush() {
            try {
                yaml.save(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save " + file.getName(), e);
            }
        }

        /** Writes what the last calls changed, e.g. the retries on shutdown. */
        @Override
        public synchronized void close() {
            flush();
        }
    }
}
