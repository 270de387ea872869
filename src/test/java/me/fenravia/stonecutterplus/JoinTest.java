/*
 * Checks what happens when a player joins: discovered recipes in the plug-in's key namespace that
 * have no registered recipe are removed, and a configured resource pack is offered once its join
 * delay has passed. Each test appends a resource_pack section to config.yml and reloads it with
 * /scpreload. It then joins players and advances ticks to see when the pack is sent and in what
 * form. Bad sha1 and url values are checked through the log lines they produce and through what
 * the joining player receives.
 */
package me.fenravia.stonecutterplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

class JoinTest extends Harness {
    static final String URL = "http://127.0.0.1:8000/pack.zip";
    /**
     * Forty lowercase hex digits, so it has the form of a valid SHA-1 and is sent on unchanged.
     */
    static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";

    /** Adds a resource_pack section to config.yml and reloads, as an admin would. */
    void configurePack(String url, String sha1) throws IOException {
        // The section is added to whatever text is on disk, so a test that calls this twice first
        // writes back the text it saved earlier.
        Files.writeString(configFile(), Files.readString(configFile()) + "\nresource_pack:\n  enabled: true\n  url: '"
                + url + "'\n  sha1: '" + sha1 + "'\n  prompt: '&aPack'\n  required: true\n  join_delay_ticks: 20\n");
        server.dispatch(player, "scpreload");
    }

    /**
     * Matches any substring of any captured log line, so only a distinctive part of a warning is
     * needed.
     */
    boolean logged(String text) {
        return server.logs().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void joinUndiscoversBrokenRecipesAndOffersThePackAfterItsDelay() throws IOException {
        configurePack(URL, SHA1);
        // The prefix in key() puts this in the plug-in's namespace, but no recipe with this id is
        // registered, so the join should undiscover it.
        NamespacedKey broken = key("gone");
        NamespacedKey live = key("stone_to_slab");
        // Same path in another namespace; cleanup must leave it alone even though it also matches
        // no plug-in recipe.
        NamespacedKey foreign = new NamespacedKey("other", "gone");
        List.of(broken, live, foreign).forEach(player::discoverRecipe);
        // Firing the event directly reruns the join handling for the player already online; recipe
        // cleanup needs no tick.
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
        assertFalse(player.getDiscoveredRecipes().contains(broken));
        assertTrue(player.getDiscoveredRecipes().containsAll(List.of(live, foreign)));

        Player alex = server.join("Alex", false);
        // join_delay_ticks is 20, so nothing has gone out after 19 ticks and the pack arrives on
        // the 20th.
        server.tick(19);
        assertEquals(List.of(), alex.getResourcePacks());
        server.tick(1);
        // The configured prompt '&aPack' arrives with & turned into the § colour code.
        assertEquals(List.of(URL + " sha1=" + SHA1 + " prompt=§aPack required=true"), alex.getResourcePacks());
    }

    @Test
    void withNoCleanNamespacesAJoinStillOffersThePack() throws IOException {
        // An empty clean_namespaces list stops recipe cleanup, yet the pack offer still runs on
        // join.
        plugin.getConfig().set("clean_namespaces", List.of());
        plugin.saveConfig();
        configurePack(URL, SHA1);
        Player alex = server.join("Alex", false);
        server.tick(20);
        assertEquals(List.of(URL + " sha1=" + SHA1 + " prompt=§aPack required=true"), alex.getResourcePacks());
    }

    @Test
    void noPackWhenDisabledOrTheUrlIsInvalidAndABadSha1IsSentWithoutAHash() throws IOException {
        // With no resource_pack section at all, even 100 ticks send the op player nothing.
        server.tick(100);
        assertEquals(List.of(), player.getResourcePacks());

        // Kept so the invalid-url case can start again from the config without the first appended
        // section.
        String config = Files.readString(configFile());
        configurePack(URL, "not-a-sha1");
        assertTrue(logged("Invalid resource_pack.sha1"));
        Player alex = server.join("Alex", false);
        server.tick(20);
        // A malformed sha1 is only warned about; the pack is still sent, with no hash.
        assertEquals(List.of(URL + " sha1=none prompt=§aPack required=true"), alex.getResourcePacks());

        Files.writeString(configFile(), config);
        configurePack("not a url", SHA1);
        assertTrue(logged("resource_pack.url is empty or invalid"));
        Player bob = server.join("Bob", false);
        // An invalid url disables the offer entirely: nothing arrives even at five times the
        // delay.
        server.tick(100);
        assertEquals(List.of(), bob.getResourcePacks());
    }
}
