// Stand-in for the AdvancedBan plug-in: its tempban command kicks the player, if online, and tells the sender.
package stub.advancedban;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AdvancedBan extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2 || !args[1].matches("\\d+m")) {
            sender.sendMessage("Usage: /tempban <player> <minutes>m <reason...>");
            return true;
        }
        String minutes = args[1].substring(0, args[1].length() - 1);
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Player player = getServer().getPlayerExact(args[0]);
        if (player != null) {
            // The stub only kicks and keeps no ban, so the player can join again at once, unlike
            // AdvancedBan, which keeps them out until the ban ends.
            player.kickPlayer("You are banned for " + minutes + " minutes. Reason: " + reason);
        }
        sender.sendMessage(args[0] + " is banned for " + minutes + " minutes" + (player == null ? " (not online)" : "")
                + ". Reason: " + reason);
        return true;
    }
}
