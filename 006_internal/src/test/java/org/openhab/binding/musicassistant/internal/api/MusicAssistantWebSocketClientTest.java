/*
 * Checks MusicAssistantWebSocketClient against a local MusicServer on a free port. Commands sent
 * before start fail through their future. Replies are matched to their commands, and server errors
 * surface as ExecutionException causes. Raw messages come back through the raw listener, and stop
 * reports a shutdown error. Each test gets a fresh server and client from start, which stop tears
 * down again. A listener records each callback as a prefixed string in events, and awaitEvent
 * polls those prefixes for the asynchronous results.
 */
package org.openhab.binding.musicassistant.internal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.musicassistant.internal.api.dto.EventMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.ServerInfoMessageDto;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import standin.MusicServer;

/**
 * The client's rules against standin.MusicServer: replies paired with their commands, failed sends, stopping.
 */
class MusicAssistantWebSocketClientTest {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * A CopyOnWriteArrayList, because listener callbacks add to it from the client's threads while
     * the test thread streams over it in awaitEvent.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final WebSocketClient webSocketClient = new WebSocketClient();
    private MusicServer server;
    private MusicAssistantWebSocketClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back. The test's later auth
        // commands show that the server accepts the token "t" and rejects any other.
        server = new MusicServer(0, "t", List.of("kitchen"), List.of());
        server.start();
        // The Jetty client must be running before MusicAssistantWebSocketClient can open a
        // connection with it.
        webSocketClient.start();
        client = new MusicAssistantWebSocketClient(webSocketClient, scheduler, "t");
        // Four callbacks record entries, with the prefixes info, event, error and raw that
        // awaitEvent matches on. The other two do nothing.
        client.addEventListener(new MusicAssistantEventListener() {
            public void onServerInfoReceived(ServerInfoMessageDto serverInfo) {
                events.add("info " + serverInfo.schemaVersion);
            }

            public void onEventReceived(EventMessageDto event) {
                events.add("event " + event.event);
            }

            public void onConnectionEstablished() {
            }

            public void onConnectionError(Throwable t) {
                events.add("error " + t.getMessage());
            }

            public void onAuthFailed(String message) {
            }

            public void onRawResponseReceived(String rawMessage) {
                events.add("raw " + rawMessage);
            }
        });
    }

    @AfterEach
    void stop() throws Exception {
        // Teardown runs in reverse of setup: the client, then the Jetty client it uses, then the
        // server, and last the scheduler the client was given.
        client.dispose();
        webSocketClient.stop();
        server.stop();
        scheduler.shutdownNow();
    }

    /**
     * Wraps one string argument into the args object and waits at most 5 s. A command the server
     * rejects makes get throw ExecutionException, whose cause carries the server's message.
     */
    private JsonElement send(String command, String key, Object value) throws Exception {
        JsonObject args = new JsonObject();
        args.addProperty(key, value.toString());
        return client.sendCommand(command, args).get(5, TimeUnit.SECONDS);
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, and stops as soon as any entry starts with
        // the prefix. On failure the assert message prints the whole list.
        for (int i = 0; i < 100 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            Thread.sleep(50);
        }
        assertTrue(events.stream().anyMatch(e -> e.startsWith(event)), () -> "no " + event + " in " + events);
    }

    @Test
    void commandsAndReplies() throws Exception {
        // before the connection: a failed future, not an exception
        CompletableFuture<JsonElement> early = client.sendCommand("players/all", null);
        // Without a connection, sendCommand reports the failure through the returned future, while
        // sendRaw throws IOException at once.
        assertTrue(early.isCompletedExceptionally());
        assertThrows(IOException.class, () -> client.sendRaw(new JsonObject()));

        client.start("ws://127.0.0.1:" + server.getPort() + "/ws");
        // The server-info event shows that the connection is up before the first command is sent.
        awaitEvent("info 28");
        // A wrong token fails the future, and the server's message reaches the cause.
        ExecutionException error = assertThrows(ExecutionException.class, () -> send("auth", "token", "bad"));
        assertTrue(error.getCause().getMessage().contains("Invalid token"), error.getCause().getMessage());
        send("auth", "token", "t");
        assertTrue(send("players/all", "x", "").isJsonArray());
        // a command without a result completes with JsonNull, and its event follows
        assertEquals(JsonNull.INSTANCE, send("players/cmd/play", "player_id", "kitchen"));
        // a message of our own goes out as it is and its reply comes back raw
        JsonObject raw = new JsonObject();
        raw.addProperty("command", "players/all");
        // ensureMessageId returns the same id on a second call. The id can therefore be fixed
        // before sending and used to find the raw reply.
        String id = MusicAssistantWebSocketClient.ensureMessageId(raw);
        assertEquals(id, MusicAssistantWebSocketClient.ensureMessageId(raw));
        client.sendRaw(raw);
        // The raw reply starts with the same message_id followed by a result array, so a prefix
        // match is enough.
        awaitEvent("raw {\"message_id\":\"" + id + "\",\"result\":[");
        awaitEvent("event player_updated");

        // closing the connection itself says why, so that the bridge can ignore it; no reconnect follows
        client.stop();
        // stop reports itself through onConnectionError with a message that starts with "Binding
        // shutdown". After that, sendCommand fails through its future again.
        awaitEvent("error Binding shutdown");
        assertTrue(client.sendCommand("players/all", null).isCompletedExceptionally());
    }
}
