// Stand-in for a Bukkit server's console: java -jar bukkit-server.jar <plug-in jars...>, run in the server's folder.
// Reads lines until "stop": join <name>, op <name>, quit <name>, "<name>: <text>" (chat, or a /command), or a
// console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.entity.Player;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."), 50);
        server.loadPlugins(Arrays.stream(args).map(File::new).toArray(File[]::new));
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+", 2);
            try {
                if (words.length == 2 && words[0].matches("join|op")) {
                    server.join(words[1], words[0].equals("op"));
                } else if (words.length == 2 && words[0].equals("quit")) {
                    server.quit(words[1]);
                } else if (words.length == 2 && words[0].endsWith(":")) {
                    String name = words[0].substring(0, words[0].length() - 1);
                    Player player = server.getPlayerExact(name);
                    if (player == null) {
                        System.out.println(name + " is not online");
                    } else {
                        server.chat(player, words[1]);
                    }
                } else if (!words[0].isEmpty()) {
                    String command = line.trim();
                    server.sync(() -> server.dispatchCommand(server.getConsoleSender(), command));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
