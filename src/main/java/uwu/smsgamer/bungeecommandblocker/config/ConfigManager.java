/*
 * Loads named YAML files from a plugin's data folder into a shared static map, seeding each from
 * the jar's resource of the same name the first time.
 */
package uwu.smsgamer.bungeecommandblocker.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigManager {
    /**
     * Static and shared by all callers; loading a name again replaces its entry.
     */
    public static Map<String, Configuration> configs = new HashMap<>();

    /**
     * Loads {@code <data folder>/<name>.yml} into {@link #configs} under the name, first copying
     * the jar's {@code <name>.yml} there when the file does not exist yet.
     */
    public static void loadConfig(Plugin plugin, String name) {
        File file = new File(plugin.getDataFolder(), name + ".yml");
        try {
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                try (InputStream in = plugin.getResourceAsStream(name + ".yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            configs.put(name, ConfigurationProvider.getProvider(YamlConfiguration.class).load(file));
        } catch (IOException e) {
            // The put above is skipped on failure, so the name keeps any configuration it held
            // before.
            plugin.getLogger().log(Level.SEVERE, "Could not load " + file, e);
        }
    }
}
