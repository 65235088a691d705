/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

public class UnsupportedAudioStreamException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedAudioStreamException(String message, Class<? extends AudioStream> unsupportedAudioStreamClass,
            Throwable cause) {
        super(message + " (" + unsupportedAudioStreamClass.getSimpleName() + ")", cause);
    }
}
