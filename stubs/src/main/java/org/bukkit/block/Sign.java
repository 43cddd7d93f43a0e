// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
// The lines are a copy of the block's until update() stores them back on it.
package org.bukkit.block;

import org.bukkit.Material;

public class Sign extends BlockState {
    private final Block block;
    private final String[] lines;

    public Sign(Block block) {
        this.block = block;
        lines = block.getWorld().signLines.getOrDefault(block, new String[] {"", "", "", ""}).clone();
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public boolean update() {
        if (block.getType() != Material.OAK_SIGN) {
            return false;
        }
        block.getWorld().signLines.put(block, lines.clone());
        return true;
    }
}
