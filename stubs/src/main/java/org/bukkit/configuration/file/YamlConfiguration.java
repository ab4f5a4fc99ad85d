/* Bukkit API stand-in: a configuration read from and written to YAML (via snakeyaml). */
package org.bukkit.configuration.file;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;

public class YamlConfiguration extends MemoryConfiguration {
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (top != null) putAll((Map<?, ?>) top);
    }

    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath(), UTF_8)); }

    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        String s = new Yaml(o).dump(plain(this));
        return s.equals("{}\n") ? "" : s;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), UTF_8);
    }

    /** As in Bukkit, bad input is reported and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Errors go to standard error rather than Bukkit's logger, and a missing file is
            // reported too, where Bukkit stays silent.
            System.err.println("Cannot load " + file + ": " + e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            c.loadFromString(String.join("\n", r.lines().toList()));
        } catch (IOException | UncheckedIOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration: " + e);
        }
        return c;
    }
}
