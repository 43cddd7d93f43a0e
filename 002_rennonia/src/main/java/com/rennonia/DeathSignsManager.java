/*
 * Tracks death signs: on a player's death in an allowed world it moves the drops and dropped xp
 * into five maps keyed by a random sign ID and places an oak sign on a nearby air block. Left
 * clicks let the owner, or anyone once the protection time is over, take the items back; right
 * clicks by holders of deathsigns.manage show details with clickable delete and collect commands.
 * The plugin class reads the same maps to save and restore signs, and its timed task calls
 * check_delete to expire them. The deathsigns command lists a player's signs with the time left.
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
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class DeathSignsManager implements Listener, CommandExecutor {

    /**
     * All five maps share the sign ID as key (locations maps a block to it), and removeSign clears
     * an ID from every one of them together.
     */
    HashMap<UUID, List<ItemStack>> signs = new HashMap<>(); // signID, Inventory
    HashMap<Block, UUID> locations = new HashMap<>(); // location, signID
    HashMap<UUID, UUID> players = new HashMap<>(); // signID, playerID
    HashMap<UUID, Long> deathTime = new HashMap<>(); // signID, droptime
    HashMap<UUID, Integer> xpDrops = new HashMap<>(); // signID, xpdrops

    DeathItems plugin;

    List<String> allowedWorlds = new ArrayList<>();

    /**
     * Seconds from death until check_delete removes a sign; set by load_config.
     */
    int timeout = 0;

    /**
     * Seconds after death during which only the owner can collect.
     */
    int protection_timeout = 0;

    /**
     * Either 0 or 100 from load_config; scales the stored xp both when shown and when given back.
     */
    int xp_drop_percentage = 0;


    public DeathSignsManager(DeathItems plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {

        String worldName = event.getEntity().getLocation().getWorld().getName();

        // Deaths in worlds not listed in allowed-worlds keep the normal drops.
        if (allowedWorlds.contains(worldName)) {


            // check area
            Location loc = event.getEntity().getLocation();


            // A death below the world, such as in the void, is pulled up to the lowest height so
            // the search starts inside the world.
            if (loc.getY() < loc.getWorld().getMinHeight()) {
                loc.setY(loc.getWorld().getMinHeight());
            }

            Block block = loc.getBlock();


            boolean found = true;

            // If the death block isn't air, distances are tried in turn up to 199; distance 0 only
            // probes the death block itself, which is known not to be air, so it yields the zero
            // vector and is skipped.
            if (!(loc.getBlock().getType() == Material.AIR)) {

                found = false;
                for (int i = 0; i < 200; i++) {

                    if (!(checkXYZ(loc, i).equals(new Vector(0, 0, 0)))) {

                        // loc.add changes loc in place, which is harmless here because the loop
                        // stops right after.
                        block = loc.add(checkXYZ(loc, i)).getBlock();

                        found = true;

                        break;


                    }
                }
            }

            // Without a free spot, or with nothing dropped, the event is left alone and the
            // vanilla drops and xp stay.
            if (found && event.getDrops().size() > 0) {

                Player player = event.getEntity().getPlayer();
                UUID signID = UUID.randomUUID();

                int xpAmount = event.getDroppedExp();
                // The xp amount is kept in xpDrops instead of dropping and is returned later by
                // collect.
                event.setDroppedExp(0);

                // creates new entry in all 5 data hashmaps to store the user id, random id, location, inventory, current time and xp
                signs.put(signID, new ArrayList<>(event.getDrops()));
                locations.put(block, signID);
                players.put(signID, player.getUniqueId());
                deathTime.put(signID, System.currentTimeMillis() / 1000);
                xpDrops.put(signID, xpAmount);

                createSign(player.getName(), block);
                Bukkit.getLogger().info("creating new sign location: " + block.getX() + " " + block.getY() + " " + block.getZ() + " and id: " + signID);
                // clear normal death drops

                event.getDrops().clear();

            }
        }

    }

    // checks the six axis-aligned blocks at the given distance from the center for air. returns vector for the loc.add() method
    private Vector checkXYZ(Location origin, int amount) {

        // test X axis
        Location center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
        // Each probe uses a fresh copy of origin, since Location.add modifies the location it is
        // called on; the order is +x, -x, +y, -y, +z, -z and the first air block wins, e.g. with
        // air at +x and +y at distance 2 the result is (2,0,0).
        if (center.add(amount, 0, 0).getBlock().getType().equals(Material.AIR)) {
            return new Vector(amount, 0, 0);
        }
        center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
        if (center.add(-amount, 0, 0).getBlock().getType().equals(Material.AIR)) {
            return new Vector(-amount, 0, 0);

        }

        // test Y axis

        if (center.getWorld().getMinHeight() < center.getBlockY() && center.getWorld().getMaxHeight() > center.getBlockY()) {
            // Y probes run only when the origin's block Y lies strictly between the world's min
            // and max height.
            center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
            if (center.add(0, amount, 0).getBlock().getType().equals(Material.AIR)) {
                return new Vector(0, amount, 0);
            }

            center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
            if (center.add(0, -amount, 0).getBlock().getType().equals(Material.AIR)) {
                return new Vector(0, -amount, 0);
            }
        }

        // test Z axis

        center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
        if (center.add(0, 0, amount).getBlock().getType().equals(Material.AIR)) {
            return new Vector(0, 0, amount);
        }
        center = new Location(origin.getWorld(), origin.getX(), origin.getY(), origin.getZ());
        if (center.add(0, 0, -amount).getBlock().getType().equals(Material.AIR)) {
            return new Vector(0, 0, -amount);
        }

        // Zero vector means no air at this distance on any axis.
        return new Vector(0, 0, 0);

    }


    /**
     * Overwrites whatever is at the block; the first line marks it as a death sign and the third
     * shows the player name.
     */
    public void createSign(String name, Block block) {
        block.setType(Material.OAK_SIGN);
        Sign sign = ((Sign) block.getState());
        sign.setLine(0, "DeathSign");
        sign.setLine(2, name);
        sign.update();
    }

    /**
     * Removes the ID from every map and turns its block to air; the loop breaks right after
     * locations.remove because continuing to iterate a HashMap's key set after removing from it
     * throws ConcurrentModificationException.
     */
    public void removeSign(UUID signID) {
        players.remove(signID);
        signs.remove(signID);
        deathTime.remove(signID);
        xpDrops.remove(signID);
        for (Block i : locations.keySet()) {
            if (locations.get(i).equals(signID)) {
                i.setType(Material.AIR);
                locations.remove(i);
                break;
            }
        }
    }

    public void check_delete() { // removes signs that are too old
        // iterate over a copy, removeSign modifies locations
        for (Block block : new ArrayList<>(locations.keySet())) {
            // delete all signs that are older than the timeout

            UUID signID = locations.get(block);

            // Ages are in epoch seconds: with timeout 3600 a sign from 1000 is removed, with its
            // items, once now exceeds 4600.
            if (System.currentTimeMillis() / 1000 - deathTime.get(signID) > timeout) {
                removeSign(signID);
                Bukkit.getLogger().info("losing sign " + signID + ";" + block.getX() + " " + block.getY() + " " + block.getZ());
            }
        }


    }

    private String adminSignClick(UUID signID) {
        String msg = ChatColor.BLUE + "===============Death Sign===============\n" + ChatColor.WHITE;
        msg += "sign id: " + signID + "\n";

        // With percentage 100 the full amount shows, e.g. 37 stored gives 37.0; with 0 it shows
        // 0.0.
        float xpDrop = ((float) xpDrops.get(signID) / 100) * xp_drop_percentage;

        msg += "xp amount: " + xpDrop;

        List<ItemStack> items = signs.get(signID);

        // Null slots are skipped.
        for (ItemStack i : items) {
            if (i != null) {
                msg += "\n" + i.getType() + " \u00d7 " + i.getAmount();
            }

        }
        return msg;

    }

    public void collect(Player player, UUID signID) {
        // already collected, expired or removed
        if (!signs.containsKey(signID)) return;

        // give xp:
        float xpDrop = ((float) xpDrops.get(signID) / 100) * xp_drop_percentage;

        // The float is truncated toward zero; the stored amount is then set to 0 so later partial
        // collects give no xp again.
        player.giveExp((int) xpDrop);
        xpDrops.remove(signID);
        xpDrops.put(signID, 0);



        List<ItemStack> items = signs.get(signID);


        List<ItemStack> newInv = new ArrayList<>();


        for (ItemStack i : items) {
            if (i != null) {

                // addItem returns what did not fit, keyed by argument index, so with one argument
                // the leftover stack sits at key 0.
                HashMap<Integer, ItemStack> response = player.getInventory().addItem(i);
                if (response.size() > 0) {
                    newInv.add(response.get(0));
                }
            }
        }

        // Items that fit are gone from the sign; the sign is deleted only when nothing was left
        // over, otherwise it keeps just the leftovers.
        if (newInv.size() == 0) { // if all items have been collected
            removeSign(signID);
        } else {
            signs.remove(signID);
            signs.put(signID, newInv); // if some items could not be collected

        }
    }

    @EventHandler
    public void onSignClick(PlayerInteractEvent event) {


        Player player = event.getPlayer();
        Block block = event.getClickedBlock();

        boolean admin = event.getPlayer().hasPermission("deathsigns.manage");


        // Any oak sign passes the type check; getUuidByBlock then returns null for signs not
        // tracked here.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && block.getType() == Material.OAK_SIGN) {
            // Check if clicked block is a deathsign
            UUID signID = getUuidByBlock(block);


            // check if current player is owner or if the protection time has run out
            if (signID != null && (player.getUniqueId().toString().equals(players.get(signID).toString()) || deathTime.get(signID) + protection_timeout < System.currentTimeMillis() / 1000)) {
                // E.g. death at 1000 with protection 600: other players can collect from 1601 on,
                // the owner at any time.
                collect(player, signID);
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getType() == Material.OAK_SIGN && admin) {
            // if player has admin permission to handle deathsigns, provide option to collect items


            UUID signID = getUuidByBlock(block);

            // not a deathsign
            if (signID == null) {
                return;
            }

            player.sendMessage(adminSignClick(signID));


            TextComponent msg = new TextComponent("[Delete]");
            // Clicking runs remove-sign or collect-sign with this sign's ID as argument, handled
            // by the executors registered for those commands in onEnable.
            msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/remove-sign " + signID.toString()));
            msg.setColor(ChatColor.RED);
            player.spigot().sendMessage(msg);


            msg = new TextComponent("[Collect]");
            msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/collect-sign " + signID.toString()));
            msg.setColor(ChatColor.GREEN);
            player.spigot().sendMessage(msg);

            player.sendMessage(ChatColor.BLUE + "========================================\n");

        }
    }

    /**
     * Stops any tracked sign block from being broken. Coordinates and world are compared.
     */
    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {

        for (Block b : locations.keySet()) {
            if (event.getBlock().getWorld() == b.getWorld() && event.getBlock().getX() == b.getLocation().getX() && event.getBlock().getY() == b.getLocation().getY() && event.getBlock().getZ() == b.getLocation().getZ()) {
                event.setCancelled(true);
                break;
            }
        }
    }

    @EventHandler
    public void onPhysicsEvent(BlockPhysicsEvent event) {

        // Physics updates are cancelled on the block right under any tracked sign.
        if (breakCheck(event.getBlock())) {
            event.setCancelled(true);
        }

    }

    /**
     * True when block is the one directly below a tracked sign; world and coordinates are
     * compared, not Block equality.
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
     * Linear scan over all tracked blocks; null means the block is not a death sign.
     */
    public UUID getUuidByBlock(Block b) {
        UUID signID = null;
        // set signID to the random id at that location

        for (Block i : locations.keySet()) {

            if (b.getLocation().getX() == i.getLocation().getX() && b.getLocation().getY() == i.getLocation().getY() && b.getLocation().getZ() == i.getLocation().getZ() && b.getWorld() == i.getLocation().getWorld()) {
                signID = locations.get(i);
                break;
            }
        }
        return signID;
    }


    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {

        // With an argument and the manage permission, the argument is taken as a player name for
        // onAdminCommand; without the permission the argument is ignored.
        if (args.length > 0 && commandSender.hasPermission("deathsigns.manage")) {
            return onAdminCommand(commandSender, args[0]);
        }

        // Gathers every sign ID whose owner matches the sender.
        List<UUID> signIDs = new ArrayList<>();

        if (commandSender instanceof Player) {
            for (UUID i : players.keySet()) {

                if (players.get(i).toString().equals(((Player) commandSender).getUniqueId().toString())) {
                    signIDs.add(i);
                }
            }

            String returnString = ChatColor.BLUE+"===============Death Signs===============\n"+ChatColor.WHITE;

            if (signIDs.size() > 0) {

                for (UUID signID : signIDs) {
                    for (Block b : locations.keySet()) {
                        if (locations.get(b) == signID) {

                            Location loc = b.getLocation();

                            // Remaining seconds: death 1000, timeout 3600, now 2000 gives 2600,
                            // shown as "0h 43m 20s".
                            String timeLeft = plugin.get_string_from_time(deathTime.get(signID) + timeout - System.currentTimeMillis() / 1000);

                            returnString += loc.getWorld().getName() + ": " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + " --- time left: " + timeLeft +"\n";

                        }

                    }
                }
            } else {
                returnString = "you have no death signs";
            }



            commandSender.sendMessage(returnString);
            return true;


        }

        // Console and other non-player senders get this message; returning false also makes Bukkit
        // show the command's usage.
        commandSender.sendMessage("you must be a player to view your own deathsigns");
        return false;


    }



    public boolean onAdminCommand(CommandSender commandSender, String playername) {

        // Looked up by name; a name that owns no sign just yields the empty-list message.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playername);
        List<UUID> signIDs = new ArrayList<>();

        for (UUID i : players.keySet()) {

            if (players.get(i).toString().equals(offlinePlayer.getUniqueId().toString())) {
                signIDs.add(i);
            }
        }


        String line = ChatColor.BLUE+"===============Death Signs===============\n"+ChatColor.WHITE;
        // Holds strings and TextComponents in the order they are sent: the header goes out with
        // the first sign's line, and each sign's clickable teleport button follows its line.
        List<Object> returnStrings = new ArrayList<>();

        if (signIDs.size() > 0) {

            for (UUID signID : signIDs) {
                for (Block b : locations.keySet()) {
                    if (locations.get(b) == signID) {

                        Location loc = b.getLocation();

                        String timeLeft = plugin.get_string_from_time(deathTime.get(signID) + timeout - System.currentTimeMillis() / 1000);

                        line += loc.getWorld().getName() + ": " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + " --- time left: " + timeLeft +"\n";


                        TextComponent msg = new TextComponent("[Go To sign]");
                        // The button runs /tp to the sign's coordinates as the player who clicks
                        // it.
                        msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp " + loc.getX() + " " + loc.getY() + " " + loc.getZ()));
                        msg.setColor(ChatColor.GREEN);

                        returnStrings.add(line);
                        returnStrings.add(msg);

                        // Resetting keeps each later line free of the header and earlier entries.
                        line = "";


                    }

                }
            }
        } else {
            line = "they have no death signs";
            returnStrings.add(line);
            line = "";
        }

        // Components go through spigot() so their click events are kept; plain strings use
        // sendMessage.
        for (Object i : returnStrings) {
            if (i instanceof TextComponent) {
                commandSender.spigot().sendMessage(((TextComponent) i));
            } else {
                commandSender.sendMessage((String) i);
            }
        }


        return true;
    }
}
