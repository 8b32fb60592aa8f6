/*
 * Checks once, at construction, whether the AdvancedBan plugin is loaded, and if so lets callers
 * issue temporary bans. It builds a "tempban" console command and dispatches it on the main server
 * thread. When the plugin was absent, tempBan returns without doing anything.
 */
package com.dranoto.aiserverhost.util;

import com.dranoto.aiserverhost.AIServerHost;

import org.bukkit.Bukkit;

/**
 * AdvancedBan 惩罚桥接。
 * 允许 AI 通过控制台命令调用 AdvancedBan 来执行惩罚（如临时封禁）。
 */
public class AdvancedBanBridge {
    private final AIServerHost plugin;
    /**
     * Set only in checkAvailability during construction, so a plugin loaded or removed later is
     * not noticed.
     */
    private boolean enabled = false;

    public AdvancedBanBridge(AIServerHost plugin) {
        this.plugin = plugin;
        checkAvailability();
    }

    private void checkAvailability() {
        if (Bukkit.getPluginManager().getPlugin("AdvancedBan") != null) {
            this.enabled = true;
            plugin.getLogger().info("AdvancedBan detected - AI can issue punishments.");
        } else {
            plugin.getLogger().info("AdvancedBan not found - AI punishments will use kick as fallback.");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 通过控制台命令对指定玩家执行临时封禁。
     */
    public void tempBan(String playerName, int durationMinutes, String reason) {
        if (!enabled) return;
        // Names containing whitespace are refused because a space would shift the duration and
        // reason into other command arguments.
        if (playerName == null || playerName.isEmpty()
                || playerName.chars().anyMatch(Character::isWhitespace)) {
            plugin.getLogger().warning("Rejected tempban for invalid player name: " + playerName);
            return;
        }
        
        // Control characters become spaces and the result is trimmed; a null reason yields an
        // empty string, leaving a trailing space in the command.
        String reasonText = reason == null ? "" : reason.replaceAll("\\p{Cntrl}", " ").trim();
        String timeString = durationMinutes + "m";
        // For example, ("Steve", 30, "griefing") gives "tempban Steve 30m griefing".
        String command = "tempban " + playerName + " " + timeString + " " + reasonText;
        
        // 在主线程中以控制台身份执行命令
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        });
    }
}
