/*
 * Runs the remove-sign command: with deathsigns.manage and exactly one argument, the parsed sign
 * id is passed to DeathSignsManager.removeSign, which clears its data and block. Any sender type
 * may run it.
 */
package com.rennonia;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Remove implements CommandExecutor {
    /**
     * Set in onEnable before this executor is registered.
     */
    public DeathSignsManager deathSignsManager;

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (commandSender.hasPermission("deathsigns.manage")) {
            if (args.length == 1) {
                try {
                    deathSignsManager.removeSign(UUID.fromString(args[0]));
                } catch (IllegalArgumentException e) {
                    // not a sign id: the usage line is shown
                    return false;
                }
                commandSender.sendMessage("Sign removed");
            } else {
                commandSender.sendMessage("Too many or too little arguments");
            }
        }
        return true;
    }
}
