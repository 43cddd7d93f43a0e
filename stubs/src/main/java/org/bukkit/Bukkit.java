// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }

    public static World getWorld(UUID uid) {
        return server.worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        // An unknown name gets a new unstored Player here; Bukkit may look the name up online.
        return server.players.getOrDefault(name, new Player(name));
    }
}
