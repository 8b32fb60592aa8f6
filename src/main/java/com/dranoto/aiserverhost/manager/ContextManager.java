/*
 * Keeps the model's conversation memory as a bounded rolling list of role/content maps. Every
 * public method is synchronized on the instance, so chat threads, API threads and the main thread
 * can add to it at the same time. When the size exceeds max-context (default 100), the oldest
 * entries are dropped. getContextWithSystem puts a fresh system prompt first for each request
 * without storing that prompt in the history.
 */
package com.dranoto.aiserverhost.manager;

import com.dranoto.aiserverhost.AIServerHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContextManager {
    private final AIServerHost plugin;
    private final LinkedList<Map<String, String>> contextHistory;
    /**
     * With a value of 0 or less, trim empties the history after every add, so requests carry only
     * the system prompt.
     */
    private int maxContext;

    public ContextManager(AIServerHost plugin) {
        this.plugin = plugin;
        this.contextHistory = new LinkedList<>();
        reload();
    }

    public void reload() {
        this.maxContext = plugin.getConfig().getInt("ai.max-context", 100);
    }

    public synchronized void addUserMessage(String playerName, String message) {
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("role", "user");
        // All players share the "user" role, so the speaker's name goes into the text, giving for
        // example "[Player1]: hello".
        msg.put("content", "[" + playerName + "]: " + message);
        contextHistory.addLast(msg);
        trim();
    }

    public synchronized void addAssistantMessage(String message) {
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("role", "assistant");
        msg.put("content", message);
        contextHistory.addLast(msg);
        trim();
    }

    public synchronized void addSystemMessage(String message) {
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("role", "system");
        msg.put("content", message);
        contextHistory.addLast(msg);
        trim();
    }

    /**
     * Tool output is sent under the user role, marked only by this prefix.
     */
    public synchronized void addToolResult(String result) {
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("role", "user");
        msg.put("content", "[System/Tool Result]: " + result);
        contextHistory.addLast(msg);
        trim();
    }

    /**
     * Runs only from synchronized methods, so it holds the instance lock. Lowering max-context
     * through reload takes effect on the next add, not immediately.
     */
    private void trim() {
        while (contextHistory.size() > maxContext) {
            contextHistory.removeFirst();
        }
    }

    public synchronized List<Map<String, String>> getContextWithSystem(String systemPrompt) {
        List<Map<String, String>> result = new ArrayList<>();

        Map<String, String> systemMsg = new LinkedHashMap<>();
        systemMsg.put("role", "system");
        systemMsg.put("content", systemPrompt);
        result.add(systemMsg);

        // The returned list is new, so later adds do not change it, but its maps are the same
        // objects held in the history.
        result.addAll(contextHistory);
        return result;
    }

    public synchronized void clear() {
        contextHistory.clear();
    }

    public synchronized int size() {
        return contextHistory.size();
    }
}
