// Stand-in for the Bukkit API: a configuration read from and saved to a YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** An empty configuration when the file is missing or can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        // A missing file is logged here, whereas Bukkit passes over a missing file without logging
        // anything.
        try {
            return loadConfiguration(new FileReader(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").warning("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            if (new Yaml().load(reader) instanceof Map<?, ?> yaml) {
                config.map = withStringKeys(yaml);
            }
        } catch (IOException e) {
            Logger.getLogger("Server").warning("Cannot load configuration: " + e);
        }
        return config;
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> yaml) {
        Map<String, Object> map = new LinkedHashMap<>();
        yaml.forEach((key, value) -> map.put(String.valueOf(key), value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return map;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /**
     * Writes into the file's folder as it stands, unlike Bukkit, which first creates any missing
     * parent folders.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }
}
