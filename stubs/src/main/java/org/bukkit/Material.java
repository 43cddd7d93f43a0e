// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, OAK_SIGN, DIAMOND, IRON_INGOT
}
