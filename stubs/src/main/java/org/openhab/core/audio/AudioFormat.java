/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

/**
 * The format of an audio stream.
 */
public class AudioFormat {

    public static final AudioFormat MP3 = new AudioFormat("MP3");
    public static final AudioFormat WAV = new AudioFormat("WAV");

    private final String name;

    private AudioFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
