// The stand-in server's start: does the host's part for the plug-in and no more. Loads it through plugin.yml in the
// folder run/, enables it, lets one op player join, then runs each line of standard input as a command that player
// types, printing what the plug-in sends and logs. End of input disables the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.bukkit.entity.Player;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.loadPlugin();
        server.enable();
        Player player = server.join("Admin", true);
        server.tick(100);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                server.dispatch(player, line);
                server.tick(20);
            }
        }
        server.disable();
    }
}
