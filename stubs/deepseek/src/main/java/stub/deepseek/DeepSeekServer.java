// Stand-in for the DeepSeek chat-completions API: java -jar deepseek.jar <port> listens on 127.0.0.1 and answers
// POST /chat/completions with one action JSON, chosen from the request's last message by the rules in the README.
package stub.deepseek;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DeepSeekServer {
    private static final String TOOL_RESULT = "[System/Tool Result]:";

    private DeepSeekServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DeepSeekServer::handle);
        server.start();
        System.out.println("DeepSeek stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        JsonObject body = new JsonObject();
        if (!exchange.getRequestURI().getPath().equals("/chat/completions")) {
            code = 404;
            body.add("error", error("Not found"));
        } else if (auth == null || !auth.matches("Bearer \\S+")) {
            code = 401;
            body.add("error", error("Authentication Fails, no API key given"));
        } else {
            // Only messages is read; model, stream and the other request fields are ignored, so a
            // streaming request still gets one plain JSON body rather than the real API's event
            // stream.
            JsonArray messages = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("messages");
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // The content comes from fixed keyword rules applied to the last message alone, always
            // as one action JSON in a json code fence, where the real API returns model-written
            // text; the response also leaves out fields the real API sends, such as id, model,
            // finish_reason and usage.
            message.addProperty("content", "```json\n" + answer(last.get("role").getAsString(), last.get("content").getAsString()) + "\n```");
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            body.add("choices", choices);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    /** The action for the last message: the first rule that matches. */
    static JsonObject answer(String role, String content) {
        JsonObject action = new JsonObject();
        Matcher chat = Pattern.compile("\\[(\\w+)]: (.*)", Pattern.DOTALL).matcher(content);
        String speaker = chat.matches() ? chat.group(1) : "";
        String text = chat.matches() ? chat.group(2) : content;
        String player;
        if (role.equals("system")) {
            Matcher online = Pattern.compile("Online players: ([^.]*)\\.").matcher(content);
            String names = online.find() ? "@" + online.group(1).replace(", ", ", @") : "everyone";
            put(action, "idle_chat", "message", "Hey " + names + "! It's quiet here. What are you all building?");
        } else if (content.startsWith(TOOL_RESULT)) {
            put(action, "chat", "message", "I checked the logs: " + content.substring(TOOL_RESULT.length()).trim());
        } else if (has(text, "grief")) {
            put(action, "query_coreprotect", "query", text);
        } else if ((player = after(text, "witness")) != null) {
            put(action, "ask_witness", "target", player);
            action.addProperty("message", "What did you see happen?");
        } else if ((player = after(text, "ban")) != null) {
            put(action, "request_ban", "target", player);
            action.addProperty("duration_minutes", number(text, 30));
            action.addProperty("reason", text);
        } else if ((player = after(text, "kick|punish")) != null) {
            put(action, "punish", "target", player);
            action.addProperty("duration_minutes", number(text, 5));
            action.addProperty("reason", text);
        } else if (has(text, "fight")) {
            put(action, "mediate", "message", "@" + speaker + ", let's calm down and talk this through fairly.");
        } else if (has(text, "afk|brb")) {
            action.addProperty("action", "pause");
            action.addProperty("duration_minutes", number(text, 10));
        } else if (text.trim().endsWith("?")) {
            put(action, "ask_player", "target", speaker);
            action.addProperty("message", "Good question! Can you tell me a bit more about what you need?");
        } else if (has(text, "hello")) {
            put(action, "chat", "message", "Hello @" + speaker + "! Welcome.");
        } else {
            action.addProperty("action", "no_action");
        }
        return action;
    }

    private static void put(JsonObject action, String name, String key, String value) {
        action.addProperty("action", name);
        action.addProperty(key, value);
    }

    private static boolean has(String text, String words) {
        return Pattern.compile("(?i)" + words).matcher(text).find();
    }

    /** The word after the keyword (empty when there is none), or null without the keyword. */
    private static String after(String text, String keywords) {
        Matcher m = Pattern.compile("(?i)\\b(?:" + keywords + ")\\b\\s*(\\w*)").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int number(String text, int def) {
        Matcher m = Pattern.compile("\\d{1,9}").matcher(text);
        return m.find() ? Integer.parseInt(m.group()) : def;
    }
}
