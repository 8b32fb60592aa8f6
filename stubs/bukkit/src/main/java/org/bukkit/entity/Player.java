// Stand-in for the Bukkit API: an online player, whose messages are shown on the server's output.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private volatile boolean op;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        server.show("[to " + name + "] " + message);
    }

    /** The permissions here all default to op: an op holds them, others don't. */
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void kickPlayer(String message) {
        server.show(name + " was kicked: " + message);
        server.quit(name);
    }
}
