/*
 * Connects to a Music Assistant server over a WebSocket and routes its traffic to player things, a
 * discovery service and the bridge's own channels. initialize builds a client and starts it on the
 * scheduler; once the server sends its info, the schema is checked and an auth command is sent,
 * and on success players and playlists are fetched before the bridge goes online. Server events
 * then update a shared player registry keyed by player_id and reach the listener registered under
 * that id. Because the client reference is swapped on initialize and cleared on dispose, each
 * method copies it to a local first.
 */
package org.openhab.binding.musicassistant.internal.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.musicassistant.internal.MusicAssistantBindingConstants;
import org.openhab.binding.musicassistant.internal.api.MusicAssistantEventListener;
import org.openhab.binding.musicassistant.internal.api.MusicAssistantPlayerListener;
import org.openhab.binding.musicassistant.internal.api.MusicAssistantWebSocketClient;
import org.openhab.binding.musicassistant.internal.api.dto.EventMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerQueueDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlaylistDto;
import org.openhab.binding.musicassistant.internal.api.dto.ServerInfoMessageDto;
import org.openhab.binding.musicassistant.internal.config.MusicAssistantBridgeConfiguration;
import org.openhab.binding.musicassistant.internal.discovery.MusicAssistantPlayerDiscoveryService;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.io.net.http.WebSocketFactory;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MusicAssistantBridgeHandler} manages the WebSocket connection
 * to a Music Assistant server and handles server-level authentication.
 * It also tracks the players planned to be discovered by the linked {@link MusicAssistantPlayerDiscoveryService}.
 *
 */
@NonNullByDefault
public class MusicAssistantBridgeHandler extends BaseBridgeHandler implements MusicAssistantEventListener {

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantBridgeHandler.class);

    /**
     * Supplies the shared WebSocket client that each new MusicAssistantWebSocketClient wraps.
     */
    private final WebSocketFactory wsFactory;

    /**
     * Replaced on every initialize and set to null on dispose; readers copy it to a local before
     * use, so a concurrent dispose cannot turn a checked non-null value into null.
     */
    private @Nullable MusicAssistantWebSocketClient wsClient;

    // All registered player-thing listeners, keyed by Music Assistant player_id
    private final ConcurrentHashMap<String, MusicAssistantPlayerListener> playerListeners = new ConcurrentHashMap<>();

    // Player registry: full state of all players known to Music Assistant
    private final ConcurrentHashMap<String, PlayerDto> playerRegistry = new ConcurrentHashMap<>();

    // Reference needed to notify discovery when a new player is discovered
    private @Nullable MusicAssistantPlayerDiscoveryService discoveryService;

    // Future of the initial connection attempt
    private @Nullable ScheduledFuture<?> initialConnectionFuture;

    /** Gson configured to deserialize untyped JSON numbers as Long or Double. */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * Set when the server sends its info and read by updateBridgeChannels; volatile because
     * WebSocket callbacks and framework calls run on different threads. It stays null until the
     * first info message, so the status and version channels are not written before then.
     */
    private volatile @Nullable ServerInfoMessageDto lastServerInfo;

    /**
     * Written into the configuration only when the user left callbackUrl blank, so an explicit
     * setting is never overwritten.
     */
    private final @Nullable String autoDetectedCallbackUrl;

    // Playlists are bridge-level (not per player)
    private volatile List<PlaylistDto> playlists = List.of();

    /**
     * The factory and auto-detected callback URL are held until initialize, which builds the
     * connection from them.
     */
    public MusicAssistantBridgeHandler(Bridge bridge, WebSocketFactory wsFactory,
            @Nullable String autoDetectedCallbackUrl) {
        super(bridge);
        this.wsFactory = wsFactory;
        this.autoDetectedCallbackUrl = autoDetectedCallbackUrl;
    }

    @Override
    public void initialize() {
        // An invalid configuration leaves the bridge offline without creating a client, so no
        // connection attempt is made.
        MusicAssistantBridgeConfiguration config = getConfigAs(MusicAssistantBridgeConfiguration.class);
        if (!config.isValid()) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.missing-config");
            return;
        }

        // Auto-detected callback url
        if (config.callbackUrl.isBlank() && autoDetectedCallbackUrl != null) {
            // Persisting the auto-detected value means later calls to getCallbackUrl see it
            // through the normal configuration.
            Configuration editConfig = editConfiguration();
            editConfig.put("callbackUrl", autoDetectedCallbackUrl);
            updateConfiguration(editConfig);
        }

        // Cancelling a still-pending start and disposing the previous client before building a new
        // one keeps a re-initialize from leaving two connections open or from an old client
        // delivering events to this handler.
        stopInitialConnectionJob();

        // Remove the previous WebSocket client
        MusicAssistantWebSocketClient existingClient = wsClient;
        if (existingClient != null) {
            existingClient.removeEventListener(this);
            existingClient.dispose();
        }

        // Build and start the WebSocket client
        MusicAssistantWebSocketClient newClient = new MusicAssistantWebSocketClient(wsFactory.getCommonWebSocketClient(),
                scheduler, config.token);
        newClient.addEventListener(this);
        wsClient = newClient;
        // UNKNOWN holds until the player fetch after authentication succeeds; an error along the
        // way sets OFFLINE instead.
        updateStatus(ThingStatus.UNKNOWN);

        final var uri = "ws://" + config.hostname + ":" + config.port + "/ws";
        // Starting the client on the scheduler with no delay keeps initialize from blocking on the
        // network; the future is kept so a later initialize or dispose can cancel it.
        initialConnectionFuture = scheduler.schedule(() -> newClient.start(uri), 0, TimeUnit.SECONDS);
    }

    @Override
    public void dispose() {
        // Cancels a start that has not yet run, then detaches and disposes the client so no
        // callback reaches this handler after dispose.
        stopInitialConnectionJob();

        MusicAssistantWebSocketClient client = wsClient;
        if (client != null) {
            client.removeEventListener(this);
            client.dispose();
            wsClient = null;
        }

        super.dispose();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Only StringType commands on the apiRequest channel are handled; commands on any other
        // channel of this bridge are ignored.
        if (!"apiRequest".equals(channelUID.getIdWithoutGroup()) || !(command instanceof StringType)) {
            return;
        }

        JsonObject message;
        try {
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, for example an array, so both exceptions are treated as invalid input.
            message = JsonParser.parseString(command.toString()).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            logger.warn("Ignoring invalid JSON sent to the API request channel: {}", e.getMessage());
            // Failures are reported on the apiResponse channel in the same shape as a server
            // reply; no message id exists yet because the JSON could not be parsed.
            sendClientErrorResponse(null, "Invalid JSON: " + e.getMessage());
            return;
        }

        // The id is taken from the message before the connection check, so even a not-connected
        // error can carry the id the caller will look for.
        final String messageId = MusicAssistantWebSocketClient.ensureMessageId(message);
        final MusicAssistantWebSocketClient client = wsClient;
        if (client == null) {
            logger.warn("Cannot send API request: not connected");
            sendClientErrorResponse(messageId, "Not connected to Music Assistant server");
            return;
        }

        try {
            // The server's reply is not awaited here; it comes back through onRawResponseReceived.
            client.sendRaw(message);
        } catch (IOException e) {
            logger.warn("Failed to send API request: {}", e.getMessage());
            sendClientErrorResponse(messageId, "Failed to send request: " + e.getMessage());
        }
    }

    /**
     * Builds a JSON object with message_id (only when known), error_code and details, serialised
     * with the handler's Gson and pushed through onRawResponseReceived. Local errors therefore
     * appear on the apiResponse channel exactly like server replies.
     */
    private void sendClientErrorResponse(@Nullable String messageId, String details) {
        final JsonObject error = new JsonObject();
        if (messageId != null) {
            error.addProperty("message_id", messageId);
        }
        // Client-side failures are reported with error code -1
        error.addProperty("error_code", MusicAssistantBindingConstants.API_REQUEST_CLIENT_ERROR_CODE);
        error.addProperty("details", details);
        onRawResponseReceived(gson.toJson(error));
    }

    // -------------------------------------------------------------------------
    // MusicAssistantEventListener callbacks
    // -------------------------------------------------------------------------

    @Override
    public void onServerInfoReceived(ServerInfoMessageDto serverInfo) {
        logger.debug("Received server info: MA {} schema {}", serverInfo.serverVersion, serverInfo.schemaVersion);
        lastServerInfo = serverInfo;
        // Channels are refreshed before the schema check so the status and version of a server
        // that is too old are still shown.
        updateBridgeChannels();

        // A schema below the minimum sets a configuration error and stops the client without
        // attempting authentication.
        if (serverInfo.schemaVersion < MusicAssistantBindingConstants.MIN_SUPPORTED_SCHEMA_VERSION) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.unsupported-schema");
            final MusicAssistantWebSocketClient client = wsClient;
            if (client != null) {
                client.stop();
            }
            return;
        }

        MusicAssistantWebSocketClient client = wsClient;
        if (client == null) {
            return;
        }

        // The token is read from the current configuration rather than from the client, so the
        // auth command uses whatever is configured at this moment.
        MusicAssistantBridgeConfiguration config = getConfigAs(MusicAssistantBridgeConfiguration.class);
        JsonObject authArgs = new JsonObject();
        authArgs.addProperty("token", config.token);

        // Success starts both fetches; fetchAllPlayers sets the bridge online when it completes,
        // while fetchPlaylists only feeds listeners. Any failure of the auth future, including a
        // send error, is treated as invalid authentication.
        client.sendCommand("auth", authArgs).thenAccept(result -> {
            logger.debug("Authentication successful");
            // After authentication, fetch all currently known players
            fetchAllPlayers();
            fetchPlaylists();
        }).exceptionally(ex -> {
            onAuthFailed(messageFromThrowable(ex));
            return null;
        });
    }

    @Override
    public void onConnectionEstablished() {
        // Refreshes server channels and the player count before reporting ONLINE.
        updateBridgeChannels();
        updateStatus(ThingStatus.ONLINE);
    }

    @Override
    public void onConnectionError(Throwable cause) {
        final String message = messageFromThrowable(cause);
        // A configuration error set by the schema check or a failed auth stops the client, and a
        // resulting connection error would otherwise replace that detail with a communication
        // error; shutdown errors are skipped for the same reason.
        if (message.contains("Binding shutdown") || getThing().getStatusInfo()
                .getStatusDetail() == ThingStatusDetail.CONFIGURATION_ERROR) {
            logger.debug("Ignoring connection error because bridge is stopping or has a configuration error: {}",
                    message);
            return;
        }
        logger.debug("Connection error: {}", message);
        updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, message);
    }

    @Override
    public void onAuthFailed(String reason) {
        logger.warn("Authentication failed: {}", reason);
        // Marked as a configuration error so onConnectionError does not overwrite it, and the
        // client is stopped so no further events are handled with an unauthenticated connection.
        updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                "@text/offline.conf-error.invalid-token");
        MusicAssistantWebSocketClient client = wsClient;
        if (client != null) {
            client.stop();
        }
    }

    @Override
    public void onRawResponseReceived(String rawJson) {
        // Both server replies and locally built error responses end up on this one channel.
        updateState("apiResponse", new StringType(rawJson));
    }

    @Override
    public void onEventReceived(EventMessageDto event) {
        switch (event.event) {
            // Both events share one parser; only player_added is passed on to discovery.
            case "player_added", "player_updated" -> handlePlayerEvent(event, "player_added".equals(event.event));
            case "player_removed" -> {
                // object_id for this event is the player_id being removed.
                if (!event.objectId.isBlank()) {
                    playerRegistry.remove(event.objectId);
                    // The player count channel is refreshed after removal so it matches the
                    // registry size.
                    updateBridgeChannels();
                    final MusicAssistantPlayerListener listener = playerListeners.get(event.objectId);
                    if (listener != null) {
                        listener.onPlayerRemoved(event.objectId);
                    }
                }
            }
            case "queue_updated" -> handleQueueUpdatedEvent(event);
            case "queue_time_updated" -> handleQueueTimeUpdatedEvent(event);
            default -> logger.trace("Ignoring event type: {}", event.event);
        }
    }

    // -------------------------------------------------------------------------
    // Discovery service registration
    // -------------------------------------------------------------------------

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        // Asks the framework to create the discovery service for this bridge; the service then
        // calls registerDiscoveryService.
        return Set.of(MusicAssistantPlayerDiscoveryService.class);
    }

    // -------------------------------------------------------------------------
    // Player listener registration
    // -------------------------------------------------------------------------

    public void registerPlayerListener(String playerId, MusicAssistantPlayerListener listener) {
        // One listener per player_id; registering again for the same id replaces the earlier
        // listener.
        playerListeners.put(playerId, listener);
        // Deliver current state immediately if already known
        final PlayerDto current = playerRegistry.get(playerId);
        // A listener registered after the player fetch would otherwise wait for the next event
        // before learning its player's state or the playlists.
        if (current != null) {
            listener.onPlayerUpdated(current);
        }
        final List<PlaylistDto> currentPlaylists = playlists;
        // An empty list means playlists have not been fetched, or none were usable, so nothing is
        // delivered.
        if (!currentPlaylists.isEmpty()) {
            listener.onPlaylistsUpdated(currentPlaylists);
        }
    }

    public void unregisterPlayerListener(String playerId) {
        playerListeners.remove(playerId);
    }

    /** Registers the discovery service */
    public void registerDiscoveryService(MusicAssistantPlayerDiscoveryService service) {
        // Players fetched before the service existed are replayed here, since fetchAllPlayers and
        // handlePlayerEvent only reach a service that is already registered.
        this.discoveryService = service;
        // Push any players that were already discovered before the service started
        playerRegistry.values().forEach(service::addPlayerDiscovery);
    }

    public void unregisterDiscoveryService() {
        this.discoveryService = null;
    }

    // -------------------------------------------------------------------------
    // Helpers for player handlers
    // -------------------------------------------------------------------------

    public CompletableFuture<JsonElement> sendCommand(String command, @Nullable JsonObject args) {
        // Without a client the caller receives an already failed future instead of an exception,
        // so it can handle the error in the same chain as a server failure.
        MusicAssistantWebSocketClient client = wsClient;
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not connected"));
        }
        return client.sendCommand(command, args);
    }

    public Map<String, PlayerDto> getPlayerRegistry() {
        // A read-only view of the live map, so callers see later changes but cannot modify the
        // registry.
        return Collections.unmodifiableMap(playerRegistry);
    }

    public MusicAssistantBridgeConfiguration getBridgeConfiguration() {
        return getConfigAs(MusicAssistantBridgeConfiguration.class);
    }

    /**
     * Returns the configured callback URL, or {@code null} if not set.
     * Trailing slashes, if present, are removed.
     */
    public @Nullable String getCallbackUrl() {
        String url = getBridgeConfiguration().callbackUrl;
        if (url.isBlank()) {
            return null;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private void stopInitialConnectionJob() {
        final ScheduledFuture<?> future = initialConnectionFuture;
        if (future != null) {
            // cancel(true) also interrupts the start if it is already running.
            future.cancel(true);
            initialConnectionFuture = null;
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private void fetchAllPlayers() {
        MusicAssistantWebSocketClient client = wsClient;
        if (client == null) {
            return;
        }
        // Sent with no arguments; the reply is expected to be an array of player objects.
        client.sendCommand("players/all", null).thenAccept(result -> {
            // result is a JSON array of player objects
            if (!result.isJsonArray()) {
                // A non-array reply leaves the bridge offline rather than keeping the previous
                // registry.
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                        "Unexpected response type for players/all");
                return;
            }
            // The registry is cleared and refilled, so players missing from this reply are
            // dropped; entries that fail to parse or have a blank player_id are skipped
            // individually without aborting the rest.
            playerRegistry.clear();
            for (JsonElement element : result.getAsJsonArray()) {
                try {
                    final var player = gson.fromJson(element, PlayerDto.class);
                    if (player != null && !player.playerId.isBlank()) {
                        playerRegistry.put(player.playerId, player);
                    }
                } catch (RuntimeException e) {
                    logger.debug("Failed to parse player from players/all: {}", e.getMessage());
                }
            }
            // Notify any waiting player handlers
            playerListeners.forEach((id, listener) -> {
                final PlayerDto p = playerRegistry.get(id);
                if (p != null) {
                    listener.onPlayerUpdated(p);
                }
            });
            // Notify the discovery service
            final MusicAssistantPlayerDiscoveryService localDiscoveryService = discoveryService;
            if (localDiscoveryService != null) {
                playerRegistry.values().forEach(localDiscoveryService::addPlayerDiscovery);
            }
            // Mark the bridge online
            onConnectionEstablished();
        }).exceptionally(ex -> {
            // A failed player fetch leaves the bridge offline with a communication error even
            // though authentication succeeded.
            final String message = "Failed to fetch players: " + messageFromThrowable(ex);
            logger.warn(message);
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, message);
            return null;
        });
    }

    private void fetchPlaylists() {
        final MusicAssistantWebSocketClient client = wsClient;
        if (client == null) {
            return;
        }

        final JsonObject args = new JsonObject();
        // At most 500 playlists are requested in a single call.
        args.addProperty("limit", 500);
        client.sendCommand("music/playlists/library_items", args).thenAccept(result -> {
            if (!result.isJsonArray()) {
                logger.debug("Unexpected response type for music/playlists/library_items");
                return;
            }

            final List<PlaylistDto> fetchedPlaylists = new ArrayList<>();
            for (final JsonElement element : result.getAsJsonArray()) {
                try {
                    final PlaylistDto playlist = gson.fromJson(element, PlaylistDto.class);
                    // Playlists without a name or a uri are dropped because they cannot be shown
                    // or played.
                    if (playlist != null && playlist.name != null && playlist.uri != null) {
                        fetchedPlaylists.add(playlist);
                    }
                } catch (RuntimeException e) {
                    logger.debug("Failed to parse playlist from music/playlists/library_items: {}", e.getMessage());
                }
            }

            // An immutable snapshot is published through the volatile field, so listeners and
            // later registrations share one list that cannot change under them.
            playlists = List.copyOf(fetchedPlaylists);
            playerListeners.values().forEach(listener -> listener.onPlaylistsUpdated(playlists));
        }).exceptionally(ex -> {
            // Failure is only logged; the bridge status is not affected and the previous list
            // stays in place.
            logger.warn("Failed to fetch playlists: {}", messageFromThrowable(ex));
            return null;
        });
    }

    private void handlePlayerEvent(EventMessageDto event, boolean isNewPlayerEvent) {
        final JsonElement data = event.data;
        // An event without a payload leaves the registry unchanged.
        if (data == null || data.isJsonNull()) {
            return;
        }
        try {
            final PlayerDto player = gson.fromJson(data, PlayerDto.class);
            if (player == null) {
                return;
            }
            // The payload's own player_id wins; the event's object_id is the fallback, and with
            // both blank the event is dropped.
            final String playerId = !player.playerId.isBlank() ? player.playerId : event.objectId;
            if (playerId.isBlank()) {
                return;
            }

            // Writing the resolved id back makes the stored DTO and the one given to listeners
            // carry the same key it is registered under.
            player.playerId = playerId;
            playerRegistry.put(playerId, player);
            final MusicAssistantPlayerListener listener = playerListeners.get(playerId);
            if (listener != null) {
                listener.onPlayerUpdated(player);
            }
            // Updates go only to the registry and the listener; discovery sees only newly added
            // players.
            if (isNewPlayerEvent) {
                final MusicAssistantPlayerDiscoveryService localDiscoveryService = discoveryService;
                if (localDiscoveryService != null) {
                    localDiscoveryService.addPlayerDiscovery(player);
                }
            }
            // Refreshed after every accepted player event so the player count channel tracks the
            // registry.
            updateBridgeChannels();
        } catch (RuntimeException e) {
            logger.debug("Failed to parse {} event payload: {}", event.event, e.getMessage());
        }
    }

    private void handleQueueUpdatedEvent(EventMessageDto event) {
        final JsonElement data = event.data;
        if (data == null || data.isJsonNull()) {
            return;
        }
        try {
            final PlayerQueueDto queue = gson.fromJson(data, PlayerQueueDto.class);
            if (queue == null) {
                return;
            }
            final String queueId = !queue.queueId.isBlank() ? queue.queueId : event.objectId;
            if (queueId.isBlank()) {
                return;
            }

            // Listeners are keyed by player_id, so a queue reaches a listener only when its queue
            // id equals a registered player id.
            final MusicAssistantPlayerListener listener = playerListeners.get(queueId);
            if (listener != null) {
                listener.onQueueUpdated(queue);
            }
        } catch (RuntimeException e) {
            logger.debug("Failed to parse queue_updated event payload: {}", e.getMessage());
        }
    }

    private void handleQueueTimeUpdatedEvent(EventMessageDto event) {
        final JsonElement data = event.data;
        // The payload is expected to be a bare number holding the elapsed time, not an object.
        if (data == null || data.isJsonNull() || !data.isJsonPrimitive()) {
            return;
        }
        try {
            // getAsDouble throws for a non-numeric string, which the catch below logs; for data
            // 42.5 on object_id "abc", the listener registered as "abc" receives 42.5.
            final double elapsedTime = data.getAsDouble();
            final String queueId = event.objectId;
            if (queueId.isBlank()) {
                return;
            }

            final MusicAssistantPlayerListener listener = playerListeners.get(queueId);
            if (listener != null) {
                listener.onQueueTimeUpdated(elapsedTime);
            }
        } catch (RuntimeException e) {
            logger.debug("Failed to parse queue_time_updated event payload: {}", e.getMessage());
        }
    }

    /**
     * The status and version channels are written only after server info has arrived, while
     * playerCount is written on every call from the current registry size.
     */
    private void updateBridgeChannels() {
        final var serverInfo = lastServerInfo;
        if (serverInfo != null) {
            updateState("status", new StringType(serverInfo.status));
            updateState("version", new StringType(serverInfo.serverVersion));
        }
        updateState("playerCount", new DecimalType(playerRegistry.size()));
    }

    private String messageFromThrowable(Throwable throwable) {
        // Falls back to the simple class name when the throwable has no message, so a
        // NullPointerException without text is reported as "NullPointerException".
        final String message = throwable.getMessage();
        return message != null ? message : throwable.getClass().getSimpleName();
    }
}
