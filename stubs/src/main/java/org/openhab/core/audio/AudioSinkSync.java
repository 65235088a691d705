/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A sink that has done with the stream when processSynchronously returns.
 */
@NonNullByDefault
public abstract class AudioSinkSync implements AudioSink {

    @Override
    public void process(@Nullable AudioStream audioStream)
            throws UnsupportedAudioFormatException, UnsupportedAudioStreamException {
        processSynchronously(audioStream);
    }

    protected abstract void processSynchronously(@Nullable AudioStream audioStream)
            throws UnsupportedAudioFormatException, UnsupportedAudioStreamException;
}
