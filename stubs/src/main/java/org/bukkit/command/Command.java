// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
// A command declared in plugin.yml.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class Command {
    private final String name;
    private final String usage;
    private CommandExecutor executor;

    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** runs it as a server does: a false result gets the usage line, a throw its stack trace */
    public void execute(CommandSender sender, String[] args) {
        try {
            if (executor == null || !executor.onCommand(sender, this, name, args)) {
                sender.sendMessage(usage);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(Bukkit.getServer().out);
        }
    }
}
