/*
 * Turns a model reply into an in-game effect. executeAiResponse removes Markdown code fences and
 * parses the reply as a JSON object. If parsing fails, it wraps the raw text as a chat action. It
 * then dispatches on the "action" field to one handler, and finally appends the raw reply to the
 * conversation context. Most handlers broadcast to every player and log through the log manager.
 * The CoreProtect query handler closes a loop: it runs the query off the main thread, stores the
 * result as a tool message, asks the chat client for the next step, and feeds that reply back into
 * executeAiResponse on the main thread.
 */
package com.dranoto.aiserverhost.action;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dranoto.aiserverhost.AIServerHost;
import com.dranoto.aiserverhost.util.AdvancedBanBridge;
import com.dranoto.aiserverhost.util.CoreProtectBridge;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ActionExecutor {
    
    private final AIServerHost plugin;
    
    public ActionExecutor(AIServerHost plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Expects a non-null reply, because trim is called on it directly.
     */
    public void executeAiResponse(String response) {
        JsonObject json;
        try {
            // Strip Markdown code fences around the JSON
            String cleanResponse = response.trim();
            // The prefix lengths are 7 for "```json" and 3 for "```". For example,
            // "```json\n{\"action\":\"chat\"}\n```" becomes "\n{\"action\":\"chat\"}\n" after both
            // cuts, and the trim below then leaves bare JSON.
            if (cleanResponse.startsWith("```json")) {
                cleanResponse = cleanResponse.substring(7);
            } else if (cleanResponse.startsWith("```")) {
                cleanResponse = cleanResponse.substring(3);
            }
            if (cleanResponse.endsWith("```")) {
                cleanResponse = cleanResponse.substring(0, cleanResponse.length() - 3);
            }
            cleanResponse = cleanResponse.trim();
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, such as an array or a bare number, so that case also takes the chat
            // fallback.
            json = JsonParser.parseString(cleanResponse).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            plugin.getLogger().warning("AI response was not valid JSON, treating as chat: " + response);
            // The fallback message is the original reply, including any fences, not the stripped
            // text.
            json = new JsonObject();
            json.addProperty("action", "chat");
            json.addProperty("message", response);
        }
        
        // A reply without an "action" field is handled as no_action.
        String action = json.has("action") ? json.get("action").getAsString() : "no_action";
        
        switch (action) {
            case "chat":
                executeChat(json);
                break;
            case "ask_player":
                executeAskPlayer(json);
                break;
            case "ask_witness":
                executeAskWitness(json);
                break;
            case "query_coreprotect":
                executeQueryCoreProtect(json);
                break;
            case "punish":
                executePunish(json);
                break;
            case "request_ban":
                executeRequestBan(json);
                break;
            case "mediate":
                executeMediate(json);
                break;
            case "pause":
                executePause(json);
                break;
            case "idle_chat":
                executeIdleChat(json);
                break;
            case "no_action":
                plugin.getLogManager().logWhataido("NO_ACTION", "AI decided no action needed");
                break;
            default:
                plugin.getLogger().warning("Unknown AI action: " + action);
                break;
        }
        
        // The raw reply is stored after the handler returns, whatever the action was, including
        // unknown ones. For a CoreProtect query this runs before the asynchronous task adds its
        // tool result, so the context holds this reply first and the result after it.
        plugin.getContextManager().addAssistantMessage(response);
    }
    
    private void executeChat(JsonObject json) {
        // A missing or empty message makes this a silent no-op.
        String message = json.has("message") ? json.get("message").getAsString() : "";
        if (!message.isEmpty()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §f" + message);
            plugin.getLogManager().logWhataido("CHAT", message);
        }
    }
    
    private void executeAskPlayer(JsonObject json) {
        String target = json.has("target") ? json.get("target").getAsString() : "";
        String message = json.has("message") ? json.get("message").getAsString() : "";
        
        // Both a target and a message are required; otherwise nothing is broadcast or logged.
        if (!target.isEmpty() && !message.isEmpty()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §e@" + target + " §f" + message);
            plugin.getLogManager().logWhataido("ASK_PLAYER", "Asked " + target + ": " + message);
        }
    }
    
    private void executeAskWitness(JsonObject json) {
        String target = json.has("target") ? json.get("target").getAsString() : "";
        String message = json.has("message") ? json.get("message").getAsString() : "";
        
        if (!target.isEmpty() && !message.isEmpty()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §e@" + target + " §f(Witness) " + message);
            plugin.getLogManager().logWhataido("ASK_WITNESS", "Asked witness " + target + ": " + message);
        }
    }
    
    private void executeQueryCoreProtect(JsonObject json) {
        String query = json.has("query") ? json.get("query").getAsString() : "";
        // A missing query returns without any broadcast or log entry.
        if (query.isEmpty()) return;
        
        CoreProtectBridge cp = plugin.getCoreProtectBridge();
        if (!cp.isEnabled()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §cCoreProtect is not available.");
            plugin.getLogManager().logWhataido("QUERY_COREPROTECT", "Failed: CoreProtect not available");
            return;
        }
        
        // The query runs off the main thread. Its result is logged and added to the context before
        // the follow-up request, so that request sees it.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String result = cp.query(query);
            plugin.getLogManager().logWhataido("QUERY_COREPROTECT", "Query: " + query + " | Result: " + result);
            
            plugin.getContextManager().addToolResult("CoreProtect query result for '" + query + "': " + result);
            
            plugin.getDeepSeekClient().chat(
                plugin.getContextManager().getContextWithSystem(
                    "CoreProtect query result has been received. Analyze it and decide next action. Respond in JSON format."
                )
            ).thenAccept(aiResponse -> {
                // A null reply ends the loop silently. Otherwise the Bukkit calls in
                // executeAiResponse are moved back to the main thread with runTask.
                if (aiResponse != null) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getActionExecutor().executeAiResponse(aiResponse);
                    });
                }
            });
        });
    }
    
    private void executePunish(JsonObject json) {
        String target = json.has("target") ? json.get("target").getAsString() : "";
        // Defaults are 5 minutes and a generic reason when the fields are absent.
        int duration = json.has("duration_minutes") ? json.get("duration_minutes").getAsInt() : 5;
        String reason = json.has("reason") ? json.get("reason").getAsString() : "Rule violation";
        
        // Clamped into 1..max before the target is checked. For example, 30 with the default max
        // of 10 becomes 10, and 0 or a negative value becomes 1.
        int maxDuration = plugin.getConfig().getInt("punishment.max-direct-duration", 10);
        if (duration > maxDuration) {
            duration = maxDuration;
        }
        if (duration < 1) {
            duration = 1;
        }
        
        if (target.isEmpty()) return;
        
        // Requires an exact online name match; an offline or misspelled target gets a broadcast
        // notice and no punishment.
        Player targetPlayer = Bukkit.getPlayerExact(target);
        if (targetPlayer == null) {
            Bukkit.broadcastMessage("§b[AIServerHost] §cPlayer " + target + " is not online.");
            return;
        }
        
        AdvancedBanBridge ab = plugin.getAdvancedBanBridge();
        // Uses a temporary ban when the ban bridge is enabled. The kick fallback only disconnects
        // the player, and the duration appears only in the messages.
        if (ab.isEnabled()) {
            ab.tempBan(target, duration, reason);
            Bukkit.broadcastMessage("§b[AIServerHost] §e" + target + " §chas been temporarily banned for " + duration + " minutes. Reason: " + reason);
            plugin.getLogManager().logWhataido("PUNISH", "Temp-banned " + target + " for " + duration + " min: " + reason);
        } else {
            targetPlayer.kickPlayer("§cYou have been kicked by AIServerHost for " + duration + " minutes. Reason: " + reason);
            Bukkit.broadcastMessage("§b[AIServerHost] §e" + target + " §chas been kicked. Reason: " + reason);
            plugin.getLogManager().logWhataido("PUNISH", "Kicked " + target + " (AdvancedBan not available): " + reason);
        }
    }
    
    private void executeRequestBan(JsonObject json) {
        String target = json.has("target") ? json.get("target").getAsString() : "";
        // Defaults to 30 minutes. No clamp or online check is applied because nothing is executed
        // here; the request is only recorded for admin review.
        int duration = json.has("duration_minutes") ? json.get("duration_minutes").getAsInt() : 30;
        String reason = json.has("reason") ? json.get("reason").getAsString() : "Severe rule violation";
        
        if (target.isEmpty()) return;
        
        plugin.getLogManager().logSeverePunishment(target, duration, reason);
        
        Bukkit.broadcastMessage("§b[AIServerHost] §e⚠ A severe punishment has been requested for §c" + target + "§e (" + duration + " min). Logged for admin review.");
        plugin.getLogManager().logWhataido("REQUEST_BAN", "Requested ban for " + target + " for " + duration + " min: " + reason + " (NOT auto-executed, logged for admin review)");
    }
    
    private void executeMediate(JsonObject json) {
        String message = json.has("message") ? json.get("message").getAsString() : "";
        if (!message.isEmpty()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §6⚖ " + message);
            plugin.getLogManager().logWhataido("MEDIATE", message);
        }
    }
    
    private void executePause(JsonObject json) {
        // Defaults to 10 minutes and is capped at the pause manager's maximum before pausing, so
        // the broadcast shows the capped value.
        int duration = json.has("duration_minutes") ? json.get("duration_minutes").getAsInt() : 10;
        duration = Math.min(duration, plugin.getPauseManager().getMaxPauseDuration());
        plugin.getPauseManager().pause(duration);
        Bukkit.broadcastMessage("§b[AIServerHost] §7AI monitoring paused for " + duration + " minutes.");
    }
    
    private void executeIdleChat(JsonObject json) {
        // Same output format as chat, but logged under IDLE_CHAT so idle messages can be told
        // apart in the log.
        String message = json.has("message") ? json.get("message").getAsString() : "";
        if (!message.isEmpty()) {
            Bukkit.broadcastMessage("§b[AIServerHost] §f" + message);
            plugin.getLogManager().logWhataido("IDLE_CHAT", message);
        }
    }
}
