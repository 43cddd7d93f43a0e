// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
// A new Block is handed out for each lookup; Blocks are equal by world and coordinates.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.types.getOrDefault(this, y < 64 ? Material.STONE : Material.AIR);
    }

    /** any type but a sign clears the sign's lines */
    public void setType(Material type) {
        world.types.put(this, type);
        if (type != Material.OAK_SIGN) {
            world.signLines.remove(this);
        }
    }

    public BlockState getState() {
        return getType() == Material.OAK_SIGN ? new Sign(this) : new BlockState();
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.x, y + face.y, z + face.z);
    }

    /** what breaking the block would drop */
    public Collection<ItemStack> getDrops() {
        return getType() == Material.AIR ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(getType(), 1)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
