/*
 * Handles the collect-sign command. A sender with the deathsigns.manage permission who is a player
 * and gives exactly one argument has it parsed as a sign id. That id goes with the sender to
 * DeathSignsManager.collect, which moves the sign's items into their inventory. Senders without
 * the permission get no reply, and returning true keeps the usage line hidden.
 */
package com.rennonia;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Collect implements CommandExecutor {
    /**
     * Assigned in the plugin's onEnable before this executor is registered, and null until then.
     */
    public DeathSignsManager deathSignsManager;
    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (commandSender.hasPermission("deathsigns.manage")) {
            if (commandSender instanceof Player) {
                if (args.length == 1) {
                    try {
                        deathSignsManager.collect((Player) commandSender,UUID.fromString(args[0]));
                    } catch (IllegalArgumentException e) {
                        // not a sign id: the usage line is shown
                        return false;
                    }
                    commandSender.sendMessage("Sign collected");
                } else {
                    commandSender.sendMessage("Too many or too little arguments");
                }
            } else {
                commandSender.sendMessage("Must be a player to run this command");
            }
        }
        return true;
    }
}
