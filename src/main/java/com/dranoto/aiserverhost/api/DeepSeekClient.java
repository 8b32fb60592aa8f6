/*
 * Sends chat-completion requests to a configurable HTTP endpoint on a small background thread pool
 * and returns the reply text through a CompletableFuture. reload reads the key, base URL, model
 * and timeout from the plugin config and clears the offline flag. chat posts the message list as
 * JSON and pulls out choices[0].message.content. A non-200 status, an I/O error or a malformed
 * reply completes the future with null rather than exceptionally. It also sets a shared volatile
 * offline flag that other code polls through isApiOffline, and a warning is broadcast only when
 * that flag was not already set.
 */
package com.dranoto.aiserverhost.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dranoto.aiserverhost.AIServerHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;

public class DeepSeekClient {
    private final AIServerHost plugin;
    private final Gson gson;
    private final ExecutorService executor;
    private String apiKey;
    private String baseUrl;
    private String model;
    private int timeout;
    /**
     * Pool threads write this and chat-event threads read it, so volatile makes the latest value
     * visible without locking.
     */
    private volatile boolean apiOffline = false;

    public DeepSeekClient(AIServerHost plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
        // At most three requests run at once and further ones queue. The threads are daemon
        // threads, so queued or running requests do not keep the JVM alive when the server stops.
        this.executor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "AIServerHost-API");
            t.setDaemon(true);
            return t;
        });
        reload();
    }

    /**
     * Clearing apiOffline here lets player chat reach the API again after a reload, even if the
     * last request failed. A request reads these fields when its task runs, not when chat was
     * called.
     */
    public void reload() {
        this.apiKey = plugin.getConfig().getString("api.key", "");
        this.baseUrl = plugin.getConfig().getString("api.base-url", "https://api.deepseek.com");
        this.model = plugin.getConfig().getString("api.model", "deepseek-chat");
        this.timeout = plugin.getConfig().getInt("api.timeout", 30);
        this.apiOffline = false;
    }

    /**
     * Waits up to 5 seconds for running requests to finish, then interrupts whatever is left.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    public CompletableFuture<String> chat(List<Map<String, String>> messages) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = URI.create(baseUrl + "/chat/completions").toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                // The timeout is in seconds: the default 30 becomes 30000 ms, applied separately
                // to connecting and to each read.
                connection.setConnectTimeout(timeout * 1000);
                connection.setReadTimeout(timeout * 1000);
                connection.setDoOutput(true);

                JsonObject body = new JsonObject();
                body.addProperty("model", model);

                JsonArray messagesArray = new JsonArray();
                // Only the role and content keys of each map are sent; any other keys are ignored.
                for (Map<String, String> msg : messages) {
                    JsonObject msgObj = new JsonObject();
                    msgObj.addProperty("role", msg.get("role"));
                    msgObj.addProperty("content", msg.get("content"));
                    messagesArray.add(msgObj);
                }
                body.add("messages", messagesArray);

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                    os.write(input);
                }

                // Only exactly 200 counts as success; any other code, even another 2xx, takes the
                // error path.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    String errorResponse = "";
                    // The error stream is null when the server sent no body
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                                errorStream, StandardCharsets.UTF_8))) {
                            StringBuilder sb = new StringBuilder();
                            String line;
                            // readLine drops line breaks, so a multi-line error body is logged as
                            // one joined line.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            errorResponse = sb.toString();
                        }
                    }
                    plugin.getLogger().warning("DeepSeek API error (code " + responseCode + "): " + errorResponse);
                    handleApiError();
                    return null;
                }

                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                }

                // A reply without "choices" makes getAsJsonArray return null, and an empty array
                // makes get(0) throw, so both end in the RuntimeException catch below instead of
                // escaping.
                JsonObject jsonResponse = JsonParser.parseString(response.toString()).getAsJsonObject();
                // A success clears the flag, so the next failure broadcasts the warning again.
                apiOffline = false;

                return jsonResponse
                        .getAsJsonArray("choices")
                        .get(0).getAsJsonObject()
                        .getAsJsonObject("message")
                        .get("content").getAsString();

            } catch (IOException | RuntimeException e) {
                // Because runtime failures are caught as well, callers never see an exceptional
                // future and only need to check for null.
                plugin.getLogger().warning("DeepSeek API request failed: " + e.getMessage());
                handleApiError();
                return null;
            }
        }, executor);
    }

    /**
     * This is called on a pool thread, so the broadcast is handed to the main server thread
     * through runTask. While the flag stays set, further failures only log.
     */
    private void handleApiError() {
        if (!apiOffline) {
            apiOffline = true;
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getServer().broadcastMessage(ChatColor.RED + "[AIServerHost] AI service is currently unavailable. Please try again later.");
            });
        }
    }

    /**
     * ChatListener stops sending while this is true. The flag is then cleared only by reload or by
     * a successful request from a caller that does not check it, such as the idle-chat timer.
     */
    public boolean isApiOffline() {
        return apiOffline;
    }
}
