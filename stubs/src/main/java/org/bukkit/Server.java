// Stand-in for the Minecraft server (the host program is not rebuilt here): the flat worlds
// "world" and "world_nether", players, the one plugin whose plugin.yml is on the classpath, and a
// console that takes one action a line (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this stub is a class that also runs the console lines used by
 * the tests.
 */
public class Server {
    /** where messages, console answers and stack traces are printed */
    public PrintStream out = System.out;
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new HashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender("console");
    private final JavaPlugin plugin;

    /** loads and enables the plugin; its files go to root/plugins/NAME */
    public Server(File root) throws ReflectiveOperationException {
        Bukkit.server = this;
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        console.op = true;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.load(this, new File(root, "plugins/" + description.get("name")), description);
        plugin.onEnable();
    }

    public static void main(String[] args) throws ReflectiveOperationException, IOException {
        Server server = new Server(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            System.out.print(server.run(line));
        }
        server.stop();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** disables the plugin */
    public void stop() {
        // Stopping here only calls the plugin's onDisable; a real server also saves and unloads
        // its worlds.
        plugin.onDisable();
    }

    /** runs console lines and returns what they printed */
    public String run(String... lines) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        out = new PrintStream(printed, true);
        for (String line : lines) {
            try {
                console(line.strip().split("\\s+"));
            } catch (RuntimeException e) {
                out.println("cannot run '" + line.strip() + "': " + e);
            }
        }
        out = System.out;
        return printed.toString();
    }

    private void console(String[] a) {
        if (a[0].isEmpty() || a[0].startsWith("#")) {
            return;
        }
        if (a[0].startsWith("/") || a.length > 1 && a[1].startsWith("/")) {
            int at = a[0].startsWith("/") ? 0 : 1;
            CommandSender sender = at == 0 ? console : player(a[0]);
            Command command = plugin.getCommand(a[at].substring(1));
            if (command == null) {
                // Only the plugin's own commands exist here, so any other command, /tp included,
                // gets Unknown command.
                sender.sendMessage("Unknown command");
            } else {
                command.execute(sender, Arrays.copyOfRange(a, at + 1, a.length));
            }
            return;
        }
        switch (a[0]) {
            case "join" -> {
                Player player = players.computeIfAbsent(a[1], Player::new);
                // Every join, a rejoin included, puts the player at world 0 64 0, whereas a real
                // server restores the player's last position.
                player.location = new Location(worlds.get("world"), 0, 64, 0);
            }
            case "op" -> player(a[1]).op = true;
            case "tp" -> player(a[1]).location = location(a, 2);
            case "give" -> player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2]), Integer.parseInt(a[3])));
            case "xp" -> player(a[1]).giveExp(Integer.parseInt(a[2]));
            case "inv" -> {
                Player player = player(a[1]);
                out.println(player.getName() + " has " + items(player) + ", " + player.exp + " xp");
            }
            case "die" -> {
                Player player = player(a[1]);
                PlayerDeathEvent event = new PlayerDeathEvent(player, items(player), player.exp);
                player.getInventory().clear();
                player.exp = 0;
                pluginManager.callEvent(event);
                out.println(player.getName() + " died; to the ground fall " + event.getDrops() + ", " + event.getDroppedExp() + " xp");
            }
            case "set" -> location(a, 1).getBlock().setType(Material.valueOf(a[5]));
            case "look" -> {
                Block block = location(a, 1).getBlock();
                String[] lines = block.getWorld().signLines.get(block);
                out.println(block.getType() + (lines == null ? "" : " " + Arrays.toString(lines)));
            }
            case "left", "right" -> pluginManager.callEvent(new PlayerInteractEvent(player(a[1]),
                    a[0].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, location(a, 2).getBlock()));
            case "break" -> {
                Block block = location(a, 2).getBlock();
                BlockEvent event = new BlockBreakEvent(block);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // A break that is not cancelled just sets AIR here, without the item drops a
                    // real server makes.
                    block.setType(Material.AIR);
                }
                out.println(event.isCancelled() ? "break cancelled" : "block broken");
            }
            case "physics" -> {
                BlockEvent event = new BlockPhysicsEvent(location(a, 1).getBlock());
                pluginManager.callEvent(event);
                out.println(event.isCancelled() ? "physics cancelled" : "physics not cancelled");
            }
            case "wait" -> {
                // 20 ticks a second
                for (long tick = Math.round(Double.parseDouble(a[1]) * 20); tick > 0; tick--) {
                    LockSupport.parkNanos(50_000_000L);
                    scheduler.tick();
                }
            }
            default -> out.println("unknown line: " + String.join(" ", a));
        }
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), "no player " + name);
    }

    private List<ItemStack> items(Player player) {
        return new ArrayList<>(Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
    }

    /** WORLD X Y Z from a[i] on */
    private Location location(String[] a, int i) {
        World world = Objects.requireNonNull(worlds.get(a[i]), "no world " + a[i]);
        return new Location(world, Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]), Double.parseDouble(a[i + 3]));
    }
}
