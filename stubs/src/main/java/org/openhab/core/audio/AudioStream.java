/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

import java.io.InputStream;

/**
 * Audio handed to a sink.
 */
public abstract class AudioStream extends InputStream {
}
