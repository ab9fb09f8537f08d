/*
 * Stand-in for the server: not the game, only the host's part that a plug-in needs. It loads
 * plug-ins, keeps the players, runs the scheduler once a tick and takes console lines. main() runs
 * it from the folder it is started in, loading the jars in plugins/ and ticking 20 times a second.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit, where Server is an interface the game implements, this class loads plug-ins
 * itself and turns console lines into joins, quits, respawns, Tab requests and commands. It also
 * ticks its own scheduler. A player who quits stays in known for the next join.
 */
public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    // A player who quits keeps health and max health for the next join, as the game saves them.
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final CommandSender console = message -> print("[Console] chat: " + ChatColor.stripColor(message));

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // Each new Server takes over Bukkit's static reference, so a test can start twice. Bukkit
        // itself throws when its server is set a second time.
        Bukkit.setServer(this);
    }

    // ── Start ─────────────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        File pluginsFolder = new File("plugins");
        Server server = new Server(pluginsFolder,
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.print("[Server] " + server.plugins.size() + " plug-in(s) loaded from " + pluginsFolder.getAbsolutePath());

        // Lines are read on their own thread and handled on this one, between ticks; the end of
        // input stops the server.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.handle(line))
                    return;
            }
            server.tick();
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }

    public void load(ClassLoader loader) throws Exception {
        plugins.add(JavaPlugin.load(this, pluginsFolder, loader));
    }

    public void tick() {
        scheduler.tick();
    }

    public void print(String line) {
        out.println(line);
    }

    // ── Console lines ─────────────────────────────────────────────────

    // Returns false after stop, which disables the plug-ins.
    public boolean handle(String line) {
        String[] words = line.split(" ", 3);
        if (line.equals("stop")) {
            plugins.forEach(JavaPlugin::onDisable);
            return false;
        } else if (words.length == 2 && words[0].equals("join")) {
            Player player = known.computeIfAbsent(words[1], name -> new Player(name, this));
            online.put(player.getName(), player);
            print("[Server] " + player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (words.length == 2 && words[0].equals("quit")) {
            ifOnline(words[1], player -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                online.remove(player.getName());
                print("[Server] " + player.getName() + " left the game");
            });
        } else if (words.length == 2 && words[0].equals("respawn")) {
            // The game puts health and max health back to 20 before the event.
            ifOnline(words[1], player -> {
                if (player.getHealth() > 0)
                    player.setHealth(0);
                player.getAttribute(Attribute.MAX_HEALTH).setBaseValue(20);
                player.setHealth(20);
                pluginManager.callEvent(new PlayerRespawnEvent(player));
            });
        } else if (words.length == 3 && words[0].equals("tab")) {
            // Split keeping a trailing empty word, as a client asks for the next argument.
            ifOnline(words[1], player -> {
                String[] typed = words[2].substring(1).split(" ", -1);
                Command command = command(player, typed[0]);
                if (command != null)
                    print("[" + player.getName() + "] suggestions: " + command.tabComplete(player, typed[0], rest(typed)));
            });
        } else if (words.length > 1 && words[1].startsWith("/")) {
            ifOnline(words[0], player -> dispatch(player, line.substring(words[0].length() + 2)));
        } else {
            dispatch(console, line);
        }
        return true;
    }

    private void ifOnline(String name, Consumer<Player> action) {
        Player player = online.get(name);
        if (player == null)
            print("[Server] " + name + " is not online.");
        else
            action.accept(player);
    }

    private void dispatch(CommandSender sender, String text) {
        String[] typed = text.split(" ");
        Command command = command(sender, typed[0]);
        if (command != null)
            command.execute(sender, typed[0], rest(typed));
    }

    private Command command(CommandSender sender, String name) {
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(name);
            if (command != null)
                return command;
        }
        sender.sendMessage("Unknown command: " + name);
        return null;
    }

    private static String[] rest(String[] typed) {
        return Arrays.copyOfRange(typed, 1, typed.length);
    }

    // ── What plug-ins call ────────────────────────────────────────────

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayerExact(String name) {
        // This lookup is case-sensitive, whereas Bukkit's getPlayerExact ignores case.
        return online.get(name);
    }
}
