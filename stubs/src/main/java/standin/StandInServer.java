/* Stand-in Minecraft server (none is available here): loads Bukkit plug-ins and drives them, one console line per tick. */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.lang.reflect.*;
import java.net.URLConnection;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;
import java.util.logging.*;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final String EOF = new String("");
    private final File root;
    private final PrintStream out;
    private final Host host = new Host();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> perms = new HashMap<>();
    private final Map<String, P> players = new HashMap<>();
    private final List<P> online = new ArrayList<>();
    private final List<Reg> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Plugin papi;
    private volatile long tick;
    private long wait;
    private boolean stopped;

    private record Reg(Plugin plugin, Object listener, Method method, Class<?> type) {}

    public StandInServer(File root, PrintStream out, File... pluginFiles) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(host);
        PlaceholderAPI.REGISTRY.clear();
        Logger log = logger("PlaceholderAPI");
        papi = new Plugin() { // present, not a jar
            public Logger getLogger() { return log; }
            public String getName() { return "PlaceholderAPI"; }
            public File getDataFolder() { return new File(root, "plugins/PlaceholderAPI"); }
            public PluginDescriptionFile getDescription() { return new PluginDescriptionFile(getName(), "0", "-"); }
            public Server getServer() { return host; }
            public boolean isEnabled() { return true; }
        };
        for (File f : pluginFiles) load(f);
        for (JavaPlugin p : List.copyOf(plugins)) enable(p);
    }

    /** As the console loop, one line per tick, but without sleeping. */
    public void run(String... lines) {
        Deque<String> queue = new ArrayDeque<>(List.of(lines));
        while (!stopped && (wait > 0 || !queue.isEmpty())) tick(queue::poll);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        info("Stopped");
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = new StandInServer(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8),
                Arrays.stream(args).map(File::new).toArray(File[]::new));
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, UTF_8)).lines().forEach(queue::add);
            } finally {
                queue.add(EOF);
            }
        }).start();
        for (long t = System.nanoTime(); !s.stopped; Thread.sleep(Math.max(0, (t += 50_000_000) - System.nanoTime()) / 1_000_000)) s.tick(queue::poll);
        System.exit(0);
    }

    private void tick(Supplier<String> next) {
        tick++;
        String line = wait > 0 ? null : next.get();
        if (wait > 0) wait--;
        else if (line == EOF) stop();
        else if (line != null && !line.isBlank()) handle(line);
        for (Task t : tasks) if (t.due <= tick && tasks.remove(t)) try { t.run.run(); } catch (Throwable e) { severe("Task of " + t.plugin.getName(), e); }
    }

    private void handle(String line) {
        out.println("> " + line);
        String[] w = line.split(" ", 3);
        String a = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "join" -> join(a);
                case "quit" -> quit(player(a));
                case "close" -> player(a).closeInventory();
                case "view" -> view(player(a));
                case "op" -> player(a).op = true;
                case "click" -> click(player(a), Integer.parseInt(w[2].trim()));
                case "tab" -> tab(player(a), w[2]);
                case "wait" -> wait = Long.parseLong(a);
                case "stop" -> stop();
                case "papi" -> {
                    String[] v = line.split(" ", 4);
                    say("papi", v[2], PlaceholderAPI.setPlaceholders(player(v[2]), v.length > 3 ? v[3] : ""));
                }
                default -> {
                    if (a.startsWith("/")) player(w[0]).performCommand(line.substring(w[0].length() + 1));
                    else host.dispatchCommand(host, line);
                }
            }
        } catch (Throwable t) {
            severe("Could not handle '" + line + "'", t);
        }
    }

    private void load(File f) {
        try {
            PluginClassLoader l = new PluginClassLoader(f.toURI().toURL(), StandInServer.class.getClassLoader());
            URLConnection c = Objects.requireNonNull(l.findResource("plugin.yml"), "no plugin.yml").openConnection();
            c.setUseCaches(false);
            Map<?, ?> d;
            try (InputStream in = c.getInputStream()) { d = new Yaml().load(in); }
            String name = Objects.requireNonNull(d.get("name"), "no name").toString();
            l.description = new PluginDescriptionFile(name, String.valueOf(d.get("version")), String.valueOf(d.get("main")));
            l.dataFolder = new File(root, "plugins/" + name);
            l.server = host;
            l.logger = logger(name);
            JavaPlugin p = (JavaPlugin) l.loadClass(l.description.getMain()).getDeclaredConstructor().newInstance();
            // A command name that an earlier plug-in already took is dropped here, where Bukkit
            // still registers it under the plug-in's name as a prefix.
            if (d.get("commands") instanceof Map<?, ?> m) for (Object k : m.keySet()) commands.putIfAbsent(lower(k), new PluginCommand(k.toString(), p));
            if (d.get("permissions") instanceof Map<?, ?> m) m.forEach((k, v) -> perms.put(lower(k),
                    lower(v instanceof Map<?, ?> pm && pm.get("default") != null ? pm.get("default") : "op")));
            plugins.add(p);
        } catch (Throwable t) {
            severe("Could not load " + f, t);
        }
    }

    private void enable(JavaPlugin p) {
        info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        ((PluginClassLoader) p.getClass().getClassLoader()).enabled = true;
        try { p.onEnable(); } catch (Throwable t) { severe("Error occurred while enabling " + p.getName(), t); disable(p); }
    }

    private void disable(Plugin p) {
        if (!(p instanceof JavaPlugin j) || !j.isEnabled()) return;
        PluginClassLoader l = (PluginClassLoader) j.getClass().getClassLoader();
        info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        l.enabled = false;
        try { j.onDisable(); } catch (Throwable t) { severe("Error occurred while disabling " + p.getName(), t); }
        handlers.removeIf(r -> r.plugin == p);
        tasks.removeIf(t -> t.plugin == p);
        PlaceholderAPI.REGISTRY.values().removeIf(e -> e.getClass().getClassLoader() == l);
    }

    /** A fresh logger, printing "[LEVEL] [name] message" instead of using the JDK's console. */
    private Logger logger(String name) {
        Logger log = new Logger(name, null) {};
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            public void flush() {}
            public void close() {}
        });
        return log;
    }

    private void say(String tag, String name, String text) { out.println("[" + tag + " " + name + "] " + text); }
    private void info(String message) { out.println("[INFO] [Server] " + message); }
    private static String lower(Object o) { return o.toString().toLowerCase(Locale.ROOT); }
    private static String strip(String line) { return line.startsWith("/") ? line.substring(1) : line; }
    private P player(String name) { return players.computeIfAbsent(lower(name), k -> new P(name)); }

    private void severe(String message, Throwable t) {
        if (t instanceof InvocationTargetException e) t = e.getCause();
        out.println("[SEVERE] [Server] " + message + ": " + t);
        t.printStackTrace(); // to stderr, not the output
    }

    private boolean dispatch(CommandSender sender, String line) {
        String[] w = strip(line).split(" ");
        PluginCommand c = commands.get(lower(w[0]));
        if (c == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else try { return c.execute(sender, c.getName(), Arrays.copyOfRange(w, 1, w.length)); } catch (Throwable t) { severe("Error in /" + c.getName(), t); }
        return false;
    }

    /** Each login gets a new player object, as on a real server; op and "played before" go by name. */
    private void join(String name) {
        P old = players.get(lower(name)), p = new P(name);
        if (old != null && old.online) return;
        if (old != null) { p.op = old.op; p.before = old.joined; }
        players.put(lower(name), p);
        p.joined = p.online = online.add(p);
        host.callEvent(new PlayerJoinEvent(p));
        info(p.name + " joined the game");
    }

    private void quit(P p) {
        if (!p.online) return;
        p.closeInventory();
        host.callEvent(new PlayerQuitEvent(p));
        p.online = !online.remove(p);
        info(p.name + " left the game");
    }

    private void click(P p, int raw) {
        if (p.view == null) { say("click", p.name, "nothing open"); return; }
        InventoryClickEvent e = new InventoryClickEvent(p.view, raw);
        host.callEvent(e);
        Inventory inv = e.getClickedInventory();
        ItemStack item = inv == null ? null : inv.getItem(e.getSlot());
        if (e.isCancelled() || item == null) return;
        // The taken item simply leaves the slot instead of moving to the player's cursor, as a
        // click does on a real server.
        inv.setItem(e.getSlot(), null);
        say("take", p.name, "slot " + raw + ": " + item.getType());
    }

    private void view(P p) {
        if (p.view == null) { say("view", p.name, "nothing open"); return; }
        Inventory inv = p.view.getTopInventory();
        say("view", p.name, "\"" + p.view.getTitle() + "\" (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) {
            var m = inv.getItem(i).getItemMeta();
            out.println("  slot " + i + ": " + inv.getItem(i).getType() + " \"" + Objects.toString(m.getDisplayName(), "") + "\"");
            if (m.getLore() != null) for (String l : m.getLore()) out.println("      " + l);
        }
    }

    private void tab(P p, String text) {
        String[] w = strip(text).split(" ", -1);
        PluginCommand c = commands.get(lower(w[0]));
        String[] args = w.length > 1 ? Arrays.copyOfRange(w, 1, w.length) : new String[]{""};
        say("tab", p.name, String.join(", ", c == null ? List.of() : c.tabComplete(p, c.getName(), args)));
    }

    /** Server, plug-in manager, scheduler and console in one. */
    private final class Host implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
        public PluginManager getPluginManager() { return this; }
        public BukkitScheduler getScheduler() { return this; }
        /**
         * Returns a snapshot taken at each call, where Bukkit returns a live, unmodifiable view of
         * the online players.
         */
        public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
        public ConsoleCommandSender getConsoleSender() { return this; }
        public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }
        public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }
        public void disablePlugin(Plugin plugin) { disable(plugin); }
        public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }
        public void sendMessage(String message) { say("to", "console", message); }
        public boolean hasPermission(String name) { return true; }
        public String getName() { return "CONSOLE"; }

        public Player getPlayerExact(String name) { P p = players.get(lower(name)); return p != null && p.online ? p : null; }

        public boolean dispatchCommand(CommandSender sender, String line) {
            if (sender == this) say("console", "command", "/" + strip(line));
            return dispatch(sender, line);
        }

        /**
         * Registers handlers for a disabled plug-in too, where Bukkit throws
         * IllegalPluginAccessException.
         */
        public void registerEvents(Listener listener, Plugin plugin) {
            Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
            methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
            for (Method m : methods) if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Reg(plugin, listener, m, m.getParameterTypes()[0]));
            }
        }

        public Plugin getPlugin(String name) {
            return name.equals(papi.getName()) ? papi : plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
        }

        /**
         * Handlers run in the order they were registered, with no sorting by EventPriority and no
         * skipping of ignoreCancelled handlers on cancelled events, both of which Bukkit does.
         */
        public void callEvent(Event event) {
            for (Reg r : handlers) if (r.type.isInstance(event) && r.plugin.isEnabled())
                try { r.method.invoke(r.listener, event); } catch (Throwable t) { severe("Could not pass " + event.getClass().getSimpleName() + " to " + r.plugin.getName(), t); }
        }

        /**
         * Accepts tasks from a disabled plug-in, where Bukkit's scheduler throws
         * IllegalPluginAccessException.
         */
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            Task t = new Task(plugin, task, tick + Math.max(1, delay));
            tasks.add(t);
            return t;
        }
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long due;
        Task(Plugin plugin, Runnable run, long due) { this.plugin = plugin; this.run = run; this.due = due; }
        public void cancel() { tasks.remove(this); }
    }

    /** A player with an offline-mode UUID; declared permissions follow their plugin.yml default, others need op. */
    private final class P implements Player {
        final String name;
        final UUID uuid;
        final Inventory own = new Inventory(null, 36, "Inventory"), crafting = new Inventory(null, 5, "Crafting");
        boolean op, online, joined, before;
        InventoryView view;

        P(String name) { this.name = name; uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)); }
        public String getName() { return name; }
        public UUID getUniqueId() { return uuid; }
        public void sendMessage(String message) { say("to", name, message); }
        public boolean isOp() { return op; }
        public boolean isOnline() { return online; }
        public boolean hasPlayedBefore() { return before; }
        public boolean canSee(Player player) { return true; }
        public Location getLocation() { return new Location(); }
        public void playSound(Location location, String sound, float volume, float pitch) { say("sound", name, sound); }
        public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(crafting, own); }

        public boolean hasPermission(String perm) {
            String d = perms.getOrDefault(lower(perm), "op");
            return d.equals("true") || !d.equals("false") && op != d.matches("not ?op|!op");
        }

        public boolean performCommand(String line) { say("command", name, "/" + strip(line)); return dispatch(this, line); }
        public void kickPlayer(String message) { if (online) say("kick", name, message); quit(this); }

        /**
         * Fires no InventoryOpenEvent, which Bukkit calls first and lets listeners cancel.
         */
        public InventoryView openInventory(Inventory inventory) {
            closeInventory();
            view = new InventoryView(inventory, own);
            say("open", name, "\"" + view.getTitle() + "\" (" + inventory.getSize() + " slots)");
            return view;
        }

        public void closeInventory() {
            InventoryView v = view;
            if (v == null) return;
            view = null;
            say("close", name, "\"" + v.getTitle() + "\"");
            host.callEvent(new InventoryCloseEvent(v, this));
        }
    }
}
