// Stand-in for the Bukkit API: the server. It loads plug-in jars (or class folders) by their plugin.yml,
// keeps the online players, and shows everything players see on standard output.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every line shown to players and the console, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;
    private final Map<String, Player> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            show(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A tick lasts tickMillis on the main thread: 50 on a real server. */
    public Server(File folder, long tickMillis) {
        this.folder = folder;
        this.scheduler = new BukkitScheduler(tickMillis);
        Bukkit.setServer(this);
    }

    /** Loads every plug-in before any is enabled; the plug-ins see each other's classes. */
    public void loadPlugins(File... files) throws Exception {
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = files[i].toURI().toURL();
        }
        ClassLoader classes = new URLClassLoader(urls, getClass().getClassLoader());
        for (URL url : urls) {
            ClassLoader resources = new URLClassLoader(new URL[] {url}, null);
            PluginDescriptionFile description;
            try (InputStream in = resources.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) classes.loadClass(description.getMain()).getConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()), resources);
            pluginManager.addPlugin(plugin);
        }
    }

    public void enablePlugins() {
        eachPlugin(Plugin::onEnable);
    }

    /** Disables every plug-in, then ends the scheduler's threads. */
    public void stop() {
        eachPlugin(Plugin::onDisable);
        scheduler.shutdown();
    }

    private void eachPlugin(Consumer<Plugin> step) {
        sync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                try {
                    step.accept(plugin);
                } catch (RuntimeException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Error in plug-in " + plugin.getName(), e);
                }
            }
            return null;
        });
    }

    /** Runs a task on the main thread and waits for its result. */
    public <T> T sync(Callable<T> task) {
        try {
            return scheduler.callSyncMethod(null, task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(name, n -> {
            show(n + " joined the game");
            return new Player(this, n);
        });
        if (op) {
            player.setOp(true);
        }
        return player;
    }

    public void quit(String name) {
        if (players.remove(name) != null) {
            show(name + " left the game");
        }
    }

    /** A player's chat line, called off the main thread; a line that begins with / is a command. */
    public void chat(Player player, String message) {
        // A slash line goes straight to dispatchCommand; no PlayerCommandPreprocessEvent is fired
        // first, as Bukkit would do.
        if (message.startsWith("/")) {
            sync(() -> dispatchCommand(player, message.substring(1)));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + message);
        }
    }

    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public int broadcastMessage(String message) {
        show(message);
        return players.size();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Hands the command to the plug-in whose plugin.yml declares it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.getDescription().getCommands().containsKey(label)) {
                return plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
