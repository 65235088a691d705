/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.io.net.http;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Hands out the host's one Jetty WebSocket client, started on first use; standin.Host stops it at the end.
 */
@NonNullByDefault
public class WebSocketFactory implements AutoCloseable {

    private @Nullable WebSocketClient client;

    public synchronized WebSocketClient getCommonWebSocketClient() {
        WebSocketClient client = this.client;
        if (client == null) {
            client = new WebSocketClient();
            try {
                client.start();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the WebSocket client", e);
            }
            this.client = client;
        }
        return client;
    }

    @Override
    public synchronized void close() throws Exception {
        WebSocketClient client = this.client;
        if (client != null) {
            client.stop();
            this.client = null;
        }
    }
}
