/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

public class UnsupportedAudioFormatException extends Exception {

    private static final long serialVersionUID = 1L;
}
