// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
// Written as YAML by snakeyaml; an ItemStack is written as its type and amount.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<String, Object> map) {
        super(map);
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(convert(map, true)));
    }

    /** copies a tree, ItemStacks to maps of type and amount (toYaml) or back */
    static Object convert(Object value, boolean toYaml) {
        if (toYaml && value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            if (!toYaml && map.containsKey("type") && map.containsKey("amount")) {
                return new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), convert(v, toYaml)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list.stream().map(v -> convert(v, toYaml)).toList());
        }
        return value;
    }
}
