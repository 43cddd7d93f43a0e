// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockEvent {
    private final Block block;
    private boolean cancelled;

    public BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
