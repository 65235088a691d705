/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Audio at a URL; its bytes are fetched on the first read.
 */
public class URLAudioStream extends AudioStream {

    private final String url;
    private InputStream in;

    public URLAudioStream(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    @Override
    public int read() throws IOException {
        if (in == null) {
            in = URI.create(url).toURL().openStream();
        }
        return in.read();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
