/*
 * Passes each uncancelled player chat message into the shared conversation history and asks the
 * model what to do about it. The request is built off the main thread, the HTTP call runs on the
 * client's pool, and the model's reply is handed back to the main server thread to be executed.
 */
package com.dranoto.aiserverhost.listener;

import com.dranoto.aiserverhost.AIServerHost;
import com.dranoto.aiserverhost.manager.IdleChatManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {
    private final AIServerHost plugin;

    public ChatListener(AIServerHost plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // At MONITOR priority this runs after other listeners, so a message they cancelled is
        // ignored here.
        if (event.isCancelled()) return;

        String playerName = event.getPlayer().getName();
        String message = event.getMessage();

        // Activity is recorded before the pause and offline checks, so the idle timer resets even
        // while the AI is not answering.
        plugin.getIdleChatManager().onChatActivity();

        if (plugin.getPauseManager().isPaused()) return;
        if (plugin.getDeepSeekClient().isApiOffline()) return;

        // The message is stored on the chat thread, but the async task below snapshots the history
        // later, so it may already include messages other players sent in the meantime.
        plugin.getContextManager().addUserMessage(playerName, message);

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String systemPrompt = IdleChatManager.getSystemPromptBase() +
                "\n\nCurrent online players: " + String.join(", ",
                    plugin.getServer().getOnlinePlayers().stream()
                        .map(p -> p.getName())
                        .toList()) +
                "\n\nRecent chat: the latest message from [" + playerName + "] in the conversation." +
                "\nAnalyze this message and decide if any action is needed. Respond in JSON format.";

            plugin.getDeepSeekClient().chat(
                plugin.getContextManager().getContextWithSystem(systemPrompt)
            ).thenAccept(response -> {
                // Null means the request failed; the client has already logged it.
                if (response == null) return;

                // thenAccept runs on the client's pool thread, so execution is moved back to the
                // main thread here.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getActionExecutor().executeAiResponse(response);
                });
            });
        });
    }
}
