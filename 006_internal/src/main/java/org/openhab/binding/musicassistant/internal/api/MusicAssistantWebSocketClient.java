package org.openhab.binding.musicassistant.internal.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.openhab.binding.musicassistant.internal.api.dto.CommandMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.ErrorResultMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.EventMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.ServerInfoMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.SuccessResultMessageDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MusicAssistantWebSocketClient} holds one WebSocket connection to a Music Assistant server on the shared
 * Jetty client. Replies are paired with their command by message id; server info, events, raw replies and
 * connection errors go to the listeners. After the connection drops it connects again until it is stopped.
 */
@NonNullByDefault
public class MusicAssistantWebSocketClient implements WebSocketListener {

    private static final long RECONNECT_DELAY_SECONDS = 5;
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    // The bridge ignores connection errors carrying this text: they come from closing the connection ourselves.
    private static final String SHUTDOWN_REASON = "Binding shutdown";

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantWebSocketClient.class);
    private final Gson gson = new Gson();
    private final WebSocketClient webSocketClient;
    private final ScheduledExecutorService scheduler;
    private final String token;
    private final Set<MusicAssistantEventListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, CompletableFuture<JsonElement>> pendingCommands = new ConcurrentHashMap<>();

    private volatile @Nullable URI uri;
    private volatile @Nullable Session session;
    private volatile boolean running;
    private @Nullable ScheduledFuture<?> reconnectFuture;

    public MusicAssistantWebSocketClient(WebSocketClient webSocketClient, ScheduledExecutorService scheduler,
            String token) {
        this.webSocketClient = webSocketClient;
        this.scheduler = scheduler;
        this.token = token;
    }

    public void addEventListener(MusicAssistantEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(MusicAssistantEventListener listener) {
        listeners.remove(listener);
    }

    /** Connects to the given ws:// URI; blocks until the connection is made or has failed. */
    public void start(String uri) {
        this.uri = URI.create(uri);
        running = true;
        connect();
    }

    /** Closes the connection and ends the reconnects; commands still waiting fail. */
    public synchronized void stop() {
        running = false;
        ScheduledFuture<?> future = reconnectFuture;
        if (future != null) {
            future.cancel(false);
            reconnectFuture = null;
        }
        Session localSession = session;
        if (localSession != null) {
            localSession.close(StatusCode.NORMAL, SHUTDOWN_REASON);
        }
        failPendingCommands(new IOException(SHUTDOWN_REASON));
    }

    /** Stops this connection and drops the listeners; the shared Jetty client keeps running. */
    public void dispose() {
        stop();
        listeners.clear();
    }

    /** Returns the message id of the message, adding a new one when it has none. */
    public static String ensureMessageId(JsonObject message) {
        JsonElement id = message.get("message_id");
        if (id != null && id.isJsonPrimitive()) {
            return id.getAsString();
        }
        String newId = UUID.randomUUID().toString();
        message.addProperty("message_id", newId);
        return newId;
    }

    /** Sends a message as it is; the server's reply goes to {@code onRawResponseReceived}. */
    public void sendRaw(JsonObject message) throws IOException {
        send(gson.toJson(message));
    }

    /**
     * Sends a command. The future completes with the reply's result (JsonNull when it has none), or exceptionally
     * on an error reply, a failed send or a lost connection.
     */
    public CompletableFuture<JsonElement> sendCommand(String command, @Nullable JsonObject args) {
        CommandMessageDto message = new CommandMessageDto();
        message.messageId = UUID.randomUUID().toString();
        message.command = command;
        message.args = args;
        CompletableFuture<JsonElement> future = new CompletableFuture<>();
        pendingCommands.put(message.messageId, future);
        try {
            send(gson.toJson(message));
        } catch (IOException | RuntimeException e) {
            pendingCommands.remove(message.messageId);
            return CompletableFuture.failedFuture(e);
        }
        return future;
    }

    private synchronized void send(String text) throws IOException {
        Session localSession = session;
        if (localSession == null || !localSession.isOpen()) {
            throw new IOException("Not connected");
        }
        // Jetty refuses a second blocking send while one is under way, hence synchronized.
        localSession.getRemote().sendString(text);
    }

    private void connect() {
        synchronized (this) {
            // this attempt is under way: a failure schedules the next one
            reconnectFuture = null;
        }
        URI localUri = uri;
        if (!running || localUri == null) {
            return;
        }
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setHeader("Authorization", "Bearer " + token);
        Future<Session> future = null;
        try {
            logger.debug("Connecting to {}", localUri);
            future = webSocketClient.connect(this, localUri, request);
            future.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Cancelled by the bridge (dispose or a new initialize).
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            connectionLost(cause != null ? cause : e);
        } catch (IOException | TimeoutException e) {
            if (future != null) {
                future.cancel(true);
            }
            connectionLost(e);
        }
    }

    private void connectionLost(Throwable cause) {
        session = null;
        failPendingCommands(cause);
        listeners.forEach(listener -> listener.onConnectionError(cause));
        synchronized (this) {
            ScheduledFuture<?> future = reconnectFuture;
            if (running && (future == null || future.isDone())) {
                logger.debug("Connecting again in {} s", RECONNECT_DELAY_SECONDS);
                reconnectFuture = scheduler.schedule(this::connect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private void failPendingCommands(Throwable cause) {
        pendingCommands.keySet().forEach(id -> {
            CompletableFuture<JsonElement> future = pendingCommands.remove(id);
            if (future != null) {
                future.completeExceptionally(cause);
            }
        });
    }

    @Override
    public void onWebSocketConnect(@Nullable Session newSession) {
        logger.debug("Connected to {}", uri);
        session = newSession;
    }

    @Override
    public void onWebSocketClose(int statusCode, @Nullable String reason) {
        logger.debug("Connection closed: {} {}", statusCode, reason);
        if (session != null) {
            String message = running ? "Connection closed: " + statusCode + " " + reason : SHUTDOWN_REASON;
            connectionLost(new IOException(message));
        }
    }

    @Override
    public void onWebSocketError(@Nullable Throwable cause) {
        // A failed connect is handled where it was started; this is for errors on an open connection.
        if (session != null) {
            connectionLost(cause != null ? cause : new IOException("WebSocket error"));
        }
    }

    @Override
    public void onWebSocketBinary(byte @Nullable [] payload, int offset, int len) {
    }

    @Override
    public void onWebSocketText(@Nullable String text) {
        if (text == null) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("server_id")) {
                ServerInfoMessageDto serverInfo = gson.fromJson(json, ServerInfoMessageDto.class);
                listeners.forEach(listener -> listener.onServerInfoReceived(serverInfo));
            } else if (json.has("event")) {
                EventMessageDto event = gson.fromJson(json, EventMessageDto.class);
                listeners.forEach(listener -> listener.onEventReceived(event));
            } else if (json.has("message_id")) {
                CompletableFuture<JsonElement> future = pendingCommands.remove(json.get("message_id").getAsString());
                if (future == null) {
                    // Not one of our commands: the reply to a raw request.
                    listeners.forEach(listener -> listener.onRawResponseReceived(text));
                } else if (json.has("error_code")) {
                    ErrorResultMessageDto error = gson.fromJson(json, ErrorResultMessageDto.class);
                    future.completeExceptionally(
                            new IOException("Error " + error.errorCode + ": " + error.details));
                } else {
                    SuccessResultMessageDto success = gson.fromJson(json, SuccessResultMessageDto.class);
                    JsonElement result = success.result;
                    future.complete(result != null ? result : JsonNull.INSTANCE);
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            logger.debug("Ignoring unreadable message: {}", e.getMessage());
        }
    }
}
