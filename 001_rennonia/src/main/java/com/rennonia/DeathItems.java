/*
 * Plugin entry point that builds one DeathSignsManager from deathsigns.yml and wires it into the
 * Remove and Collect handlers. It also registers the manager as event listener and as the
 * deathsigns command executor. It then starts a repeating rebuild task and copies config.yml
 * settings into the manager. On shutdown the manager's maps are flattened back into
 * deathsigns.yml, one key per sign, along with the untouched entries for worlds that were not
 * loaded. The comma-separated key written by onDisable must keep the field order that loadManager
 * splits.
 */
package com.rennonia;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathItems extends JavaPlugin {
    /**
     * Replaced by loadManager in onEnable; the same instance is shared by the listener, the three
     * commands and the repeating task.
     */
    DeathSignsManager deathSignsManager = null;
    Remove remove = new Remove();
    Collect collect = new Collect();
    // signs in worlds that are not loaded, by their deathsigns.yml key, written back unchanged
    HashMap<String, List<ItemStack>> unloadedSigns = new HashMap<>();

    @Override
    public void onEnable() {
        deathSignsManager = loadManager();
        remove.deathSignsManager = deathSignsManager;
        collect.deathSignsManager = deathSignsManager;
        Bukkit.getPluginManager().registerEvents(deathSignsManager, this);
        Objects.requireNonNull(getCommand("deathsigns")).setExecutor(deathSignsManager);
        Objects.requireNonNull(getCommand("remove-sign")).setExecutor(remove);
        Objects.requireNonNull(getCommand("collect-sign")).setExecutor(collect);

        // Runs rebuild on the main thread with no initial delay and a period of 20 ticks, so signs
        // are checked and redrawn about once a second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                deathSignsManager.rebuild();
            }
        }, 0L, 20L);
        saveDefaultConfig();
        // Sets allowedWorlds, timeout, protection_timeout and xp_drop_percentage; before this runs
        // they hold the manager's defaults of an empty list and 0.
        load_config();
        System.out.println("Death signs enabled");
    }
    /**
     * Fills the manager's maps from each key under data, and each key's value is its item list. A
     * key whose world is not loaded is parked in unloadedSigns instead and gets no block or map
     * entries.
     */
    public DeathSignsManager loadManager() {
        deathSignsManager = new DeathSignsManager();
        File file = new File(getDataFolder() + File.separator + "deathsigns.yml");
        FileConfiguration deathsigns = YamlConfiguration.loadConfiguration(file);
        if (deathsigns.getConfigurationSection("data") != null) {
            deathsigns.getConfigurationSection("data").getKeys(false).forEach(key -> {
                // Field order: 0 sign id, 1 player name, 2 player id, 3 world id, 4 to 6 block x,
                // y, z, 7 death time in epoch seconds, matching what onDisable writes.
                String[] kSplit = key.split(",");
                UUID signID = UUID.fromString(kSplit[0]);
                String name = kSplit[1];
                UUID playerID = UUID.fromString(kSplit[2]);
                // Unchecked cast; the value is expected to be the item list that onDisable stored
                // under the same key.
                List<ItemStack> items = (List<ItemStack>) deathsigns.get("data." + key);
                World world = Bukkit.getWorld(UUID.fromString(kSplit[3]));
                if (world == null) {
                    unloadedSigns.put(key, items);
                    return;
                }
                Block b = world.getBlockAt(Integer.parseInt(kSplit[4]), Integer.parseInt(kSplit[5]), Integer.parseInt(kSplit[6]));
                long time = Long.parseLong(kSplit[7]);
                deathSignsManager.locations.put(b,signID );
                deathSignsManager.signs.put(signID,items);
                deathSignsManager.players.put(signID,playerID);
                deathSignsManager.names.put(signID,name);
                deathSignsManager.deathTime.put(signID,time);
            });
        }
        return deathSignsManager;
    }

    @Override
    public void onDisable() {
        // Reloads the file and blanks every top-level key so the file is rebuilt from memory
        // alone, and signs collected, removed or expired since startup are not written again.
        File file = new File(getDataFolder() + File.separator + "deathsigns.yml");
        FileConfiguration deathsigns = YamlConfiguration.loadConfiguration(file);
        for (String key : deathsigns.getKeys(false)) {
            deathsigns.set(key, null);
        }
        for (Block b : deathSignsManager.locations.keySet()) {
            UUID signID = deathSignsManager.locations.get(b);
            String name = deathSignsManager.names.get(signID);
            UUID playerID = deathSignsManager.players.get(signID);
            List<ItemStack> items = deathSignsManager.signs.get(signID);
            // Block coordinates are whole numbers, so the int casts only drop the .0.
            String worldString = Objects.requireNonNull(b.getLocation().getWorld()).getUID() + "," + (int)b.getLocation().getX() + "," +(int)b.getLocation().getY() + "," + (int)b.getLocation().getZ();
            String key = signID.toString() + "," + name + "," + playerID + "," + worldString;
            // Every block in locations needs a deathTime entry, or toString here throws.
            key += ("," + deathSignsManager.deathTime.get(signID).toString());
            deathsigns.set("data." + key, items);
        }
        // Entries for worlds absent at load are written back under their original keys.
        unloadedSigns.forEach((key, items) -> deathsigns.set("data." + key, items));
        try {
            deathsigns.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void load_config() {
        File file = new File(getDataFolder() + File.separator + "config.yml");
        if (!file.exists()) {
            this.saveDefaultConfig();
        }
        // allowed-worlds is read as a collection of world names; if the key is missing, addAll
        // receives null and throws.
        deathSignsManager.allowedWorlds.addAll((Collection<String>) getConfig().get("allowed-worlds"));
        int timeoutTime = get_time_from_string(Objects.requireNonNull(getConfig().get("expire-time")).toString());
        int protTime = get_time_from_string(Objects.requireNonNull(getConfig().get("protection-time")).toString());
        int xpDropPer = 0;
        // Only the text true, in any case and ignoring surrounding spaces, sets 100 percent; any
        // other value leaves 0.
        if (getConfig().get("drop-xp").toString().strip().equalsIgnoreCase("true")) {
            xpDropPer = 100;
        }

        deathSignsManager.xp_drop_percentage = xpDropPer;
        deathSignsManager.timeout = timeoutTime;
        deathSignsManager.protection_timeout = protTime;
    }

    /**
     * Converts a duration to seconds. If the last character is a digit the whole string is
     * seconds; otherwise the last character is cut off and h or m scales the number. Example: 2h
     * gives 2, times 60 and relabelled m, then times 60 again, 7200; 30m gives 1800; a suffix such
     * as s returns the number unchanged.
     */
    public int get_time_from_string(String timeString) {
        char timeSignature = timeString.charAt(timeString.length() - 1);
        if (isNumeric(String.valueOf(timeSignature))) {
            return Integer.parseInt(timeString.strip());
        } else {
            int time = Integer.parseInt(timeString.substring(0, timeString.length()-1));
            if (timeSignature == 'h') {
                time *= 60;
                timeSignature = 'm';
            }
            if (timeSignature == 'm') {
                time *= 60;
            }
            return time;
        }
    }
    /**
     * True for any text Double.parseDouble accepts; called with one character, it accepts only a
     * digit.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
