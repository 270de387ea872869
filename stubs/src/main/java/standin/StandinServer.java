// The stand-in server behind org.bukkit.Bukkit (Paper is a host program that is not rebuilt here): one world,
// online players, the plug-in loaded from plugin.yml, its commands, events, scheduler, recipes and datapacks.
// It does the host's part only; everything a job does happens in the plug-in's own code.
package standin;

import io.papermc.paper.datapack.DatapackManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer {
    private final File root;
    private final PrintStream echo;
    private final World world;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Recipes recipes = new Recipes();
    private final DatapackManager datapackManager;
    private final List<Player> players = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final CommandSender console = new Console();
    private JavaPlugin plugin;

    /** A fresh server in the folder {@code root}; {@code echo} (or null) receives what is logged and sent. */
    public StandinServer(File root, PrintStream echo) {
        this.root = root;
        this.echo = echo;
        File worldFolder = new File(root, "world");
        new File(worldFolder, "datapacks").mkdirs();
        world = new World("world", worldFolder);
        datapackManager = new DatapackManager(new File(worldFolder, "datapacks"));
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Arrays.stream(rootLogger.getHandlers()).forEach(rootLogger::removeHandler);
        rootLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage();
                logs.add(line);
                echo(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the class path, creates plugins/<name>/ and instantiates the main class. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> {
                commands.put(String.valueOf(command), String.valueOf(command));
                if (settings instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> commands.put(String.valueOf(alias), String.valueOf(command)));
                }
            });
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(new File(root, "plugins"), name));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enable() {
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
        pluginManager.unregisterAll(plugin);
        scheduler.cancelTasks();
    }

    /** A player joins at the world's spawn: the join event fires. */
    public Player join(String name, boolean op) {
        Player player = new Player(name, op, world, new Location(world, 0.5, 64, 0.5));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs a command line as the sender types it, by the names plugin.yml declares. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String name = commands.get(words[0].toLowerCase());
        if (name == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        // No permission from plugin.yml is checked first, and a false result sends no usage
        // message as Bukkit's PluginCommand does.
        return plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    /** A new inventory of a kind the server opens itself (crafting, anvil, smithing, stonecutter). */
    public Inventory createInventory(InventoryType type) {
        return switch (type) {
            case CRAFTING, WORKBENCH -> new CraftingInventory(type);
            case ANVIL -> new AnvilInventory();
            case SMITHING -> new SmithingInventory();
            case STONECUTTER -> new Inventory(type, 2, "Stonecutter");
            // Every other type gets 27 slots here, while Bukkit uses each type's default size,
            // such as 5 for a hopper.
            default -> new Inventory(type, 27, type.name());
        };
    }

    public void echo(String line) {
        if (echo != null) {
            echo.println(ChatColor.stripColor(line));
        }
    }

    public CommandSender console() {
        return console;
    }

    public World world() {
        return world;
    }

    public List<World> worlds() {
        return List.of(world);
    }

    public List<Player> onlinePlayers() {
        return players;
    }

    public List<String> logs() {
        return logs;
    }

    public PluginManager pluginManager() {
        return pluginManager;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public Recipes recipes() {
        return recipes;
    }

    public DatapackManager datapackManager() {
        return datapackManager;
    }

    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            logs.add(message);
            echo("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
