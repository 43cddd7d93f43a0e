// Stand-in for the Bukkit API of a Minecraft server (not the real one): only what the plugins call.
// A message is printed as "[NAME] text"; an op, the console too, has every permission.
package org.bukkit.command;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;

public class CommandSender {
    public boolean op;
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** a clickable component, printed with the command it runs */
        public void sendMessage(BaseComponent component) {
            CommandSender.this.sendMessage(component.toPlainText() + " -> " + component.getClickEvent().getValue());
        }
    }
}
