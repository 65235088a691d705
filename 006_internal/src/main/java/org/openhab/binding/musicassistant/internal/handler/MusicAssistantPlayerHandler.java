package org.openhab.binding.musicassistant.internal.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.mitsubishikumocloud.internal.KumoOptionsDescriptionProvider;
import org.openhab.binding.musicassistant.internal.api.MusicAssistantPlayerListener;
import org.openhab.binding.musicassistant.internal.api.dto.DeviceInfoDto;
import org.openhab.binding.musicassistant.internal.api.dto.ItemMappingDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerMediaDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerQueueDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlaylistDto;
import org.openhab.binding.musicassistant.internal.api.dto.QueueItemDto;
import org.openhab.binding.musicassistant.internal.api.dto.TrackDto;
import org.openhab.binding.musicassistant.internal.audio.MusicAssistantAudioSink;
import org.openhab.binding.musicassistant.internal.config.MusicAssistantBridgeConfiguration;
import org.openhab.binding.musicassistant.internal.config.MusicAssistantPlayerConfiguration;
import org.openhab.core.audio.AudioHTTPServer;
import org.openhab.core.io.net.http.HttpUtil;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.NextPreviousType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.PlayPauseType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.RawType;
import org.openhab.core.library.types.RewindFastforwardType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.openhab.core.types.StateOption;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a Music Assistant media player thing.
 * Receives state updates from {@link MusicAssistantBridgeHandler} via
 * {@link MusicAssistantPlayerListener} and sends commands via the bridge.
 *
 * <p><strong>Elapsed time interpolation:</strong> Music Assistant sends playback progress as a
 * snapshot ({@code elapsed_time} at {@code elapsed_time_last_updated}), not as a
 * continuous ticking value. To display smooth elapsed time in the UI, the binding locally interpolates
 * the elapsed time between updates. The algorithm works as follows:
 *
 * <ol>
 * <li>When a player or queue update arrives, the binding rebases its local clock via
 * {@link #rebaseElapsedTime}: it stores the server's {@code elapsed_time} as a base value together with
 * the server's {@code elapsed_time_last_updated}, or the local time when that is missing. When no snapshot
 * is available, the elapsed channel is set to {@code UNDEF} and the ticker is stopped.</li>
 * <li>A scheduled tick with a fixed delay of {@value #ELAPSED_TICK_INTERVAL_SECONDS} second(s) runs
 * only while the track is playing. Each tick computes the interpolated position:
 * {@code baseElapsedTime + (now - baseElapsedTimeLastUpdated)} and writes it to the channel.</li>
 * <li>When playback is paused, stopped, or transitions to a non-playing state, the ticker is
 * cancelled and the elapsed channel shows the snapshot value until the next snapshot arrives.</li>
 * <li>Seek operations apply an optimistic {@link #rebaseElapsedTime} so the UI updates immediately
 * without waiting for the server round-trip.</li>
 * <li>Queue updates can override the player-level elapsed time: once the queue carries its own
 * {@code elapsed_time}, it is used instead and the player's value is ignored for the rest of the
 * handler's lifetime. Both paths drive the local ticker, and a player update that is not playing
 * still stops it.</li>
 * </ol>
 *
 * @see MusicAssistantBridgeHandler
 */
@NonNullByDefault
public class MusicAssistantPlayerHandler extends BaseThingHandler implements MusicAssistantPlayerListener {

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantPlayerHandler.class);

    private static final long ELAPSED_TICK_INTERVAL_SECONDS = 1L;
    private static final long MAX_ALBUM_ART_SIZE_BYTES = 500_000L;

    private String playerId = "";
    private @Nullable MusicAssistantBridgeHandler bridgeHandler;
    private @Nullable PercentType cachedVolume;
    private volatile @Nullable String lastFetchedImageUrl;

    /** Last known player volume (0–100), or {@code null} when the player has no volume level. */
    public @Nullable PercentType getPlayerVolume() {
        return cachedVolume;
    }

    /**
     * Local elapsed-time interpolation fields.
     * See the class-level documentation for an explanation of the elapsed-time
     * interpolation algorithm.
     */
    private double baseElapsedTime;
    /**
     * Anchor timestamp in epoch seconds, from the server when it is supplied, otherwise from the
     * local clock.
     */
    private double baseElapsedTimeLastUpdated;
    /**
     * False until a snapshot arrives and after a snapshot without elapsed time. While false, the
     * elapsed channel is not written by interpolation.
     */
    private boolean elapsedTimeAnchorValid;

    /**
     * 1-second fixed-delay ticker that drives the local-interpolation path of the elapsed-time
     * UI. Started on a rebase while playing and cancelled on a rebase or player update while not
     * playing or when the handler is disposed. Null when no ticker is active.
     * See the class-level documentation for an explanation of the elapsed-time
     * interpolation algorithm.
     */
    private @Nullable ScheduledFuture<?> elapsedTickFuture;

    /**
     * Cached playback state from the most recent player update. Used by queue updates and
     * seek commands to decide whether to (re)start the local ticker.
     */
    private boolean lastKnownPlaying;

    /**
     * Set to true the first time the queue is observed to carry its own {@code elapsed_time}.
     * Once true, the player-level {@code elapsed_time} is ignored for the rest of this
     * handler's lifetime, which prevents two writers from fighting over the elapsed channel.
     * See the class-level documentation for an explanation of the elapsed-time
     * interpolation algorithm.
     */
    private boolean queueElapsedTimeAvailable;

    /** Current track duration in integer seconds, used to clamp seek targets. May be null. */
    private @Nullable Integer currentTrackDuration;

    /** Last known media, used to detect track transitions and save previous track info. */
    private @Nullable PlayerMediaDto lastMedia;

    private final KumoOptionsDescriptionProvider stateDescriptionProvider;
    private final AudioHTTPServer audioHTTPServer;
    private final @Nullable String callbackUrl;

    public MusicAssistantPlayerHandler(Thing thing,
            KumoOptionsDescriptionProvider stateDescriptionProvider, AudioHTTPServer audioHTTPServer,
            @Nullable String callbackUrl) {
        super(thing);
        this.stateDescriptionProvider = stateDescriptionProvider;
        this.audioHTTPServer = audioHTTPServer;
        this.callbackUrl = callbackUrl;
    }

    @Override
    public void initialize() {
        MusicAssistantPlayerConfiguration config = getConfigAs(MusicAssistantPlayerConfiguration.class);
        playerId = config.playerId;

        // An empty or whitespace-only ID stops initialization before any listener is registered.
        if (playerId.isBlank()) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.missing-player-id");
            return;
        }

        Bridge bridge = getBridge();
        if (bridge == null || !(bridge.getHandler() instanceof MusicAssistantBridgeHandler musicAssistantHandler)) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_UNINITIALIZED);
            return;
        }

        bridgeHandler = musicAssistantHandler;
        // Registered before the bridge status check, so the listener is already in place while the
        // bridge is offline.
        musicAssistantHandler.registerPlayerListener(playerId, this);

        if (bridge.getStatus() != ThingStatus.ONLINE) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
            return;
        }

        // ONLINE only if the bridge already knows this player ID. Otherwise the thing is marked
        // GONE until a player update sets the status.
        if (musicAssistantHandler.getPlayerRegistry().containsKey(playerId)) {
            updateStatus(ThingStatus.ONLINE);
            updateState("stop", OnOffType.OFF);
        } else {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.GONE, "@text/offline.player-unavailable");
        }
    }

    @Override
    public void dispose() {
        // The ticker is stopped first, so no scheduled tick writes state after disposal.
        stopElapsedTicker();
        MusicAssistantBridgeHandler handler = bridgeHandler;
        if (handler != null) {
            handler.unregisterPlayerListener(playerId);
            bridgeHandler = null;
        }
    }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        return Set.of(MusicAssistantAudioSink.class);
    }

    /** Returns the Music Assistant player ID managed by this handler. */
    public String getPlayerId() {
        return playerId;
    }

    /** Returns the bridge handler, or {@code null} if not initialized. */
    public @Nullable MusicAssistantBridgeHandler getBridgeHandler() {
        return bridgeHandler;
    }

    /** Returns the OpenHAB audio HTTP server for serving audio files to the player. */
    public AudioHTTPServer getAudioHTTPServer() {
        return audioHTTPServer;
    }

    /**
     * Returns the callback URL that this MA player uses to reach the OpenHAB server.
     * Prefers the value provided by the bridge handler, falls back to the URL given
     * when this handler was created.
     */
    public @Nullable String getCallbackUrl() {
        // The bridge's callback URL wins whenever it is non-null. The constructor value is used
        // only as a fallback.
        MusicAssistantBridgeHandler handler = bridgeHandler;
        if (handler != null) {
            String maCallback = handler.getCallbackUrl();
            if (maCallback != null) {
                return maCallback;
            }
        }
        return callbackUrl;
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        if (command instanceof RefreshType) {
            // State is always pushed from player_updated events; nothing to do on refresh.
            return;
        }
        // Without a bridge handler, commands are dropped silently.
        MusicAssistantBridgeHandler handler = bridgeHandler;
        if (handler == null) {
            return;
        }

        String channelId = channelUID.getIdWithoutGroup();
        JsonObject args = new JsonObject();
        args.addProperty("player_id", playerId);

        switch (channelId) {
            case "power":
                if (command instanceof OnOffType onOff) {
                    args.addProperty("powered", onOff == OnOffType.ON);
                    sendCommandLogged(handler, "players/cmd/power", args);
                }
                break;
            case "volume":
                if (command instanceof PercentType percent) {
                    args.addProperty("volume_level", percent.intValue());
                    sendCommandLogged(handler, "players/cmd/volume_set", args);
                }
                break;
            case "mute":
                if (command instanceof OnOffType onOff) {
                    args.addProperty("muted", onOff == OnOffType.ON);
                    sendCommandLogged(handler, "players/cmd/volume_mute", args);
                }
                break;
            case "control":
                handleControlCommand(command, handler);
                break;
            case "stop":
                if (command instanceof OnOffType onOff) {
                    if (onOff == OnOffType.ON) {
                        sendCommandLogged(handler, "players/cmd/stop", args);
                    }
                    // Stop acts as a momentary switch. It is reset to OFF after either command, so
                    // it can be pressed again.
                    updateState("stop", OnOffType.OFF);
                }
                break;
            case "seek":
                Double seekSeconds = null;
                if (command instanceof QuantityType<?> qt) {
                    // A unit that cannot be converted to seconds yields null and the seek is
                    // dropped. Two minutes becomes 120.
                    QuantityType<?> qtSec = qt.toUnit(Units.SECOND);
                    if (qtSec != null) {
                        seekSeconds = qtSec.doubleValue();
                    }
                } else if (command instanceof DecimalType dt) {
                    seekSeconds = dt.doubleValue();
                }
                if (seekSeconds != null) {
                    // Negative targets become 0. With a known duration of 300, a target of 400
                    // becomes 300. With no duration only the lower bound applies.
                    double seconds = clampSeekPosition(seekSeconds);
                    JsonObject seekArgs = new JsonObject();
                    // Queue commands address the queue by the player ID.
                    seekArgs.addProperty("queue_id", playerId);
                    // The server receives whole seconds, e.g. 61.6 becomes 62. The local rebase
                    // below uses the unrounded value, and the next snapshot replaces it.
                    seekArgs.addProperty("position", (int) Math.round(seconds));
                    sendCommandLogged(handler, "player_queues/seek", seekArgs);
                    // Assume seek succeeds: rebase locally for an immediate UI update.
                    // The next snapshot from the server will correct any drift.
                    rebaseElapsedTime(seconds, System.currentTimeMillis() / 1000.0, lastKnownPlaying);
                }
                break;
            case "playlist":
                if (command instanceof StringType uri) {
                    String value = uri.toString();
                    // Anything containing "://" is sent as a media URI. Any other text is treated
                    // as a playlist name and resolved by search first.
                    if (value.contains("://")) {
                        playPlaylistUri(handler, value);
                    } else {
                        resolvePlaylistByNameThenPlay(handler, value);
                    }
                }
                break;
            case "shuffle":
                if (command instanceof OnOffType onOff) {
                    JsonObject queueArgs = new JsonObject();
                    queueArgs.addProperty("queue_id", playerId);
                    queueArgs.addProperty("shuffle_enabled", onOff == OnOffType.ON);
                    sendCommandLogged(handler, "player_queues/shuffle", queueArgs);
                }
                break;
            case "repeat":
                if (command instanceof StringType repeatMode) {
                    JsonObject queueArgs = new JsonObject();
                    queueArgs.addProperty("queue_id", playerId);
                    queueArgs.addProperty("repeat_mode", repeatMode.toString());
                    sendCommandLogged(handler, "player_queues/repeat", queueArgs);
                }
                break;
            default:
                logger.debug("Unhandled command {} for channel {}", command, channelId);
                break;
        }
    }

    private void sendCommandLogged(MusicAssistantBridgeHandler handler, String command, JsonObject args) {
        // Fire-and-forget: failures are only logged and replaced with JsonNull. The caller never
        // waits for the result.
        handler.sendCommand(command, args)
                .exceptionally(e -> {
                    logger.warn("Command '{}' failed for player {}: {}", command, playerId, e.getMessage());
                    return JsonNull.INSTANCE;
                });
    }

    private void playPlaylistUri(MusicAssistantBridgeHandler handler, String uri) {
        JsonObject args = new JsonObject();
        args.addProperty("queue_id", playerId);
        args.addProperty("media", uri);
        args.addProperty("option", "play");
        sendCommandLogged(handler, "player_queues/play_media", args);
    }

    private void resolvePlaylistByNameThenPlay(MusicAssistantBridgeHandler handler, String name) {
        JsonObject search = new JsonObject();
        search.addProperty("search_query", name);
        JsonArray mediaTypes = new JsonArray();
        mediaTypes.add("playlist");
        search.add("media_types", mediaTypes);
        // Only the first matching playlist is used. When the search finds nothing, nothing is
        // played.
        search.addProperty("limit", 1);

        handler.sendCommand("music/search", search).thenAccept(result -> {
            String uri = extractFirstPlaylistUri(result);
            if (uri == null) {
                logger.warn("No playlist found matching '{}' for player {}", name, playerId);
                return;
            }
            playPlaylistUri(handler, uri);
        }).exceptionally(e -> {
            logger.warn("Playlist search for '{}' failed for player {}: {}", name, playerId, e.getMessage());
            return null;
        });
    }

    /**
     * Returns null for any unexpected result shape: not an object, no playlists array, an empty
     * array, a non-object first entry, or a missing or JSON-null uri.
     */
    private @Nullable String extractFirstPlaylistUri(@Nullable JsonElement result) {
        if (result == null || !result.isJsonObject()) {
            return null;
        }
        JsonElement playlistsElement = result.getAsJsonObject().get("playlists");
        if (playlistsElement == null || !playlistsElement.isJsonArray()
                || playlistsElement.getAsJsonArray().isEmpty()) {
            return null;
        }
        JsonElement first = playlistsElement.getAsJsonArray().get(0);
        if (!first.isJsonObject()) {
            return null;
        }
        JsonElement uri = first.getAsJsonObject().get("uri");
        return uri != null && !uri.isJsonNull() ? uri.getAsString() : null;
    }

    /** Clamp a seek target to {@code [0, currentTrackDuration]} when duration is known. */
    private double clampSeekPosition(double seconds) {
        double clamped = Math.max(0, seconds);
        Integer duration = currentTrackDuration;
        if (duration != null) {
            clamped = Math.min(clamped, duration);
        }
        return clamped;
    }

    private void handleControlCommand(Command command, MusicAssistantBridgeHandler handler) {
        JsonObject args = new JsonObject();
        args.addProperty("player_id", playerId);

        if (command instanceof PlayPauseType playPause) {
            if (playPause == PlayPauseType.PLAY) {
                sendCommandLogged(handler, "players/cmd/play", args);
            } else {
                sendCommandLogged(handler, "players/cmd/pause", args);
            }
        } else if (command instanceof NextPreviousType nextPrev) {
            if (nextPrev == NextPreviousType.NEXT) {
                sendCommandLogged(handler, "players/cmd/next", args);
            } else {
                sendCommandLogged(handler, "players/cmd/previous", args);
            }
        } else if (command instanceof RewindFastforwardType rff) {
            // Fast-forward and rewind are mapped to next and previous track, not to seeking within
            // the track.
            if (rff == RewindFastforwardType.FASTFORWARD) {
                sendCommandLogged(handler, "players/cmd/next", args);
            } else {
                sendCommandLogged(handler, "players/cmd/previous", args);
            }
        }
    }

    // -- MusicAssistantPlayerListener callbacks -------------------------------

    @Override
    public void onPlayerUpdated(PlayerDto player) {
        Map<String, String> properties = new HashMap<>();
        properties.put("playerId", player.playerId);
        properties.put("provider", player.provider);
        properties.put("playerType", player.type);
        DeviceInfoDto deviceInfo = player.deviceInfo;
        if (deviceInfo != null) {
            properties.put("model", deviceInfo.model);
            properties.put("manufacturer", deviceInfo.manufacturer);
        }
        updateProperties(properties);

        Boolean powered = player.powered;
        if (powered != null) {
            updateState("power", OnOffType.from(powered));
        } else {
            updateState("power", UnDefType.UNDEF);
        }

        Integer volumeLevel = player.volumeLevel;
        if (volumeLevel != null) {
            // Volume is clamped to 0–100 before building the PercentType. For example, 120 becomes
            // 100.
            PercentType cachedVolumeTemp = new PercentType(Math.max(0, Math.min(100, volumeLevel)));
            cachedVolume = cachedVolumeTemp;
            updateState("volume", cachedVolumeTemp);
        } else {
            cachedVolume = null;
            updateState("volume", UnDefType.UNDEF);
        }
        Boolean muted = player.volumeMuted;
        // A volume of 0 counts as muted. Level 0 with volume_muted false still shows mute ON.
        // Level null with muted null shows UNDEF.
        boolean effectiveMuted = volumeLevel != null && volumeLevel == 0;
        if (muted != null || effectiveMuted) {
            updateState("mute", OnOffType.from(effectiveMuted || Boolean.TRUE.equals(muted)));
        } else {
            updateState("mute", UnDefType.UNDEF);
        }

        updateState("state", new StringType(player.playbackState));

        boolean isPlaying = "playing".equals(player.playbackState);
        lastKnownPlaying = isPlaying;

        // Every state other than "playing", including unknown ones, maps to PAUSE.
        switch (player.playbackState) {
            case "playing":
                updateState("control", PlayPauseType.PLAY);
                break;
            case "paused":
            case "idle":
                updateState("control", PlayPauseType.PAUSE);
                break;
            default:
                updateState("control", PlayPauseType.PAUSE);
                break;
        }

        // Player-level snapshot only acts as a fallback when no queue snapshot is available.
        // Once the queue provides its own elapsed time, queueElapsedTimeAvailable stays true.
        if (!queueElapsedTimeAvailable) {
            // Passes the player's playing state, so a pause or stop here cancels the ticker even
            // when the position is unchanged.
            rebaseElapsedTime(player.elapsedTime, player.elapsedTimeLastUpdated, isPlaying);
        } else if (!isPlaying) {
            // The queue's elapsed time stays the source, but a pause or stop still cancels the ticker.
            stopElapsedTicker();
        }

        PlayerMediaDto media = player.currentMedia;
        PlayerMediaDto lastMediaSnapshot = lastMedia;
        // The last media changes only when the URI differs, so the previous-track channels hold
        // the last distinct track. On the very first media they are left untouched.
        if (media != null && (lastMediaSnapshot == null || !media.uri.equals(lastMediaSnapshot.uri))) {
            if (lastMediaSnapshot != null) {
                updateState("previousTrackTitle",
                        lastMediaSnapshot.title != null ? new StringType(lastMediaSnapshot.title) : UnDefType.UNDEF);
                updateState("previousTrackArtist",
                        lastMediaSnapshot.artist != null ? new StringType(lastMediaSnapshot.artist) : UnDefType.UNDEF);
                updateState("previousTrackAlbum",
                        lastMediaSnapshot.album != null ? new StringType(lastMediaSnapshot.album) : UnDefType.UNDEF);
            }
            lastMedia = media;
        }
        if (media == null) {
            updateState("currentTitle", UnDefType.UNDEF);
            updateState("currentArtist", UnDefType.UNDEF);
            updateState("currentAlbum", UnDefType.UNDEF);
            updateState("currentImage", UnDefType.UNDEF);
            updateState("duration", UnDefType.UNDEF);
            // Cleared so later seeks are clamped only at zero.
            currentTrackDuration = null;
            updateAlbumArtChannel(null);
        } else {
            updateState("currentTitle", media.title != null ? new StringType(media.title) : UnDefType.UNDEF);
            updateState("currentArtist", media.artist != null ? new StringType(media.artist) : UnDefType.UNDEF);
            updateState("currentAlbum", media.album != null ? new StringType(media.album) : UnDefType.UNDEF);
            String imageUrl = media.imageUrl;
            if (imageUrl != null && !imageUrl.isBlank()) {
                if (imageUrl.startsWith("/")) {
                    Bridge bridge = getBridge();
                    if (bridge != null && bridge.getHandler() instanceof MusicAssistantBridgeHandler) {
                        MusicAssistantBridgeConfiguration bridgeConfig = bridge.getConfiguration()
                                .as(MusicAssistantBridgeConfiguration.class);
                        imageUrl = "http://" + bridgeConfig.hostname + ":" + bridgeConfig.port + imageUrl;
                    }
                }
                updateState("currentImage", new StringType(imageUrl));
                updateAlbumArtChannel(imageUrl);
            } else {
                updateState("currentImage", UnDefType.UNDEF);
                updateAlbumArtChannel(null);
            }
            Integer duration = media.duration;
            currentTrackDuration = duration;
            if (duration != null) {
                updateState("duration", new QuantityType<>(duration, Units.SECOND));
            } else {
                updateState("duration", UnDefType.UNDEF);
            }
        }

        // Availability is re-evaluated on every update and can bring the thing back ONLINE after a
        // GONE status.
        if (player.available) {
            updateStatus(ThingStatus.ONLINE);
        } else {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "@text/offline.player-unavailable");
        }
    }

    @Override
    public void onQueueUpdated(PlayerQueueDto queue) {
        updateState("shuffle", OnOffType.from(queue.shuffleEnabled));
        updateState("repeat", new StringType(queue.repeatMode));

        Double queueElapsed = queue.elapsedTime;
        if (queueElapsed != null) {
            queueElapsedTimeAvailable = true;
            // Playback state comes from the latest player update. A queue update arriving before
            // any player update therefore rebases with playing false and does not start the
            // ticker.
            rebaseElapsedTime(queueElapsed, queue.elapsedTimeLastUpdated, lastKnownPlaying);
        }

        QueueItemDto nextQueueItem = queue.nextItem;
        TrackDto nextTrack = nextQueueItem != null ? nextQueueItem.mediaItem : null;
        if (nextTrack == null) {
            updateState("nextTrackTitle", UnDefType.UNDEF);
            updateState("nextTrackArtist", UnDefType.UNDEF);
            updateState("nextTrackAlbum", UnDefType.UNDEF);
        } else {
            updateState("nextTrackTitle",
                    nextTrack.name != null ? new StringType(nextTrack.name) : UnDefType.UNDEF);
            updateState("nextTrackArtist", formatArtists(nextTrack.artists));
            ItemMappingDto album = nextTrack.album;
            updateState("nextTrackAlbum",
                    album != null && album.name != null ? new StringType(album.name) : UnDefType.UNDEF);
        }
    }

    private State formatArtists(@Nullable List<ItemMappingDto> artists) {
        if (artists == null || artists.isEmpty()) {
            return UnDefType.UNDEF;
        }
        // Null names are dropped and the rest joined with "/". For example, A, null, B gives
        // "A/B". All-null names give UNDEF.
        String joined = artists.stream().map(a -> a.name).filter(Objects::nonNull).collect(Collectors.joining("/"));
        return joined.isBlank() ? UnDefType.UNDEF : new StringType(joined);
    }

    @Override
    public void onQueueTimeUpdated(double elapsedTime) {
        // Set here as well, so player updates stop rebasing once the queue has reported time by
        // either path.
        queueElapsedTimeAvailable = true;
        baseElapsedTime = elapsedTime;
        // Anchored on local time because this callback carries no server timestamp. The ticker is
        // neither started nor stopped here, so it keeps whatever state the last rebase gave it.
        baseElapsedTimeLastUpdated = System.currentTimeMillis() / 1000.0;
        elapsedTimeAnchorValid = true;
        updateElapsedTimeChannel();
    }

    @Override
    public void onPlaylistsUpdated(List<PlaylistDto> playlists) {
        List<StateOption> options = new ArrayList<>();
        for (PlaylistDto playlist : playlists) {
            String uri = playlist.uri;
            String name = playlist.name;
            if (uri != null && name != null) {
                options.add(new StateOption(uri, name));
            }
        }
        // Only playlists with both URI and name are offered. The option value is the URI, so
        // picking one goes straight to play_media when it contains "://".
        stateDescriptionProvider.setStateOptions(new ChannelUID(getThing().getUID(), "playlist"), options);
    }

    @Override
    public void onPlayerRemoved(String playerId) {
        updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.GONE);
    }

    /**
     * Rebases the elapsed-time anchor on a fresh snapshot and starts or stops the ticker.
     * The same anchor is reused by the player-level, queue-level and seek paths.
     *
     * @param newBase the server-reported elapsed_time in seconds
     * @param newLastUpdatedSec server's elapsed_time_last_updated (wall-clock seconds)
     * @param playing whether to keep ticking forward against this anchor
     */
    private void rebaseElapsedTime(@Nullable Double newBase, @Nullable Double newLastUpdatedSec, boolean playing) {
        // A missing position invalidates the anchor, so neither a pending tick nor a later
        // onQueueTimeUpdated-free refresh can write a stale value over UNDEF.
        if (newBase == null) {
            stopElapsedTicker();
            elapsedTimeAnchorValid = false;
            updateState("elapsed", UnDefType.UNDEF);
            return;
        }
        baseElapsedTime = newBase;
        // Snapshot is rebased on the server's elapsed_time_last_updated (the base value
        // is elapsed-time at that timestamp); a missing timestamp falls back to OpenHAB's current time.
        baseElapsedTimeLastUpdated =
                newLastUpdatedSec != null ? newLastUpdatedSec : System.currentTimeMillis() / 1000.0;
        elapsedTimeAnchorValid = true;
        if (playing) {
            startElapsedTicker();
        } else {
            stopElapsedTicker();
        }
        updateElapsedTimeChannel();
    }

    /**
     * Recomputes the elapsed-time channel from the current snapshot. Called both from the
     * ticker and immediately after each rebase, so an update that arrives just
     * after a tick does not have to wait for the next tick to be reflected on the channel.
     *
     * <p>Two modes:
     * <ul>
     *   <li><b>Local interpolation:</b> the local ticker is active, so the elapsed time is
     *       interpolated (a continuous progression is synthesized between updates).</li>
     *   <li><b>Server value as is:</b> the local ticker is not active, so we just display the last
     *       value received from the music assistant server.
     * </ul>
     */
    private void updateElapsedTimeChannel() {
        // With no valid anchor the channel is left as it is rather than written with zero.
        if (!elapsedTimeAnchorValid) {
            return;
        }
        // Music assistant interpolation:
        // - During active playback: display baseElapsedTime plus how much the clock has
        // advanced since that anchor was taken.
        // - Otherwise: display the last received value as-is.
        double now = System.currentTimeMillis() / 1000.0;
        ScheduledFuture<?> tickFuture = elapsedTickFuture;
        // The ticker's own liveness decides the mode, so this method needs no playing flag and
        // behaves the same from the ticker and from a rebase.
        boolean tickerRunning = tickFuture != null && !tickFuture.isDone();
        // While the ticker runs, the displayed value is the anchor plus the wall-clock seconds
        // since it was taken. For example, base 30.0 anchored at 1000.0 and now 1003.5 displays
        // 33.5. With no ticker the snapshot value is shown unchanged, so a paused track does not
        // creep forward.
        double displayed = tickerRunning ? baseElapsedTime + (now - baseElapsedTimeLastUpdated) : baseElapsedTime;
        // Clamped at zero because the anchor may come from the server clock. If that clock is
        // ahead of the local one, base plus the clock difference can go negative.
        updateState("elapsed", new QuantityType<>(Math.max(0, displayed), Units.SECOND));
    }

    private synchronized void startElapsedTicker() {
        ScheduledFuture<?> tickFuture = elapsedTickFuture;
        // Repeated rebases while playing keep the existing ticker, so they never stack a second
        // schedule.
        if (tickFuture != null && !tickFuture.isDone()) {
            return;
        }
        // Periodically refresh the interpolated elapsed time while playing
        elapsedTickFuture = scheduler.scheduleWithFixedDelay(() -> {
            try {
                updateElapsedTimeChannel();
            } catch (Exception e) {
                logger.warn("Error updating elapsed time for player '{}': {}", playerId, e.getMessage(), e);
            }
        }, ELAPSED_TICK_INTERVAL_SECONDS, ELAPSED_TICK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void stopElapsedTicker() {
        ScheduledFuture<?> tickFuture = elapsedTickFuture;
        if (tickFuture != null) {
            // Clearing the reference lets the next startElapsedTicker schedule a fresh task, and
            // it makes updateElapsedTimeChannel treat the ticker as stopped.
            tickFuture.cancel(true);
            elapsedTickFuture = null;
        }
    }

    /** Downloads album art from the given URL and updates the albumArt channel. "null" allowed to reset. */
    private void updateAlbumArtChannel(@Nullable String imageUrl) {
        if (imageUrl == null || imageUrl.isBlank()) {
            updateState("albumArt", UnDefType.UNDEF);
            lastFetchedImageUrl = null;
            return;
        }
        // The same URL is not downloaded again. The URL is recorded before the download, so a
        // failed download is retried only after the URL changes or is reset to null.
        if (imageUrl.equals(lastFetchedImageUrl)) {
            return;
        }
        lastFetchedImageUrl = imageUrl;
        // The download runs on the scheduler so the update callback is not held up by HTTP.
        scheduler.submit(() -> {
            RawType rawImage = null;
            try {
                // Images larger than 500,000 bytes are refused by the size limit.
                rawImage = HttpUtil.downloadImage(imageUrl, true, MAX_ALBUM_ART_SIZE_BYTES);
                if (rawImage == null) {
                    logger.debug("Album art download returned no data for URL '{}'", imageUrl);
                }
            } catch (Exception e) {
                logger.warn("Failed to download album art from '{}': {}", imageUrl, e.getMessage());
            }
            // Any failure or empty result leaves the album art channel UNDEF. A download overtaken by
            // a newer URL or a reset writes nothing.
            if (imageUrl.equals(lastFetchedImageUrl)) {
                updateState("albumArt", rawImage != null ? rawImage : UnDefType.UNDEF);
            }
        });
    }
}
