/*
 * Boots the death-sign plugin: onEnable rebuilds a DeathSignsManager from deathsigns.yml, hands it
 * to the Remove and Collect executors and to the event system, then copies settings from
 * config.yml into it. Two repeating tasks share that manager: one expires old signs and rewrites
 * deathsigns.yml every 20 ticks by calling onDisable, the other rebuilds every tracked sign block
 * every 50 ticks. Each sign is saved as one key, signID,playerID,worldUID,x,y,z,deathTime,xp,
 * whose value is the item list, so loadManager and onDisable must keep that field order in step.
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
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathItems extends JavaPlugin {

    /**
     * Stays null until loadManager in onEnable sets it; both scheduled tasks, onDisable and
     * load_config dereference it.
     */
    DeathSignsManager deathSignsManager = null;
    Remove remove = new Remove();
    Collect collect = new Collect();
    // Signs in worlds that are not loaded, by their deathsigns.yml key. onDisable writes them back
    // unchanged.
    HashMap<String, List<ItemStack>> unloadedSigns = new HashMap<>();

    @Override
    public void onEnable() {

        try {
            // Loading runs before load_config, so the manager's timeout, protection time and
            // allowed worlds are still zero or empty here and are filled a few lines later.
            deathSignsManager = loadManager();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // All three command executors get the same manager, so they act on one set of maps.
        remove.deathSignsManager = deathSignsManager;
        collect.deathSignsManager = deathSignsManager;
        getServer().getPluginManager().registerEvents(deathSignsManager, this);
        Objects.requireNonNull(getCommand("deathsigns")).setExecutor(deathSignsManager);
        Objects.requireNonNull(getCommand("remove-sign")).setExecutor(remove);
        Objects.requireNonNull(getCommand("collect-sign")).setExecutor(collect);


        // Writes the bundled config.yml only if none exists, so load_config below has a file to
        // read on first start.
        saveDefaultConfig();
        try {
            load_config();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every 20 ticks (one second at the normal tick rate) expired signs are dropped and then
        // the whole state is written to disk through onDisable, keeping deathsigns.yml in step
        // with the maps.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            deathSignsManager.check_delete();
            this.onDisable();
        }, 0, 20);


        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            // redraw signs
            for (Block block : deathSignsManager.locations.keySet()) {
                // A tracked block that was replaced by anything else becomes an oak sign again;
                // only the first line is set here.
                if (block.getType() != Material.OAK_SIGN) {
                    block.setType(Material.OAK_SIGN);
                }
                Sign sign = (Sign) block.getState();
                sign.setLine(0, "DeathSign");
                sign.update();
            }
        }, 0, 50);
    }

    @SuppressWarnings("unchecked")
    public DeathSignsManager loadManager() throws IOException {


        // Read straight from disk, since this runs before saveDefaultConfig and load_config.
        File configFile = new File(this.getDataFolder() + File.separator + "config.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // A missing key gives String.valueOf(null) = "null", which parseBoolean reads as false, so
        // the offline pause applies unless the option is true.
        boolean do_offline_count = Boolean.parseBoolean(String.valueOf(config.get("countdown-while-offline")));


        deathSignsManager = new DeathSignsManager(this);
        File file = new File(this.getDataFolder() + File.separator + "deathsigns.yml");
        FileConfiguration deathsigns = YamlConfiguration.loadConfiguration(file);
        long addTime = 0;
        if (deathsigns.getConfigurationSection("last-online") != null && !do_offline_count) { // checks if data exists and if countdown-while-offline is disabled in config.yml

            // Seconds the server was down, added to every stored death time so the countdown
            // pauses while offline; e.g. last saved at 1000 and loaded at 1300 gives 300, and a
            // sign that died at 900 is restored as 1200.
            addTime = System.currentTimeMillis() / 1000 - Integer.parseInt(String.valueOf(Objects.requireNonNull(deathsigns.getConfigurationSection("last-online")).get("seconds")));

            Bukkit.getLogger().info("offline for " + addTime + " seconds");
        }

        if (deathsigns.getConfigurationSection("data") != null) {
            long finalAddTime = addTime;
            deathsigns.getConfigurationSection("data").getKeys(false).forEach(key -> {
                // Fields follow the order onDisable writes: 0 signID, 1 playerID, 2 world UID, 3
                // to 5 block x, y, z, 6 death time in seconds, 7 xp.
                String[] kSplit = key.split(",");
                UUID signID = UUID.fromString(kSplit[0]);
                UUID playerID = UUID.fromString(kSplit[1]);
                List<ItemStack> items = (List<ItemStack>) deathsigns.get("data." + key);
                World world = Bukkit.getWorld(UUID.fromString(kSplit[2]));
                // A world that is not loaded can't give a Block, so the raw entry is parked in
                // unloadedSigns and never enters the manager's maps.
                if (world == null) {
                    unloadedSigns.put(key, items);
                    return;
                }
                Block b = world.getBlockAt(Integer.parseInt(kSplit[3]), Integer.parseInt(kSplit[4]), Integer.parseInt(kSplit[5])); // block
                long time = Long.parseLong(kSplit[6]);
                int xpdrops = Integer.parseInt(kSplit[7]);

                deathSignsManager.locations.put(b, signID);
                deathSignsManager.signs.put(signID, items);
                deathSignsManager.players.put(signID, playerID);
                deathSignsManager.deathTime.put(signID, time + finalAddTime);
                deathSignsManager.xpDrops.put(signID, xpdrops);

            });
        }
        return deathSignsManager;
    }

    @Override
    public void onDisable() {
        File file = new File(this.getDataFolder() + File.separator + "deathsigns.yml");
        FileConfiguration deathsigns = YamlConfiguration.loadConfiguration(file);

        // Clears every top-level section so signs removed since the last save disappear from the
        // file before the current maps are written.
        for (String key : deathsigns.getKeys(false)) {
            deathsigns.set(key, null);
        }

        // Saved as epoch seconds; loadManager subtracts it from the time of the next start.
        deathsigns.set("last-online." + "seconds", System.currentTimeMillis() / 1000);

        for (Block b : deathSignsManager.locations.keySet()) {
            UUID signID = deathSignsManager.locations.get(b);
            UUID playerID = deathSignsManager.players.get(signID);

            List<ItemStack> items = deathSignsManager.signs.get(signID);
            // Coordinates are cast to int to match the Integer.parseInt calls in loadManager.
            String worldString = Objects.requireNonNull(b.getLocation().getWorld()).getUID() + "," + (int) b.getLocation().getX() + "," + (int) b.getLocation().getY() + ","
                    + (int) b.getLocation().getZ();

            String key = signID.toString() + "," + playerID + "," + worldString;

            key = key + "," + deathSignsManager.deathTime.get(signID).toString() + "," + deathSignsManager.xpDrops.get(signID);
            deathsigns.set("data." + key, items);
        }
        // Re-adds entries from unloaded worlds exactly as they were read.
        unloadedSigns.forEach((key, items) -> deathsigns.set("data." + key, items));


        try {
            deathsigns.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in missing defaults, then pushes the values into the manager, so it must run after
     * loadManager has created deathSignsManager.
     */
    public void load_config() throws IOException {
        File file = new File(this.getDataFolder() + File.separator + "config.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // copy default config values to user config in case of missing values

        for (String key : Objects.requireNonNull(getConfig().getDefaults()).getKeys(false)) {

            // Only top-level keys missing from the user's file are added; existing values, nested
            // ones included, are kept.
            if (!config.getKeys(false).contains(key)) {
                config.set(key, Objects.requireNonNull(getConfig().getDefaults()).get(key));
            }
        }
        // save config with updated values

        config.save(file);


        // Values are read through getConfig, not from the file just saved.
        deathSignsManager.allowedWorlds.addAll((Collection<String>) getConfig().get("allowed-worlds"));
        int timeoutTime = get_time_from_string(Objects.requireNonNull(getConfig().get("expire-time")).toString());
        int protTime = get_time_from_string(Objects.requireNonNull(getConfig().get("protection-time")).toString());

        int xpDropPer = 0;


        // Any value other than true (trimmed, any case) leaves xp at 0 percent; true means the
        // full stored xp is given back.
        if (getConfig().get("drop-xp").toString().strip().equalsIgnoreCase("true")) {
            xpDropPer = 100;
        }

        deathSignsManager.xp_drop_percentage = xpDropPer;
        deathSignsManager.timeout = timeoutTime;
        deathSignsManager.protection_timeout = protTime;

    }

    /**
     * Converts a duration to seconds: "2h" becomes 2*60 = 120 and falls through to the m step,
     * giving 7200; "30m" gives 1800; a plain number such as "45" is taken as seconds; any other
     * suffix, like "10s", just has the letter dropped, giving 10.
     */
    public int get_time_from_string(String timeString) {

        char timeSignature = timeString.charAt(timeString.length() - 1);
        // The last character alone decides whether a unit letter is present.
        if (isNumeric(String.valueOf(timeSignature))) {
            return Integer.parseInt(timeString.strip());
        }
        int time = Integer.parseInt(timeString.substring(0, timeString.length() - 1));

        if (timeSignature == 'h') {
            time = time * 60;
            timeSignature = 'm';
        }
        if (timeSignature == 'm') {
            time = time * 60;
        }

        return time;

    }

    /**
     * Formats seconds as hours, minutes and seconds, e.g. 3725 gives "1h 2m 5s".
     */
    public String get_string_from_time(Long timeLong) {
        String time = "";
        time+=Math.floorDiv(timeLong, 3600) + "h ";
        timeLong = timeLong % 3600;
        time+=Math.floorDiv(timeLong, 60) + "m ";
        timeLong = timeLong % 60;
        time+=timeLong + "s";
        return time;
    }

    /**
     * True whenever Double.parseDouble accepts the string, so decimals and signs such as "1.5"
     * count as numeric too.
     */
    public static boolean isNumeric(String value) {
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }


}
