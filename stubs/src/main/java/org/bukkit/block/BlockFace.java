// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit.block;

public enum BlockFace {
    DOWN(0, -1, 0);

    final int x;
    final int y;
    final int z;

    BlockFace(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
