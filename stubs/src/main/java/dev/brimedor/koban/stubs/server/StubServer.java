// Stand-in for the host: a small Bukkit server that loads the plug-in and plays host actions read one a line.
package dev.brimedor.koban.stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A small stand-in for a Bukkit server, with no game inside. It loads plug-ins as a server does,
 * runs a main thread at 20 ticks a second, and plays host actions given one a line ({@link #run}),
 * printing what each receiver gets: texts, sounds, menus, and the log.
 *
 * <p>From a shell: {@code java -jar koban-stubs-<version>-server.jar <folder> [plugin.jar ...]} reads the actions from
 * standard input. From a test: {@link #start(File, ClassLoader)}, {@link #run}, then
 * {@link #player(String)}, {@link #console()} or {@link #output()}, and {@link #stop()}.
 */
public final class StubServer implements Server {
    /** Ticks without main-thread work after which a host line counts as settled. */
    private static final int QUIET_TICKS = 10;
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    private static final String USAGE = "join <name> [op] | quit <name> | chat <name> <text> | <name> /<command> | "
        + "console <command> | click <name> <slot> [right|shift] | inv <name> | vanish <name> | brand <name> <brand> | "
        + "perm <name> <node> | papi <name> <text> | tab <name> /<command> [args] | wait <ticks> | stop";

    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    final SimplePluginManager pluginManager;
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StandardMessenger messenger = new StandardMessenger();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StubConsole console = new StubConsole(this);
    final StubWorld world = new StubWorld(this);
    private final Map<String, StubPlayer> online = new LinkedHashMap<>();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    /**
     * Bans are kept only in memory, keyed by lower-cased name, and end with the server. A real
     * server writes them to banned-players.json and keeps them across restarts.
     */
    private final Map<String, String> banned = new ConcurrentHashMap<>();
    private final Queue<Runnable> actions = new ConcurrentLinkedQueue<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;
    private volatile int quiet;

    private StubServer(File folder, PrintStream out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override public void publish(LogRecord r) {
                if (r.getLevel().intValue() < Level.INFO.intValue()) return;
                String[] lines = String.valueOf(formatter.formatMessage(r)).split("\\R");
                print("[" + r.getLevel() + "] " + lines[0]);
                for (int i = 1; i < lines.length; i++) print("  " + lines[i]);
                if (r.getThrown() == null) return;
                StringWriter trace = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print("  " + line);
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        pluginManager = new SimplePluginManager(this, new File(folder, "plugins"));
        registerServerCommands();
        Bukkit.setServer(this);
        mainThread.setDaemon(true);
    }

    /** Starts a server in {@code folder} with the given plug-in jars, or else those in {@code folder/plugins}. */
    public static StubServer start(File folder, File... jars) {
        StubServer server = new StubServer(folder, System.out);
        File[] found = jars.length > 0 ? jars : new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.boot(() -> {
            if (found != null) Arrays.stream(found).sorted().forEach(server::loadJar);
        });
        return server;
    }

    /** Starts a server in {@code folder} with the plug-in whose plugin.yml and classes {@code loader} holds. */
    public static StubServer start(File folder, ClassLoader loader) {
        StubServer server = new StubServer(folder, System.out);
        server.boot(() -> {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IllegalArgumentException("no plugin.yml in " + loader);
                server.pluginManager.loadPlugin(new PluginDescriptionFile(in), loader);
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load the plug-in from " + loader, e);
            }
        });
        return server;
    }

    /** Loads PlaceholderAPI and the plug-ins, starts the main thread and enables them on it. */
    private void boot(Runnable load) {
        String papi = "name: PlaceholderAPI\nversion: 2.11.6\nmain: " + PlaceholderApiPlugin.class.getName() + "\n";
        try {
            pluginManager.loadPlugin(new PluginDescriptionFile(new ByteArrayInputStream(papi.getBytes(StandardCharsets.UTF_8))), getClass().getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        load.run();
        mainThread.start();
        onMain(() -> {
            for (Plugin p : pluginManager.getPlugins()) pluginManager.enablePlugin(p);
        });
        settle();
        StringJoiner names = new StringJoiner(", ");
        for (Plugin p : pluginManager.getPlugins()) names.add(p.getName() + (p.isEnabled() ? "" : " (disabled)"));
        logger.info("Done: plug-ins " + names);
    }

    private void loadJar(File jar) {
        try (JarFile file = new JarFile(jar)) {
            if (file.getJarEntry("plugin.yml") == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
            PluginDescriptionFile description;
            try (InputStream in = file.getInputStream(file.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
            PluginLoader loader = new PluginLoader(jar.toURI().toURL());
            loaders.add(loader);
            pluginManager.loadPlugin(description, loader);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
        }
    }

    /** A plug-in jar's classes, then those of the other plug-ins, which a server lets plug-ins load from each other. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL jar) { super(new URL[] {jar}, StubServer.class.getClassLoader()); }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders) {
                    if (other == this) continue;
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException notThere) {
                        // the next plug-in may have it
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** Reads host actions from standard input until {@code stop} or its end, then stops. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        Path plugins = folder.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        for (int i = 1; i < args.length; i++) {
            Files.copy(Path.of(args[i]), plugins.resolve(Path.of(args[i]).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        StubServer server = start(folder);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) server.run(line);
        server.stop();
        System.exit(0);
    }

    // ---- the main thread ----

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            boolean busy = false;
            for (Runnable action; (action = actions.poll()) != null; busy = true) action.run();
            busy |= scheduler.tick(++tick);
            quiet = busy ? 0 : quiet + 1;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    long currentTick() { return tick; }

    /** Runs {@code action} on the main thread at its next tick and waits for it. */
    private void onMain(Runnable action) {
        if (!running) throw new IllegalStateException("the server has stopped");
        CompletableFuture<Void> done = new CompletableFuture<>();
        actions.add(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Host action failed", e);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    /** Runs {@code action} on a thread of its own, as the server does with chat, and waits for it. */
    private void offMain(String name, Runnable action) {
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Host action failed", e);
            }
        }, name + " - #" + asyncThreads.incrementAndGet());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the main thread has had {@link #QUIET_TICKS} ticks in a row with nothing to do. */
    private void settle() {
        long start = tick;
        while (running && (tick < start + QUIET_TICKS || quiet < QUIET_TICKS)) sleep(5, 0);
    }

    private static void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            out.println(line);
        }
    }

    // ---- host actions ----

    /**
     * Plays host actions, one a line ({@value #USAGE}), each followed by the main-thread work it
     * causes. Blank lines and lines starting with {@code #} are skipped.
     */
    public void run(String... lines) {
        for (String line : lines) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#") || !running) continue;
            print("> " + line.trim());
            try {
                if (act(w, line)) settle();
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                print("[host] " + (e instanceof IllegalArgumentException ? e.getMessage() : "usage: " + USAGE));
            }
        }
    }

    /** Plays one action; false when nothing is left to settle. */
    private boolean act(String[] w, String hostLine) {
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1], rest.equalsIgnoreCase("op"));
            case "quit" -> {
                StubPlayer p = online(w[1]);
                onMain(() -> disconnect(p, null));
            }
            case "chat" -> {
                StubPlayer p = online(w[1]);
                offMain("Async Chat Thread", () -> chat(p, rest));
            }
            case "console" -> {
                String command = (w[1] + " " + rest).trim();
                onMain(() -> dispatchReporting(console, command.startsWith("/") ? command.substring(1) : command));
            }
            case "click" -> {
                StubPlayer p = online(w[1]);
                String[] slotAndType = rest.split("\\s+");
                int slot = Integer.parseInt(slotAndType[0]);
                ClickType type = slotAndType.length < 2 ? ClickType.LEFT : switch (slotAndType[1].toLowerCase(Locale.ROOT)) {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> throw new IllegalArgumentException("click type is right or shift, not " + slotAndType[1]);
                };
                onMain(() -> click(p, slot, type));
            }
            case "inv" -> {
                StubPlayer p = online(w[1]);
                StubInventory open = p.openInventory();
                print("[menu " + p.getName() + "] " + (open == null ? "nothing open" : "has \"" + open.title() + "\" open"));
                if (open != null) for (String line : open.describe()) print("  " + line);
                return false;
            }
            case "vanish" -> {
                StubPlayer p = online(w[1]);
                onMain(() -> {
                    boolean hide = !p.vanished();
                    p.setMetadata("vanished", new FixedMetadataValue(null, hide));
                    print("[vanish] " + p.getName() + (hide ? " is vanished" : " is visible"));
                });
            }
            case "brand" -> {
                StubPlayer p = online(w[1]);
                onMain(() -> messenger.dispatchIncomingMessage(p, "minecraft:brand", brandPayload(rest)));
            }
            case "perm" -> {
                StubPlayer p = online(w[1]);
                p.grant(rest);
                print("[perm] " + p.getName() + " has " + rest);
                return false;
            }
            case "papi" -> {
                OfflinePlayer p = offline(w[1]);
                onMain(() -> print("[papi " + w[1] + "] " + PlaceholderAPI.setPlaceholders(p, rest)));
            }
            case "tab" -> {
                StubPlayer p = online(w[1]);
                if (!w[2].startsWith("/")) throw new IllegalArgumentException("usage: tab <name> /<command> [args]");
                String typed = hostLine.substring(hostLine.indexOf('/') + 1);
                onMain(() -> {
                    List<String> suggested = commandMap.tabComplete(p, typed);
                    print("[tab " + p.getName() + "] " + (suggested == null || suggested.isEmpty() ? "nothing" : String.join(", ", suggested)));
                });
            }
            case "wait" -> {
                long until = tick + Long.parseLong(w[1]);
                while (running && tick < until) sleep(5, 0);
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> {
                if (!w[1].startsWith("/")) throw new IllegalArgumentException("unknown action; one of: " + USAGE);
                StubPlayer p = online(w[0]);
                String command = (w[1] + " " + rest).trim();
                onMain(() -> command(p, command));
            }
        }
        return true;
    }

    private StubPlayer online(String name) {
        StubPlayer p = (StubPlayer) getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return p;
    }

    private OfflinePlayer offline(String name) {
        StubPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p == null ? null : getOfflinePlayer(p.getUniqueId());
    }

    private void join(String name, boolean op) {
        String key = name.toLowerCase(Locale.ROOT);
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        // The event's result is ignored here, so a plug-in that disallows the login does not stop
        // the join. PlayerLoginEvent is never fired. A real server fires both events and turns the
        // player away when either one is disallowed.
        offMain("User Authenticator", () -> pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, StubPlayer.offlineId(name))));
        onMain(() -> {
            if (banned.containsKey(key)) {
                logger.info("Disconnecting " + name + ": You are banned from this server.\nReason: " + banned.get(key));
                return;
            }
            StubPlayer p = new StubPlayer(this, name, op);
            synchronized (online) {
                online.put(key, p);
            }
            players.put(key, p);
            logger.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(p));
        });
    }

    /** Takes {@code p} off the server: the open inventory closes, then PlayerQuitEvent. */
    private void disconnect(StubPlayer p, String kickMessage) {
        if (kickMessage != null) print("[kick " + p.getName() + "] " + ChatColor.stripColor(kickMessage).replace("\n", " / "));
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        synchronized (online) {
            online.remove(p.getName().toLowerCase(Locale.ROOT));
        }
        p.disconnect();
        logger.info(p.getName() + " left the game");
    }

    private void chat(StubPlayer p, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // The event's format and recipient set are ignored here. The line is always "<name>
        // message" and goes to every online player. A real server fills the event's format with
        // the display name and the message, and sends the result only to the event's recipients.
        String line = "<" + p.getName() + "> " + event.getMessage();
        logger.info(line);
        for (Player to : getOnlinePlayers()) to.sendMessage(line);
    }

    private void command(StubPlayer p, String commandLine) {
        logger.info(p.getName() + " issued server command: " + commandLine);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, commandLine);
        pluginManager.callEvent(event);
        // The command always runs as the player who typed it. CraftBukkit dispatches it as the
        // event's player, which a listener may have replaced.
        if (!event.isCancelled()) dispatchReporting(p, event.getMessage().substring(1));
    }

    private void dispatchReporting(CommandSender sender, String commandLine) {
        try {
            dispatchCommand(sender, commandLine);
        } catch (CommandException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, null, e);
        }
    }

    /** A click on {@code slot} of the window: InventoryClickEvent, then, unless cancelled, the item is taken. */
    private void click(StubPlayer p, int slot, ClickType type) {
        StubInventory open = p.openInventory();
        if (open == null) {
            print("[host] " + p.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(p, open, slot, type);
        pluginManager.callEvent(event);
        if (event.isCancelled() || slot < 0 || slot >= open.getSize() || open.getItem(slot) == null) return;
        // Every uncancelled click here removes the whole stack from the window, whatever its click
        // type. In the game, a left click picks up the stack, a right click picks up half of it,
        // and a shift click moves it to the other inventory.
        ItemStack taken = open.getItem(slot);
        open.setItem(slot, null);
        print("[menu " + p.getName() + "] took " + StubInventory.describe(taken) + " from slot " + slot);
    }

    /** What a client sends on {@code minecraft:brand}: a VarInt length, then the UTF-8 text. */
    private static byte[] brandPayload(String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = text.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) out.write((n & 0x7F) | 0x80);
        out.write(n);
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** Stops the server: the plug-ins are disabled, the players leave and the main thread ends. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            logger.info("Stopping the server");
            pluginManager.disablePlugins();
            for (Player p : getOnlinePlayers()) ((StubPlayer) p).disconnect();
            synchronized (online) {
                online.clear();
            }
        });
        running = false;
        try {
            mainThread.join();
            scheduler.shutdown();
            for (PluginLoader loader : loaders) loader.close();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not stop cleanly", e);
        }
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(null);
    }

    // ---- for tests ----

    /** The player who last joined with this name (online or gone), or null. */
    public StubPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public StubConsole console() { return console; }

    /** Every line printed so far. */
    public List<String> output() { return output; }

    public boolean isRunning() { return running; }

    // ---- vanilla commands ----

    private void registerServerCommands() {
        command("kick", "/kick <player> [reason]", 1, (sender, args) -> {
            StubPlayer target = (StubPlayer) getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "No player was found");
                return;
            }
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator";
            // The kick goes straight to disconnect here. A real server first fires
            // PlayerKickEvent, and a listener can cancel that event or change its reason.
            disconnect(target, reason);
            sender.sendMessage("Kicked " + target.getName() + ": " + reason);
        });
        command("ban", "/ban <player> [reason]", 1, (sender, args) -> {
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
            banned.put(args[0].toLowerCase(Locale.ROOT), reason);
            StubPlayer target = (StubPlayer) getPlayerExact(args[0]);
            if (target != null) disconnect(target, "You are banned from this server.\nReason: " + reason);
            sender.sendMessage("Banned " + args[0] + ": " + reason);
        });
        command("say", "/say <message>", 1, (sender, args) -> {
            String line = "[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args);
            logger.info(line);
            for (Player p : getOnlinePlayers()) p.sendMessage(line);
        });
        command("tell", "/tell <player> <message>", 2, (sender, args) -> {
            Player target = getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "No player was found");
                return;
            }
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            sender.sendMessage("You whisper to " + target.getName() + ": " + text);
            target.sendMessage((sender instanceof Player ? sender.getName() : "Server") + " whispers to you: " + text);
        }, "msg", "w");
    }

    private void command(String name, String usage, int minArgs, BiConsumer<CommandSender, String[]> action, String... aliases) {
        commandMap.register(name, "minecraft", new Command(name, "", usage, List.of(aliases)) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("minecraft.command." + name)) {
                    sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                        + "Please contact the server administrators if you believe that this is in error.");
                } else if (args.length < minArgs) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + usage);
                } else {
                    action.accept(sender, args);
                }
                return true;
            }
        });
    }

    // ---- Server ----

    @Override public String getName() { return "StandIn"; }

    /**
     * This is a fixed string, whatever API classes are on the classpath.
     */
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    @Override public Logger getLogger() { return logger; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public SimplePluginManager getPluginManager() { return pluginManager; }

    @Override public Messenger getMessenger() { return messenger; }

    /** Where commands are registered; looked up by name, as plug-ins do on a real server. */
    public CommandMap getCommandMap() { return commandMap; }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A copy taken at the time of the call. CraftBukkit returns a live read-only view, so
            // a caller holding it sees later joins and quits; a caller holding this copy does not.
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public Player getPlayerExact(String name) {
        synchronized (online) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** The online player, one who has been here (by last name), or an unknown one with no name. */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player on = getPlayer(id);
        if (on != null) return on;
        String name = players.values().stream().filter(p -> p.getUniqueId().equals(id)).map(StubPlayer::getName).findFirst().orElse(null);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }

            @Override public String getName() { return name; }

            @Override public boolean isOnline() { return getPlayer(id) != null; }
        };
    }

    /**
     * The match is case-sensitive here. CraftBukkit looks worlds up by lower-cased name, so any
     * case finds them there.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StubInventory(owner, size, title);
    }

    /** Runs a command line; unknown commands get the usual reply. Only on the main thread. */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage(UNKNOWN_COMMAND);
        return false;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /** The registry of an enum of keyed values (such as Attribute); null for other types. */
    @Override public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        if (!type.isEnum()) return null;
        // Only enum types get a registry here. A real server also has registries for keyed types
        // that are not enums, and gives null only for types that have no registry.
        return key -> Arrays.stream(type.getEnumConstants()).filter(v -> v.getKey().equals(key)).findFirst().orElse(null);
    }
}
