/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Serves audio streams over HTTP at /audio/&lt;id&gt; on the host's HTTP port (the system property
 * org.osgi.service.http.port, 8080 when unset), started on the first stream; standin.Host stops it at the end.
 */
@NonNullByDefault
public class AudioHTTPServer implements AutoCloseable {

    private record Served(byte[] bytes, long until, boolean multiTime) {
    }

    private final Map<String, Served> streams = new ConcurrentHashMap<>();
    private @Nullable Server server;

    /**
     * Reads the stream and serves its bytes for the given seconds: any number of times, or once unless
     * multiTimeStream.
     */
    public StreamServed serve(AudioStream stream, int seconds, boolean multiTimeStream) throws IOException {
        start();
        String id = UUID.randomUUID().toString();
        try (stream) {
            streams.put(id, new Served(stream.readAllBytes(), System.currentTimeMillis() + seconds * 1000L,
                    multiTimeStream));
        }
        return new StreamServed("/audio/" + id);
    }

    private synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Server newServer = new Server(Integer.getInteger("org.osgi.service.http.port", 8080));
        newServer.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                baseRequest.setHandled(true);
                String id = target.startsWith("/audio/") ? target.substring("/audio/".length()) : "";
                Served served = streams.get(id);
                if (served == null || served.until() < System.currentTimeMillis()) {
                    streams.remove(id);
                    response.sendError(404);
                    return;
                }
                if (!served.multiTime()) {
                    streams.remove(id);
                }
                response.setContentType("application/octet-stream");
                response.getOutputStream().write(served.bytes());
            }
        });
        try {
            newServer.start();
        } catch (Exception e) {
            throw new IOException("Cannot start the audio HTTP server: " + e.getMessage(), e);
        }
        server = newServer;
    }

    @Override
    public synchronized void close() throws Exception {
        Server server = this.server;
        if (server != null) {
            server.stop();
            this.server = null;
        }
    }
}
