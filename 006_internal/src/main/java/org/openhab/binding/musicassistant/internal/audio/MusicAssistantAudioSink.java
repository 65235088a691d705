/*
 * Plays openHAB audio on a Music Assistant player as an announcement. processSynchronously turns
 * each stream into a URL the server can fetch and sends players/cmd/play_announcement through the
 * player's bridge. The URL is either the one carried by a URLAudioStream or one served by the
 * player handler's HTTP server behind its callback URL. setVolume stores a one-shot level that the
 * next announcement uses and then clears. The handler set through setThingHandler supplies the id,
 * label, volume and bridge, and getId throws until it is set.
 */
package org.openhab.binding.musicassistant.internal.audio;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantBridgeHandler;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantPlayerHandler;
import org.openhab.core.audio.AudioFormat;
import org.openhab.core.audio.AudioSinkSync;
import org.openhab.core.audio.AudioStream;
import org.openhab.core.audio.StreamServed;
import org.openhab.core.audio.URLAudioStream;
import org.openhab.core.audio.UnsupportedAudioFormatException;
import org.openhab.core.audio.UnsupportedAudioStreamException;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = MusicAssistantAudioSink.class)
public class MusicAssistantAudioSink extends AudioSinkSync implements ThingHandlerService {

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantAudioSink.class);

    private static final Set<AudioFormat> SUPPORTED_AUDIO_FORMATS = Set.of(AudioFormat.MP3, AudioFormat.WAV);
    private static final Set<Class<? extends AudioStream>> SUPPORTED_AUDIO_STREAMS = Set.of(AudioStream.class);

    private @Nullable MusicAssistantPlayerHandler handler;
    private @Nullable PercentType volume;

    @Override
    protected void processSynchronously(@Nullable AudioStream audioStream)
            throws UnsupportedAudioFormatException, UnsupportedAudioStreamException {

        // A null stream is the sink API's request to stop playback, which this sink cannot do, so
        // it only logs.
        if (audioStream == null) {
            logger.debug("MusicAssistant audio sink does not support stopping the currently playing stream.");
            return;
        }

        MusicAssistantPlayerHandler localHandler = handler;
        // Without a player handler or a bridge there is nowhere to send the announcement, so the
        // stream is closed and the call ends quietly.
        if (localHandler == null) {
            tryClose(audioStream);
            return;
        }

        MusicAssistantBridgeHandler bridge = localHandler.getBridgeHandler();
        if (bridge == null) {
            tryClose(audioStream);
            return;
        }

        String audioUrl;
        // A URL stream already names a source the server can fetch, so only its URL is kept and
        // the local stream is closed at once.
        if (audioStream instanceof URLAudioStream urlAudioStream) {
            audioUrl = urlAudioStream.getURL();
            tryClose(audioStream);
        } else {
            // Other streams are published over openHAB's own HTTP server, which needs a callback
            // base URL that the Music Assistant server can reach.
            String callbackUrl = localHandler.getCallbackUrl();
            if (callbackUrl == null) {
                logger.warn("We do not have any callback url, so MusicAssistant cannot play the audio stream!");
                tryClose(audioStream);
                return;
            }

            StreamServed streamServed;
            try {
                streamServed = localHandler.getAudioHTTPServer().serve(audioStream, 10, true);
            } catch (IOException e) {
                // On a serving failure the stream is closed before rethrowing, so the caller gets
                // an unsupported-stream error and nothing is left open.
                tryClose(audioStream);
                throw new UnsupportedAudioStreamException(
                        "MusicAssistant was not able to handle the audio stream (cache on disk failed).",
                        audioStream.getClass(), e);
            }
            // The served URL is appended to the callback URL as it is, with no separator added
            // between them.
            audioUrl = callbackUrl + streamServed.url();
        }

        JsonObject args = new JsonObject();
        args.addProperty("player_id", localHandler.getPlayerId());
        args.addProperty("url", audioUrl);
        // A level is sent only if setVolume was called since the last announcement, as its 0 to
        // 100 integer; otherwise the key is left out.
        PercentType announcementVolume = this.volume;
        if (announcementVolume != null) {
            args.addProperty("volume_level", announcementVolume.intValue());
        }
        args.addProperty("pre_announce", bridge.getBridgeConfiguration().preAnnounce);

        // The command is asynchronous and not awaited; a failure is only logged and mapped to
        // JsonNull so the future completes normally.
        bridge.sendCommand("players/cmd/play_announcement", args).exceptionally(err -> {
            logger.warn("Announcement command failed for player {}: {}", localHandler.getPlayerId(), err.getMessage());
            return JsonNull.INSTANCE;
        });

        // Clearing makes the stored level apply to this announcement only.
        this.volume = null;
    }

    private void tryClose(@Nullable InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Set<AudioFormat> getSupportedFormats() {
        return SUPPORTED_AUDIO_FORMATS;
    }

    @Override
    public Set<Class<? extends AudioStream>> getSupportedStreams() {
        return SUPPORTED_AUDIO_STREAMS;
    }

    /**
     * The sink id is the player thing's UID; before a handler is set there is no id, so an
     * IllegalStateException is thrown.
     */
    @Override
    public String getId() {
        MusicAssistantPlayerHandler h = handler;
        if (h != null) {
            return h.getThing().getUID().toString();
        }
        throw new IllegalStateException();
    }

    @Override
    public @Nullable String getLabel(@Nullable Locale locale) {
        MusicAssistantPlayerHandler h = handler;
        if (h != null) {
            return h.getThing().getLabel();
        }
        return null;
    }

    /**
     * Reports the player's current volume, falling back to zero when no handler is set or the
     * handler knows no volume.
     */
    @Override
    public PercentType getVolume() throws IOException {
        MusicAssistantPlayerHandler h = handler;
        if (h != null) {
            PercentType vol = h.getPlayerVolume();
            if (vol != null) {
                return vol;
            }
        }
        return PercentType.ZERO;
    }

    @Override
    public void setVolume(PercentType volume) throws IOException {
        // The volume is only used in the processSynchronously method so we have to
        // store it and reset it to null after processing the audio stream
        this.volume = volume;
    }

    /**
     * The cast means only a MusicAssistantPlayerHandler may be passed; any other handler raises
     * ClassCastException.
     */
    @Override
    public void setThingHandler(ThingHandler handler) {
        this.handler = (MusicAssistantPlayerHandler) handler;
    }

    @Override
    public @Nullable ThingHandler getThingHandler() {
        return handler;
    }
}
