/*
 * Keeps each death sign in parallel maps keyed by a random sign id: items, owner id, owner name,
 * death time in epoch seconds and xp. A separate block map records where the sign stands. A death
 * with drops in an allowed world creates an entry and an oak sign, taking the drops and xp out of
 * the event. The once-per-second rebuild removes entries older than timeout and redraws or
 * replaces the rest. Left-clicks collect, right-clicks give admins a summary with Delete and
 * Collect buttons that run the Remove and Collect commands, and physics on the block below a sign
 * is cancelled.
 */
package com.rennonia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class DeathSignsManager implements Listener, CommandExecutor {
    /**
     * Items still held per sign id; collect swaps in the leftovers that did not fit the player's
     * inventory.
     */
    HashMap<UUID, List<ItemStack>> signs = new HashMap<>();
    /**
     * Block where each sign stands, mapped to its id; rebuild, clicks and the listing commands
     * find signs only through this map.
     */
    HashMap<Block, UUID> locations = new HashMap<>();
    HashMap<UUID, UUID> players = new HashMap<>();
    HashMap<UUID, String> names = new HashMap<>();
    HashMap<UUID, Long> deathTime = new HashMap<>();
    /**
     * Raw xp per sign, set only at death; collect sets it to 0 after paying out.
     */
    HashMap<UUID,Integer> xpDrops = new HashMap<>();

    List<String> allowedWorlds = new ArrayList<String>();
    /**
     * Seconds after death before rebuild removes a sign; set from expire-time.
     */
    int timeout = 0;
    /**
     * Seconds after death during which only the owner can collect by clicking.
     */
    int protection_timeout = 0;
    /**
     * Percent of stored xp given on collect, 0 or 100 from drop-xp.
     */
    int xp_drop_percentage = 0;

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        String worldName = event.getEntity().getLocation().getWorld().getName();
        if (allowedWorlds.contains(worldName)) {
            Location loc = event.getEntity().getLocation();
            // Clamps y so it is never below -64 before the block is chosen.
            if (loc.getY() < -64) loc.setY(-64);
            Block block = loc.getBlock();
            boolean found = true;
            // a death inside a non-air block scans upward for the first air block, and the sign
            // goes there
            if (loc.getBlock().getType() == Material.AIR) {} else {
                found = false;
                // Masking with 0xf turns world x and z into the 0 to 15 offsets that
                // Chunk.getBlock takes; for x = -3 this gives 13, the same column in the death
                // chunk.
                int cx = loc.getBlockX() & 0xf;
                int cz = loc.getBlockZ() & 0xf;
                int y;
                // Scans up to y 319; if no air is found, found stays false, no entry or sign is
                // made, and the drops and xp stay in the event.
                for (y = block.getY(); y < 320; ++y) {
                    Block b = loc.getChunk().getBlock(cx, y, cz);
                    if (b.getType() == Material.AIR) {
                        loc = b.getLocation();
                        block = loc.getBlock();
                        found = true;
                        break;
                    }
                }
            }
            // A death with no drops creates no sign.
            if (found && event.getDrops().size() > 0) {
                Player player = event.getEntity().getPlayer();
                UUID signID = UUID.randomUUID();
                int xpAmount = event.getDroppedExp();
                // The xp is held by the sign instead of dropping; collect pays it back scaled by
                // xp_drop_percentage.
                event.setDroppedExp(0);
                // Copied because the event's own drop list is cleared below.
                signs.put(signID, new ArrayList<>(event.getDrops()));
                // Keyed by the chosen air block, which may be above the death point.
                locations.put(loc.getBlock(), signID);
                players.put(signID, player.getUniqueId());
                names.put(signID, player.getName());
                deathTime.put(signID, System.currentTimeMillis() / 1000L);
                xpDrops.put(signID, xpAmount);
                // the chosen block is air, both when the death block is and when the scan found it
                if (block.getType() == Material.AIR) {
                    createSign(block.getWorld(),player.getName(),block);
                }
                System.out.println("creating new sign location: " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + " and id: " + signID);
                // Clearing the drops keeps the items from also landing on the ground.
                event.getDrops().clear();
            }
        }

    }
    public void createSign(World world,String name,Block block) {
        block.setType(Material.OAK_SIGN);
        Sign sign = (Sign)block.getState();
        sign.setLine(0, "DeathSign");
        sign.setLine(2, name);
        sign.update();
        block.getDrops().clear();
    }
    /**
     * Drops every map entry for the id and turns its sign block into air; an unknown id changes
     * nothing. The loop stops right after removing from locations, so the iteration never
     * continues over the changed map.
     */
    public void removeSign(UUID signID) {
        players.remove(signID);
        signs.remove(signID);
        deathTime.remove(signID);
        names.remove(signID);
        xpDrops.remove(signID);
        for (Block i : locations.keySet()) {
            if (locations.get(i).equals(signID)) {
                i.setType(Material.AIR);
                locations.remove(i);
                break;
            }
        }
    }

    /**
     * Runs every second. A sign whose age in seconds exceeds timeout is removed, a sign whose
     * block is no longer an oak sign is placed again, and a standing sign has its text rewritten.
     * Example: with timeout 3600, a sign from 4000 seconds ago is removed and one from 100 seconds
     * ago is kept.
     */
    public void rebuild() {
        // iterate over a copy, expired signs are removed from locations inside the loop
        for (Block block : new ArrayList<>(locations.keySet())) {
            UUID signID = locations.get(block);
            if (System.currentTimeMillis() / 1000L - deathTime.get(signID) > timeout) {
                removeSign(signID);
                System.out.println("losing sign " + signID + ";" + block.getX() + " " + block.getY() + " " + block.getZ());
            } else {
                // A broken or replaced sign is put back on the same block.
                if (block.getType() != Material.OAK_SIGN) {
                    createSign(block.getWorld(), names.get(signID),block);
                } else {
                    Sign sign = (Sign)block.getState();
                    sign.setLine(0, "DeathSign");
                    sign.setLine(1,"");
                    if (players.get(signID) != null) {
                        sign.setLine(2, names.get(signID));
                    }
                    sign.setLine(3,"");
                    sign.update();
                }
            }

        }
    }

    /**
     * Builds the admin summary: the id, the xp collect would give, and each stored item type with
     * its amount. Example: 50 stored xp at 100 percent shows 50.0.
     */
    private String adminSignClick(UUID signID) {
        String msg = ChatColor.BLUE + "===============Death Sign===============\n" + ChatColor.WHITE;
        msg += "sign id: " + signID + "\n";
        float xpDrop = (xpDrops.getOrDefault(signID, 0)/100f) * xp_drop_percentage;
        msg += ("xp amount: " + xpDrop);
        List<ItemStack> items = signs.get(signID);
        for (ItemStack i : items) {
            if (i != null) {
                msg += ("\n" + i.getType().toString() + " × " + i.getAmount());
            }
        }
        return msg;
    }

    /**
     * Gives the scaled xp, then adds each stored item to the player's inventory. Items that do not
     * fit become the sign's new item list, and a sign with nothing left is removed entirely.
     * Example: 50 stored xp at 100 percent gives 50 xp.
     */
    public void collect(Player player, UUID signID) {
        // already collected, expired or removed
        if (!signs.containsKey(signID)) return;
        // xp is not persisted, so signs loaded from disk have no entry
        float xpDrop = (xpDrops.getOrDefault(signID, 0)/100f) * xp_drop_percentage;
        player.giveExp((int)xpDrop);
        xpDrops.remove(signID);
        // Left at 0 so collecting leftovers later gives no more xp.
        xpDrops.put(signID, 0);
        List<ItemStack> items = signs.get(signID);
        List<ItemStack> newInv = new ArrayList<ItemStack>();
        for (ItemStack i : items) {
            if (i != null) {
                // addItem returns whatever did not fit, keyed by argument index, which is always 0
                // here because one item is passed per call.
                HashMap<Integer,ItemStack> response = player.getInventory().addItem(i);
                if (response.size() > 0) {
                    newInv.add(response.get(0));
                }
            }
        }
        if (newInv.size() == 0) {
            // removeSign also clears the block, so an emptied sign disappears.
            removeSign(signID);
        } else {
            signs.remove(signID);
            signs.put(signID,newInv);
        }
    }

    /**
     * A left-click on a known sign collects for its owner, or for anyone once protection_timeout
     * seconds have passed since death. A right-click by a deathsigns.manage holder shows the
     * summary and two clickable buttons. Clicks on blocks not in locations are ignored.
     */
    @EventHandler
    public void onSignClick(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        boolean admin = event.getPlayer().hasPermission("deathsigns.manage");
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && block.getType() == Material.OAK_SIGN) {
            UUID signID = getUuidByBlock(block);
            if (signID != null) {
                // Example: with protection_timeout 300 and death at second 1000, another player
                // can collect from second 1301 on.
                if (player.getUniqueId().toString().equals(players.get(signID).toString()) || (deathTime.get(signID) + protection_timeout) < (System.currentTimeMillis() / 1000L)) {
                    collect(player,signID);
                }
            }

        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getType() == Material.OAK_SIGN && admin) {
            UUID signID = getUuidByBlock(block);
            if (signID == null) {
                return;
            }
            player.sendMessage(adminSignClick(signID));
            TextComponent msg = new TextComponent("[Delete]");
            // The button runs /remove-sign with this id, which Remove handles; the Collect button
            // below does the same through /collect-sign.
            msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/remove-sign " + signID.toString()));
            msg.setColor(ChatColor.RED);
            player.spigot().sendMessage(msg);
            msg = new TextComponent("[Collect]");
            msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/collect-sign " + signID.toString()));
            msg.setColor(ChatColor.GREEN);
            player.spigot().sendMessage(msg);
            player.sendMessage(ChatColor.BLUE + "========================================\n");
        }
    }

    /**
     * Cancels physics updates for any block directly below a death sign.
     */
    @EventHandler
    public void onPhysicsEvent(BlockPhysicsEvent event) {
        if (breakCheck(event.getBlock())) {
                event.setCancelled(true);
            }
        }


    /**
     * True when the block is directly below some sign in locations, comparing world and
     * coordinates; each call scans every sign.
     */
    public boolean breakCheck(Block block) {
        for (Block b : locations.keySet()) {
            Block target = b.getRelative(BlockFace.DOWN);
            if (target.getWorld() == block.getWorld() && target.getX() == block.getLocation().getX() && target.getY() == block.getLocation().getY() && target.getZ() == block.getLocation().getZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by world and coordinates against each key rather than by map lookup; returns null
     * when no sign stands there.
     */
    public UUID getUuidByBlock(Block b) {
        UUID signID = null;
        for (Block i : locations.keySet())
            if (b.getLocation().getX() == i.getLocation().getX() &&b.getLocation().getY() == i.getLocation().getY() && b.getLocation().getZ() == i.getLocation().getZ() && b.getWorld() == i.getLocation().getWorld()) {
                signID = locations.get(i);
                break;
            }
        return signID;
    }

    /**
     * Without an argument, a player gets the world and coordinates of each of their own signs, one
     * per line; a console sender gets a message and false, which also shows the usage line.
     */
    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // with an argument and the permission, args[0] is taken as a player name
        if (args.length > 0 && commandSender.hasPermission("deathsigns.manage")) {
            return onAdminCommand(commandSender,args[0]);
        }
        List<UUID> signIDs = new ArrayList<UUID>();
        if (commandSender instanceof Player) {
            for (UUID i : players.keySet()) {
                if (players.get(i).toString().equals(((Player) commandSender).getUniqueId().toString())) {
                    signIDs.add(i);
                }
            }
            String returnString = "";
            if (signIDs.size() > 0) {
                for (UUID signID : signIDs) {
                    for (Block b : locations.keySet()) {
                        // The == comparison matches because the id in players and the value in
                        // locations are the same UUID object, put there together at death or at
                        // load.
                        if (locations.get(b) == signID) {
                            Location loc = b.getLocation();
                            returnString += (loc.getWorld().getName() + ": " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + "\n");
                        }
                    }
                }
            } else {
                returnString = "you have no death signs";
            }
            commandSender.sendMessage(returnString);
            return true;
        } else {
            commandSender.sendMessage("you must be a player to view your own deathsigns");
            return false;
        }
    }
    /**
     * Lists the signs of the named player the same way, whether or not they are online; no matches
     * gives the they-have-none reply.
     */
    public boolean onAdminCommand(CommandSender commandSender, String playername) {
        // getOfflinePlayer also finds players who are offline
        OfflinePlayer p = Bukkit.getOfflinePlayer(playername);
        List<UUID> signIDs = new ArrayList<UUID>();
        for (UUID i : players.keySet()) {
            if (players.get(i).toString().equals(p.getUniqueId().toString())) {
                signIDs.add(i);
            }
        }
        String returnString = "";
        if (signIDs.size() > 0) {
            for (UUID signID : signIDs) {
                for (Block b : locations.keySet()) {
                    if (locations.get(b) == signID) {
                        Location loc = b.getLocation();
                        returnString += (loc.getWorld().getName() + ": " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + "\n");
                    }
                }
            }
        } else {
            returnString = "they have no death signs";
        }
        commandSender.sendMessage(returnString);
        return true;
    }
}
