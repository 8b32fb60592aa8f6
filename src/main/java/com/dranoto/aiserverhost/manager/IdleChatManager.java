/*
 * Runs a repeating main-thread timer that starts a conversation when at least minPlayers are
 * online and nobody has chatted for maxIdleTime seconds. lastChatTime is volatile because
 * ChatListener updates it through onChatActivity from async chat threads. When the chat is idle,
 * the timer resets the clock and appends a system instruction to the shared context. It then
 * requests a reply using the base prompt and executes that reply on the main thread. reload
 * cancels any running timer before starting a new one, and shutdown cancels it.
 */
package com.dranoto.aiserverhost.manager;

import com.dranoto.aiserverhost.AIServerHost;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class IdleChatManager {
    private final AIServerHost plugin;
    private boolean enabled;
    private int minPlayers;
    private int checkInterval;
    private int maxIdleTime;
    /**
     * -1 means no timer has been scheduled; reload and shutdown test it before cancelling.
     */
    private int taskId = -1;
    private volatile long lastChatTime;

    public IdleChatManager(AIServerHost plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Cancelling first keeps a single timer across reloads. Resetting lastChatTime makes a reload
     * count as chat activity, so the next idle trigger waits a full maxIdleTime.
     */
    public void reload() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
        this.enabled = plugin.getConfig().getBoolean("ai.idle-chat.enabled", true);
        this.minPlayers = plugin.getConfig().getInt("ai.idle-chat.min-players", 2);
        this.checkInterval = plugin.getConfig().getInt("ai.idle-chat.check-interval", 120);
        this.maxIdleTime = plugin.getConfig().getInt("ai.idle-chat.max-idle-time", 300);
        this.lastChatTime = System.currentTimeMillis();

        if (enabled) {
            startChecker();
        }
    }

    private void startChecker() {
        // Delay and period are seconds times 20 ticks: the default 120 gives 2400 ticks, and the
        // first check also comes after that delay.
        taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            List<? extends Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (players.size() < minPlayers) return;

            if (plugin.getPauseManager().isPaused()) return;

            long idleTime = System.currentTimeMillis() - lastChatTime;
            // With the defaults (300 s idle, checks every 120 s), chat that stops right after a
            // reload is seen at the 240 s check as not idle and at the 360 s check as idle. The
            // real gap can therefore exceed maxIdleTime by up to one interval.
            if (idleTime >= maxIdleTime * 1000L) {
                // The clock is reset before the request, so a slow or failed request cannot make
                // the next checks fire again straight away.
                onChatActivity();
                triggerIdleChat(players);
            }
        }, checkInterval * 20L, checkInterval * 20L).getTaskId();
    }

    public void onChatActivity() {
        lastChatTime = System.currentTimeMillis();
    }

    private void triggerIdleChat(List<? extends Player> players) {
        String playerNames = players.stream()
            .map(Player::getName)
            .collect(Collectors.joining(", "));

        // This instruction is stored in the history as a system message, so it stays in context
        // for later requests until trimmed.
        String systemPrompt = "The chat has been quiet for a while. Online players: " + playerNames +
            ". Pick one or more players to chat with. Start a friendly conversation or ask an interesting question. " +
            "Do NOT execute any commands. Just chat naturally. " +
            "Respond in JSON format: {\"action\": \"idle_chat\", \"message\": \"your message here (use @PlayerName to address specific players)\"}";

        plugin.getContextManager().addSystemMessage(systemPrompt);

        // Called on the main thread, but the HTTP work runs on the client's pool, so the timer
        // does not block. This path does not check isApiOffline.
        plugin.getDeepSeekClient().chat(
            plugin.getContextManager().getContextWithSystem(buildSystemPrompt())
        ).thenAccept(response -> {
            if (response == null) return;

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getActionExecutor().executeAiResponse(response);
                // The entry is logged after any non-null reply, whatever action that reply
                // contained.
                plugin.getLogManager().logWhataido("IDLE_CHAT", "AI initiated idle chat");
            });
        });
    }

    private String buildSystemPrompt() {
        return getSystemPromptBase();
    }

    /**
     * Static so ChatListener can build its prompt without an instance. ChatListener appends player
     * and chat details to this text, while the idle path sends it unchanged.
     */
    public static String getSystemPromptBase() {
        return "You are an AI server host for a Minecraft server. Your name is AIServerHost. " +
            "You monitor chat, mediate conflicts, and keep the community healthy. " +
            "You MUST respond in valid JSON format only. " +
            "Available actions:\n" +
            "1. {\"action\": \"chat\", \"message\": \"message\"} - Send a public chat message (use @PlayerName to mention)\n" +
            "2. {\"action\": \"ask_player\", \"target\": \"PlayerName\", \"message\": \"question\"} - Ask a player a question publicly\n" +
            "3. {\"action\": \"ask_witness\", \"target\": \"PlayerName\", \"message\": \"question\"} - Ask an online player for evidence/testimony\n" +
            "4. {\"action\": \"query_coreprotect\", \"query\": \"description of what to look up\"} - Query CoreProtect logs (3 days max)\n" +
            "5. {\"action\": \"punish\", \"target\": \"PlayerName\", \"duration_minutes\": 5, \"reason\": \"reason\"} - Punish a player (max 10 min direct)\n" +
            "6. {\"action\": \"request_ban\", \"target\": \"PlayerName\", \"duration_minutes\": 30, \"reason\": \"reason\"} - Request ban >10 min (logged for admin review, NOT auto-executed)\n" +
            "7. {\"action\": \"mediate\", \"message\": \"mediation message\"} - Mediate a conflict between players\n" +
            "8. {\"action\": \"pause\", \"duration_minutes\": 10} - Pause monitoring to save tokens\n" +
            "9. {\"action\": \"idle_chat\", \"message\": \"chat message\"} - Initiate casual conversation\n" +
            "10. {\"action\": \"no_action\"} - No action needed\n\n" +
            "FORBIDDEN actions (NEVER do these):\n" +
            "- Setting admin/op status\n" +
            "- Banning for more than 10 minutes directly (use request_ban instead)\n" +
            "- Shutting down the server\n" +
            "- Deleting chunks\n" +
            "- Filling blocks\n" +
            "- Giving items to players\n" +
            "- Executing arbitrary server commands\n\n" +
            "Rules:\n" +
            "- When conflict detected, gather evidence before punishing\n" +
            "- Ask witnesses for testimony\n" +
            "- Use CoreProtect queries to verify claims\n" +
            "- Only punish when evidence is sufficient\n" +
            "- Mediate conflicts calmly and fairly\n" +
            "- When chat is idle, you can start friendly conversations\n" +
            "- You can pause monitoring if chat is just casual and doesn't need supervision\n" +
            "- CoreProtect queries are limited to 3 days\n" +
            "- Maximum direct punishment is 10 minutes\n" +
            "- Punishments >10 minutes must be logged for admin review\n" +
            "- Always respond in valid JSON";
    }

    /**
     * Cancels the timer but leaves taskId unchanged.
     */
    public void shutdown() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }
}
