package me.fenravia.stonecutterplus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinServer;

/** Loads and enables the plug-in in a fresh stand-in server, as the start does, with one op player online. */
abstract class Harness {
    @TempDir
    Path root;
    StandinServer server;
    StonecutterPlus plugin;
    Player player;

    @BeforeEach
    void start() throws Exception {
        // Each test gets a new server rooted in its own temporary directory, so config edits and
        // registered recipes never carry over between tests.
        server = new StandinServer(root.toFile(), null);
        plugin = (StonecutterPlus) server.loadPlugin();
        server.enable();
        // The second argument makes Steve the op player that every test dispatches its commands
        // as.
        player = server.join("Steve", true);
    }

    @AfterEach
    void stop() {
        server.disable();
    }

    Path configFile() {
        return root.resolve("plugins/StonecutterPlus/config.yml");
    }

    /** Changes config.yml on disk, as an admin would before /scpreload. */
    void editConfig(String from, String to) throws IOException {
        String text = Files.readString(configFile());
        Files.writeString(configFile(), text.replace(from, to));
    }

    static NamespacedKey key(String id) {
        // Plug-in recipe ids carry an "scp_" prefix: key("stone_to_slab") is
        // stonecutterplus:scp_stone_to_slab.
        return new NamespacedKey("stonecutterplus", "scp_" + id);
    }

    String lastMessage(Player who) {
        // Throws when the player has received no message yet.
        return who.getMessages().get(who.getMessages().size() - 1);
    }
}
