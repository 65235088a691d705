/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.library.types.PercentType;

/**
 * Plays audio streams; standin.Host hands one the stream of its play verb.
 */
@NonNullByDefault
public interface AudioSink {

    String getId();

    @Nullable
    String getLabel(@Nullable Locale locale);

    void process(@Nullable AudioStream audioStream)
            throws UnsupportedAudioFormatException, UnsupportedAudioStreamException;

    Set<AudioFormat> getSupportedFormats();

    Set<Class<? extends AudioStream>> getSupportedStreams();

    PercentType getVolume() throws IOException;

    void setVolume(PercentType volume) throws IOException;
}
