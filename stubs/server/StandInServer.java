// Stand-in for the Bukkit server that loads this plug-in: it reads `main:` from plugin.yml,
// creates that class and enables it as a server does, then sends the title given on the command
// line through the plug-in's getter to a stand-in player that prints what it received.
// Usage: StandInServer <player> <title> <subtitle> <fadeIn> <stay> <fadeOut>
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.taltavik.sircore.SirCore;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {

    public static JavaPlugin enable() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        String main = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("main:")) {
                    // Unlike Bukkit, which parses plugin.yml as YAML, this takes the raw text
                    // after main:, including quotes.
                    main = line.substring("main:".length()).trim();
                }
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        SirCore plugin = (SirCore) enable();
        String name = args[0];
        Player player = (title, subtitle, fadeIn, stay, fadeOut) -> System.out.println(
                name + ": title \"" + title + "\" subtitle \"" + subtitle + "\" ("
                        + fadeIn + "/" + stay + "/" + fadeOut + ")");
        plugin.getTitleMain().send(player, args[1], args[2],
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
    }

}
