// Stand-in for the Bukkit server, holding only what LanlaNorPlugin calls; it is also its own
// scheduler and plugin manager. Run: java -jar <this jar> <plugin jar>
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Game commands this server was given to run, in order. */
    public final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    final CommandSender console = new CommandSender() {
        public void sendMessage(String m) { System.out.println(m.replaceAll("§.", "")); }
    };
    private final File folder;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private JavaPlugin plugin;
    private Set<String> commands = Collections.emptySet();

    public Server(File folder) { this.folder = folder; Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server s = new Server(new File("."));
        s.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null && !l.trim().equals("stop"); ) if (!l.trim().isEmpty()) s.console(l.trim());
        s.stop();
        System.exit(0);
    }

    /** Loads the plugin that plugin.yml in the jar (or classes folder) names, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader cl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = cl.findResource("plugin.yml").openStream()) { yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) cl.loadClass((String) yml.get("main")).newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        if (yml.get("commands") != null) commands = ((Map<String, Object>) yml.get("commands")).keySet();
        main.submit(new Runnable() { public void run() { plugin.onEnable(); } }).get();
    }

    /** A console line, run on the main thread: join NAME, quit NAME, or a command. */
    public void console(final String line) {
        main.execute(new Runnable() { public void run() {
            String[] w = line.split(" ");
            // In this stub, quit only removes the player and fires no event, while Bukkit fires a
            // PlayerQuitEvent.
            if (w.length == 2 && w[0].equals("join")) join(w[1]);
            else if (w.length == 2 && w[0].equals("quit")) players.remove(w[1]);
            else dispatchCommand(console, line);
        }});
    }

    private void join(final String name) {
        players.put(name, new Player() { public String getName() { return name; } });
        PlayerJoinEvent e = new PlayerJoinEvent();
        // Only public methods that take just a PlayerJoinEvent are found, and the event carries no
        // player; Bukkit also registers non-public handlers and puts the joining player in the
        // event.
        for (Listener l : listeners) for (Method m : l.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && Arrays.equals(m.getParameterTypes(), new Class<?>[] { PlayerJoinEvent.class }))
                try { m.invoke(l, e); } catch (Exception ex) { ex.printStackTrace(); }
    }

    boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        if (commands.contains(w[0])) return plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
        // Commands not declared in plugin.yml are only printed and recorded in ran here, never
        // executed as Bukkit would execute them.
        System.out.println("ran: " + line);
        ran.add(line);
        return true;
    }

    public Server getPluginManager() { return this; }
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }
    public void runTask(JavaPlugin plugin, Runnable task) { main.execute(task); }
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(task); }
    /** Delay and period are in ticks of 50 ms. */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    /** Runs what is queued, ends the timers and waits for background work. */
    public void stop() throws InterruptedException {
        // The plugin's onDisable is never called here, unlike Bukkit, which disables each plugin
        // when the server stops.
        main.shutdown();
        main.awaitTermination(30, TimeUnit.SECONDS);
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }
}
