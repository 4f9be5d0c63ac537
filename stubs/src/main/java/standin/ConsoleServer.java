// Stand-in for a Minecraft server that runs the Bukkit API: it loads plug-ins and runs console
// commands, nothing more. Not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Started in a server folder, it loads every jar in ./plugins, enables each, then reads console
 * lines: {@code tunnel <args>} (with or without a leading /) runs the command as the console; a
 * line ending in Tab prints the command's tab completions instead; {@code stop} or the end of
 * input disables every plug-in and exits.
 */
public final class ConsoleServer implements Server, PluginManager, BukkitScheduler {

    private static final Runnable STOP = () -> {};

    private final File root;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { out.println(message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("").getAbsoluteFile(), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.loadPlugin(jar);
        server.enablePlugins();
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Loads a plug-in jar (or class folder) through its plugin.yml; its data folder is plugins/<name>. */
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(source + " has no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger(description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                out.println("Error enabling " + plugin.getDescription().getName() + ": " + e);
                e.printStackTrace(out);
                disable(plugin);
            }
        }
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            out.println("Error disabling " + plugin.getDescription().getName() + ": " + e);
            e.printStackTrace(out);
        }
    }

    /** Runs the main thread: console lines and runTask tasks, until stop or the end of input. */
    public void run(BufferedReader in) {
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null && !line.strip().replaceFirst("^/", "").equals("stop")) {
                    String command = line;
                    mainThread.add(() -> dispatch(console, command));
                }
            } catch (IOException ignored) {}
            mainThread.add(STOP);
        }, "Console-Reader");
        reader.setDaemon(true);
        reader.start();
        try {
            for (Runnable task; (task = mainThread.take()) != STOP; ) {
                try {
                    task.run();
                } catch (Throwable e) {
                    e.printStackTrace(out);
                }
            }
        } catch (InterruptedException ignored) {}
        disablePlugins();
    }

    /** Runs a console line as the sender, or prints its tab completions when it ends in Tab. */
    public void dispatch(CommandSender sender, String line) {
        boolean complete = line.endsWith("\t");
        String text = line.startsWith("/") ? line.substring(1) : line;
        if (complete) text = text.substring(0, text.length() - 1);
        else text = text.strip();
        if (text.isEmpty()) return;
        String[] words = complete ? text.split(" ", -1) : text.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = findCommand(words[0]);
        // A command whose plug-in set no executor is reported as unknown here. In Bukkit, such a
        // command falls back to the plug-in's own onCommand.
        if (command == null || command.getExecutor() == null) {
            out.println("Unknown command: " + words[0]);
        } else if (complete) {
            TabCompleter completer = command.getTabCompleter();
            out.println(completer == null ? "" : String.join(" ", completer.onTabComplete(sender, command, words[0], args)));
        } else {
            command.getExecutor().onCommand(sender, command, words[0], args);
        }
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (plugin.isEnabled() && command != null) return command;
        }
        return null;
    }

    /** Prints a plug-in's log records to the console under its name. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    @Override public BukkitScheduler getScheduler()                  { return this; }
    /**
     * Always empty here, unlike Bukkit, where this lists the players online.
     */
    @Override public Collection<? extends Player> getOnlinePlayers()  { return List.of(); }
    @Override public CommandSender getConsoleSender()                 { return console; }
    @Override public PluginManager getPluginManager()                 { return this; }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) if (plugin.getDescription().getName().equals(name)) return plugin;
        return null;
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // The task is only queued, and only run() drains the queue, which main starts and
        // TestServer never calls. Bukkit runs such a task on a later server tick, but under
        // TestServer these tasks never run.
        mainThread.add(task);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task, "Server-Async");
        thread.setDaemon(true);
        thread.start();
    }
}
