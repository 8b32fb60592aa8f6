package com.dranoto.aiserverhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AIServerHost in the stand-in server, with a fake DeepSeek that answers a player's line with the line itself. */
class AIServerHostTest {
    /**
     * A fresh server folder for each test; the plug-in's files live under plugins/AIServerHost in
     * it.
     */
    @TempDir
    File folder;
    /**
     * Every request body the fake received, with its URI path and Authorization header added, so
     * tests can check model, prompt and context. A copy-on-write list, because the fake's handler
     * thread adds while the test thread reads.
     */
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /**
     * Replies handed out in order, one per request; once it is empty the fake falls back to
     * echoing.
     */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Messages of the plug-in's logger, collected by the handler that start installs.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * Read on the fake's thread when it answers, hence volatile; a test sets 500 to make every
     * later API call fail.
     */
    private volatile int status = 200;
    private HttpServer fake;
    private Server server;
    private AIServerHost plugin;
    private Path data;

    @BeforeEach
    void startFake() throws Exception {
        // Port 0 lets the system pick a free port on loopback; start reads it back to build the
        // base-url.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            request.addProperty("path", exchange.getRequestURI().getPath());
            request.addProperty("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            requests.add(request);
            // The echo uses the last message, which carries the player's line as "[name]: text".
            String last = lastMessage(request).get("content").getAsString();
            JsonObject message = new JsonObject();
            // Example: "[Steve]: hi" has "]: " at index 6, so 6 + 3 = 9 and the answer is "hi".
            // The idle-chat test queues its answer because its last message is a system prompt.
            message.addProperty("content", answers.isEmpty() ? last.substring(last.indexOf("]: ") + 3) : answers.poll());
            // Gson's toString escapes the content, so any text the echo returns still yields a
            // valid choices[0].message.content body.
            byte[] body = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            // The same body is sent whatever the status, so under 500 the plug-in must go by the
            // code, not by the body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        // Computed here and only used after start, which creates the folder or lets the plug-in do
        // so.
        data = folder.toPath().resolve("plugins/AIServerHost");
    }

    @AfterEach
    void stop() {
        // A test that stops the server itself sets it to null so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
        fake.stop(0);
    }

    /** Starts the server with AIServerHost and the named stand-in plug-ins; config, if given, follows the fake's api keys. */
    private void start(String config, String... stubs) throws Exception {
        // With null no config is written and the plug-in writes its own defaults; otherwise the
        // file exists before plug-ins load, so onEnable reads the fake's URL and key. The given
        // text follows the api block, for example "ai:\n  max-context: 3\n".
        if (config != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.yml"), "api:\n  key: test-key\n  base-url: http://127.0.0.1:"
                    + fake.getAddress().getPort() + "\n" + config);
        }
        // The plug-in's own build comes first, then each stub jar; "CoreProtect" becomes
        // stubs/coreprotect/target/CoreProtect.jar.
        File[] files = new File[stubs.length + 1];
        files[0] = new File("target/classes");
        for (int i = 0; i < stubs.length; i++) {
            files[i + 1] = new File("stubs/" + stubs[i].toLowerCase() + "/target/" + stubs[i] + ".jar");
        }
        // A tick lasts 1 ms instead of 50, so the plug-in's scheduled tasks come round 50 times
        // sooner than on a real server.
        server = new Server(folder, 1);
        server.loadPlugins(files);
        server.enablePlugins();
        plugin = (AIServerHost) server.getPluginManager().getPlugin("AIServerHost");
        // Attached only after enablePlugins, so anything logged during onEnable is not collected.
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /**
     * The final entry of the messages array; an empty array would throw.
     */
    private static JsonObject lastMessage(JsonObject request) {
        JsonArray messages = request.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /**
     * Commands run on the main thread as on a real server; sync also makes the call wait until the
     * command is done.
     */
    private void console(String command) {
        server.sync(() -> server.dispatchCommand(server.getConsoleSender(), command));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then checks once more, so
        // a timeout fails the test on that last check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the line, then for the main-thread task that showed it to end. */
    private void awaitShown(String text) throws InterruptedException {
        await(() -> shownCount(text) > 0);
        server.sync(() -> null);
    }

    private long shownCount(String text) {
        // Counts every shown line that contains the text, so a prefix such as "[to Steve]" or a
        // colour code may stand around it.
        return server.shown.stream().filter(line -> line.contains(text)).count();
    }

    private String file(String name) {
        try {
            return Files.readString(data.resolve(name));
        } catch (IOException e) {
            // Wrapped unchecked so file can be read inside await's BooleanSupplier lambdas, which
            // cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void startWritesDefaultsAndFilesAndStopEndsTimerAndApiThreads() throws Exception {
        // No config is passed, so the defaults are written with the DeepSeek URL and an empty key,
        // and neither optional bridge finds its plug-in.
        start(null);
        assertTrue(file("config.yml").contains("max-context: 100"));
        assertTrue(Files.exists(data.resolve("whataido.yml")) && Files.exists(data.resolve("log.yml")));
        assertFalse(plugin.getCoreProtectBridge().isEnabled() || plugin.getAdvancedBanBridge().isEnabled());
        // Right after start a single task is pending: the timer that stop must end.
        assertEquals(1, server.getScheduler().getPendingTasks().size());

        // Points the written defaults at the fake and fills the empty key so the reload below
        // reaches it.
        Files.writeString(data.resolve("config.yml"), file("config.yml")
                .replace("https://api.deepseek.com", "http://127.0.0.1:" + fake.getAddress().getPort()).replace("key: \"\"", "key: k"));
        console("aiserverhost reload");
        server.chat(server.join("Steve", false), "{\"action\":\"no_action\"}");
        // Two context entries: the player's line and the echoed no_action answer.
        await(() -> plugin.getContextManager().size() == 2);
        assertEquals(1, requests.size());
        // Kept before server is set to null so the pending tasks can still be checked after the
        // stop.
        BukkitScheduler scheduler = server.getScheduler();
        server.stop();
        server = null;
        // The plug-in's API thread is recognised by its name and must be gone after the stop.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AIServerHost-API")));
        assertEquals(List.of(), scheduler.getPendingTasks());
    }

    @Test
    void commandIsForAdminsAndReloadClearsTheOfflineFlag() throws Exception {
        start("");
        Player steve = server.join("Steve", false);
        // Steve joined as a non-op, so the reload is refused.
        server.chat(steve, "/aiserverhost reload");
        awaitShown("[to Steve] §cYou don't have permission to use this command.");
        console("aiserverhost");
        awaitShown("§eAIServerHost v1.0.0");
        awaitShown("§e/aiserverhost reload - Reload configuration");

        // The first failed call shows the notice, logs the code and marks the service offline;
        // after that, chat is neither sent nor added to the context.
        status = 500;
        server.chat(steve, "{\"action\":\"chat\",\"message\":\"hi\"}");
        awaitShown("AI service is currently unavailable");
        assertTrue(logged.stream().anyMatch(w -> w.startsWith("DeepSeek API error (code 500)")));
        int context = plugin.getContextManager().size();
        server.chat(steve, "still there?");
        assertEquals(context, plugin.getContextManager().size());
        // Gives a stray second request time to reach the fake before asserting that none came.
        Thread.sleep(100);
        assertEquals(1, requests.size());
        assertEquals(1, shownCount("AI service is currently unavailable"));

        status = 200;
        // An op's reload clears the offline flag, so the next line is sent again.
        server.chat(server.join("Admin", true), "/aiserverhost reload");
        awaitShown("[to Admin] §aAIServerHost configuration reloaded.");
        server.chat(steve, "{\"action\":\"chat\",\"message\":\"back\"}");
        awaitShown("§b[AIServerHost] §fback");

        // With the fake gone the request fails to connect, which takes the "request failed" path
        // and shows the notice a second time.
        fake.stop(0);
        server.chat(steve, "anyone?");
        await(() -> shownCount("AI service is currently unavailable") == 2);
        assertTrue(logged.stream().anyMatch(w -> w.startsWith("DeepSeek API request failed")));
    }

    @Test
    void chatLineIsSentWithPromptAndContextAndTheAnswerCarriedOut() throws Exception {
        start("");
        server.join("Alex", false);
        server.chat(server.join("Steve", false), "{\"action\":\"chat\",\"message\":\"Hi all\"}");
        awaitShown("§b[AIServerHost] §fHi all");
        JsonObject request = requests.get(0);
        assertEquals("/chat/completions", request.get("path").getAsString());
        assertEquals("Bearer test-key", request.get("auth").getAsString());
        assertEquals("deepseek-chat", request.get("model").getAsString());
        String system = request.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
        // The current line goes only into the last user message; the system prompt mentions its
        // sender but not its text.
        assertTrue(system.contains("Available actions") && system.contains("Current online players: Alex, Steve")
                && system.contains("Recent chat: the latest message from [Steve]") && !system.contains("Hi all"));
        assertEquals("[Steve]: {\"action\":\"chat\",\"message\":\"Hi all\"}", lastMessage(request).get("content").getAsString());
    }

    @Test
    void actionsAreBroadcastLoggedAndKeptAsContext() throws Exception {
        start("");
        Player steve = server.join("Steve", false);
        // Map.of iterates in no fixed order, which is harmless because each entry waits for its
        // own line before the next is sent. Fenced JSON and plain words both end up shown as chat.
        Map<String, String> shown = Map.of(
                "{\"action\":\"ask_player\",\"target\":\"Steve\",\"message\":\"why?\"}", "§b[AIServerHost] §e@Steve §fwhy?",
                "{\"action\":\"ask_witness\",\"target\":\"Alex\",\"message\":\"seen it?\"}", "§b[AIServerHost] §e@Alex §f(Witness) seen it?",
                "{\"action\":\"mediate\",\"message\":\"calm down\"}", "§b[AIServerHost] §6⚖ calm down",
                "{\"action\":\"idle_chat\",\"message\":\"quiet today\"}", "§b[AIServerHost] §fquiet today",
                "```json\n{\"action\":\"chat\",\"message\":\"fenced\"}\n```", "§b[AIServerHost] §ffenced",
                "just some words", "§b[AIServerHost] §fjust some words");
        for (Map.Entry<String, String> action : shown.entrySet()) {
            server.chat(steve, action.getKey());
            awaitShown(action.getValue());
        }
        // no_action shows nothing, so the record file is what shows it was handled.
        server.chat(steve, "{\"action\":\"no_action\"}");
        await(() -> file("whataido.yml").contains("NO_ACTION"));
        server.chat(steve, "{\"action\":\"dance\"}");
        await(() -> logged.contains("Unknown AI action: dance"));
        // Every answer is kept as an assistant message, including no_action and the unknown dance:
        // 6 + 2 = 8.
        await(() -> plugin.getContextManager().getContextWithSystem("").stream()
                .filter(m -> m.get("role").equals("assistant")).count() == shown.size() + 2);
        assertTrue(file("whataido.yml").contains("action: MEDIATE"));
    }

    @Test
    void coreProtectResultIsAddedAndTheAiAskedAgain() throws Exception {
        start("", "CoreProtect");
        // The first answer asks for a CoreProtect query, and the second is the reply after the
        // plug-in has sent the query result back.
        answers.add("{\"action\":\"query_coreprotect\",\"query\":\"who broke Steve's house\"}");
        answers.add("{\"action\":\"chat\",\"message\":\"Alex did it\"}");
        server.chat(server.join("Steve", false), "who griefed me?");
        awaitShown("§b[AIServerHost] §fAlex did it");
        // The second request ends with the tool result, in the text of the CoreProtect stub's
        // answer.
        assertEquals("[System/Tool Result]: CoreProtect query result for 'who broke Steve's house': CoreProtect query executed for: "
                + "who broke Steve's house. Results limited to 3 days as per policy.", lastMessage(requests.get(1)).get("content").getAsString());
    }

    @Test
    void coreProtectAbsentIsSaid() throws Exception {
        start("");
        server.chat(server.join("Steve", false), "{\"action\":\"query_coreprotect\",\"query\":\"x\"}");
        awaitShown("§b[AIServerHost] §cCoreProtect is not available.");
        // Without CoreProtect the plug-in answers by itself and does not ask the AI again.
        assertEquals(1, requests.size());
    }

    @Test
    void punishGoesToAdvancedBanWithTheDurationHeld() throws Exception {
        start("", "AdvancedBan");
        Player steve = server.join("Steve", false);
        server.join("Alex", false);
        // 99 minutes are cut to 10; the kick text comes from the AdvancedBan stub's tempban
        // command.
        server.chat(steve, "{\"action\":\"punish\",\"target\":\"Alex\",\"duration_minutes\":99,\"reason\":\"spam\"}");
        awaitShown("Alex was kicked: You are banned for 10 minutes. Reason: spam");
        awaitShown("§b[AIServerHost] §eAlex §chas been temporarily banned for 10 minutes. Reason: spam");
        assertNull(server.getPlayerExact("Alex"));
        // The stub does not keep bans, so Alex can join again; a duration of 0 is raised to 1 and
        // the missing reason becomes "Rule violation".
        server.join("Alex", false);
        server.chat(steve, "{\"action\":\"punish\",\"target\":\"Alex\",\"duration_minutes\":0}");
        awaitShown("Alex was kicked: You are banned for 1 minutes. Reason: Rule violation");
    }

    @Test
    void punishWithoutAdvancedBanKicksAndAnOfflineTargetIsSaid() throws Exception {
        start("");
        Player steve = server.join("Steve", false);
        server.join("Alex", false);
        // Bob never joined, so the punishment is refused with a notice.
        server.chat(steve, "{\"action\":\"punish\",\"target\":\"Bob\"}");
        awaitShown("§b[AIServerHost] §cPlayer Bob is not online.");
        server.chat(steve, "{\"action\":\"punish\",\"target\":\"Alex\",\"reason\":\"spam\"}");
        // Without AdvancedBan the plug-in kicks on its own, naming 5 minutes when no duration is
        // given.
        awaitShown("Alex was kicked: §cYou have been kicked by AIServerHost for 5 minutes. Reason: spam");
        await(() -> file("whataido.yml").contains("Kicked Alex (AdvancedBan not available): spam"));
    }

    @Test
    void requestBanIsLoggedForReviewNotCarriedOut() throws Exception {
        start("", "AdvancedBan");
        server.join("Bob", false);
        server.chat(server.join("Steve", false), "{\"action\":\"request_ban\",\"target\":\"Bob\",\"duration_minutes\":60,\"reason\":\"x-ray\"}");
        awaitShown("§b[AIServerHost] §e⚠ A severe punishment has been requested for §cBob§e (60 min). Logged for admin review.");
        // The request is stored under punishments in log.yml with player, duration and reason, and
        // Bob stays online.
        assertTrue(file("log.yml").matches("(?s)punishments:.*player: Bob\n.*duration-minutes: 60\n.*reason: x-ray\n.*"));
        assertNotNull(server.getPlayerExact("Bob"));
    }

    @Test
    void pauseIsHeldToTheMaximumAndEndsByItselfOrOnResume() throws Exception {
        // max-pause-duration 1 caps the requested 60 minutes to 1.
        start("ai:\n  max-pause-duration: 1\n");
        Player steve = server.join("Steve", false);
        server.chat(steve, "{\"action\":\"pause\",\"duration_minutes\":60}");
        awaitShown("§b[AIServerHost] §7AI monitoring paused for 1 minutes.");
        assertTrue(plugin.getPauseManager().isPaused());
        int context = plugin.getContextManager().size();
        // While paused, chat goes neither to the context nor to the fake.
        server.chat(steve, "hello?");
        assertEquals(context, plugin.getContextManager().size());
        await(() -> !plugin.getPauseManager().isPaused());
        await(() -> file("whataido.yml").contains("AI resumed chat monitoring after pause."));

        // Pause and resume run in one main-thread task, so the manual resume replaces the timed
        // end and is recorded as manual.
        server.sync(() -> {
            plugin.getPauseManager().pause(1);
            plugin.getPauseManager().resume();
            return null;
        });
        assertFalse(plugin.getPauseManager().isPaused());
        assertTrue(file("whataido.yml").contains("AI resumed chat monitoring (manual)."));
        // Only the pause line ever reached the fake.
        assertEquals(1, requests.size());
    }

    @Test
    void idleChatStartsOnlyWithEnoughPlayersAndWaitsAgain() throws Exception {
        start("ai:\n  idle-chat:\n    check-interval: 1\n    max-idle-time: 1\n");
        answers.add("{\"action\":\"idle_chat\",\"message\":\"What are you building, @Alex?\"}");
        server.join("Steve", false);
        // With Steve alone, idle chat must not start even after its interval and idle time have
        // passed.
        Thread.sleep(1200);
        assertEquals(0, requests.size());
        server.join("Alex", false);
        awaitShown("§b[AIServerHost] §fWhat are you building, @Alex?");
        JsonObject prompt = lastMessage(requests.get(0));
        assertEquals("system", prompt.get("role").getAsString());
        // The idle request ends in a system prompt that lists the online players instead of a
        // player line.
        assertTrue(prompt.get("content").getAsString().contains("Online players: Alex, Steve."));
        // After speaking, idle chat waits again rather than firing on every check.
        Thread.sleep(500);
        assertEquals(1, requests.size());
    }

    @Test
    void oldRecordsAreRemovedAtStartAndActionsRecorded() throws Exception {
        Files.createDirectories(data);
        // One record dated 2000 and one dated 2999, so start removes exactly the old one.
        Files.writeString(data.resolve("whataido.yml"), "records:\n  '1':\n    timestamp: '2000-01-01 00:00:00'\n    action: OLD\n"
                + "  '2':\n    timestamp: '2999-01-01 00:00:00'\n    action: RECENT\n");
        start("");
        assertFalse(file("whataido.yml").contains("OLD"));
        server.chat(server.join("Steve", false), "{\"action\":\"chat\",\"message\":\"hey\"}");
        // The new record comes after RECENT, with a timestamp formatted yyyy-MM-dd HH:mm:ss, then
        // action CHAT and the message as detail.
        await(() -> file("whataido.yml").matches("(?s).*RECENT.*timestamp: '\\d{4}-\\d\\d-\\d\\d [\\d:]{8}'\n    action: CHAT\n    detail: hey\n"));
    }

    @Test
    void contextKeepsTheNewestMessagesUpToTheMaximum() throws Exception {
        start("ai:\n  max-context: 3\n");
        Player steve = server.join("Steve", false);
        for (int i = 1; i <= 3; i++) {
            server.chat(steve, "{\"action\":\"chat\",\"message\":\"m" + i + "\"}");
            awaitShown("§fm" + i);
        }
        await(() -> plugin.getContextManager().size() == 3);
        // Trace: u1 a1 u2 a2 u3 a3 keeps the newest three, a2 u3 a3, so index 1 after the system
        // message is a2, the echoed m2 line.
        assertEquals("{\"action\":\"chat\",\"message\":\"m2\"}", plugin.getContextManager().getContextWithSystem("").get(1).get("content"));
        // The third request holds the system message plus the three kept messages u2 a2 u3.
        assertEquals(4, requests.get(2).getAsJsonArray("messages").size());

        Files.writeString(data.resolve("config.yml"), file("config.yml").replace("max-context: 3", "max-context: 1"));
        console("aiserverhost reload");
        // The reload lowers the limit to 1, so the context shrinks to one entry after the next
        // exchange.
        server.chat(steve, "{\"action\":\"no_action\"}");
        await(() -> file("whataido.yml").contains("NO_ACTION"));
        assertEquals(1, plugin.getContextManager().size());
    }
}
