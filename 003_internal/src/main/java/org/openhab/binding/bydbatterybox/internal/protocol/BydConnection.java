/*
 * Sends one request frame at a time over one TCP socket and reads exactly one reply frame back.
 * readFrame reads until ModbusFrame.expectedLength reports the frame length, under a single
 * deadline for the whole reply. The reply is then validated against its request. The
 * anyReplyReceived flag lets failures be classed as a busy host, before any reply arrived, or as a
 * protocol failure, afterwards.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HexFormat;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP connection to a BYD Battery-Box host, request and reply on the same connection. The owner
 * must not send the next request before reading the reply.
 */
@NonNullByDefault
public class BydConnection implements AutoCloseable {

    /**
     * Size of the read buffer; a reply is never read past this many bytes.
     */
    private static final int MAX_FRAME_LENGTH = 260;

    private final Logger logger = LoggerFactory.getLogger(BydConnection.class);

    private final Socket socket;
    private final int replyTimeoutMillis;
    /**
     * Set by the first byte read and never reset for the life of the connection.
     */
    private boolean anyReplyReceived;

    private BydConnection(Socket socket, int replyTimeoutMillis) {
        this.socket = socket;
        this.replyTimeoutMillis = replyTimeoutMillis;
    }

    /** Opens the connection; the timeout applies to connecting and to each reply. */
    public static BydConnection open(String host, int port, int timeoutMillis) throws BydCommunicationException {
        Socket socket = new Socket();
        try {
            // Disables Nagle's algorithm so each small request frame is sent at once.
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return new BydConnection(socket, timeoutMillis);
        } catch (IOException | IllegalArgumentException e) {
            // Closes the unconnected socket so a failed open does not leave it open.
            closeQuietly(socket);
            throw new BydCommunicationException(BydCommunicationException.Reason.UNREACHABLE,
                    "cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /** Sends a request and returns the validated reply. */
    public byte[] transact(byte[] request) throws BydCommunicationException {
        // Hex formatting runs only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("TX {}", HexFormat.of().formatHex(request));
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            byte[] reply = readFrame();
            if (logger.isTraceEnabled()) {
                logger.trace("RX {}", HexFormat.of().formatHex(reply));
            }
            ModbusFrame.validateReply(request, reply);
            return reply;
        } catch (SocketTimeoutException e) {
            throw new BydCommunicationException(BydCommunicationException.Reason.TIMEOUT,
                    "no complete reply within " + replyTimeoutMillis + " ms", e);
        } catch (IOException e) {
            // getMessage can be null; String.valueOf turns that into the text "null".
            throw closedOrFailed(String.valueOf(e.getMessage()), e);
        }
    }

    private byte[] readFrame() throws IOException, BydCommunicationException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[MAX_FRAME_LENGTH];
        int received = 0;
        int expected = ModbusFrame.LENGTH_UNKNOWN;
        // One deadline for the whole reply, so a peer that sends byte by byte cannot stretch the
        // wait.
        long deadline = System.nanoTime() + replyTimeoutMillis * 1_000_000L;
        while (expected == ModbusFrame.LENGTH_UNKNOWN || received < expected) {
            long remainingMillis = (deadline - System.nanoTime()) / 1_000_000L;
            // Also catches under one millisecond left, which would otherwise set a socket timeout
            // of 0, meaning no timeout at all.
            if (remainingMillis <= 0) {
                throw new SocketTimeoutException("reply incomplete after " + received + " bytes");
            }
            // Example: a 3000 ms timeout with 2600 ms gone leaves each read at most 400 ms.
            socket.setSoTimeout((int) remainingMillis);
            int n = in.read(buffer, received, buffer.length - received);
            // A return of -1 means the peer closed the stream.
            if (n < 0) {
                throw closedOrFailed("connection closed by the battery after " + received + " bytes", null);
            }
            received += n;
            anyReplyReceived = true;
            if (expected == ModbusFrame.LENGTH_UNKNOWN) {
                // A result of -1 keeps the loop reading. Any other value fixes the frame length,
                // and it is never recomputed.
                expected = ModbusFrame.expectedLength(buffer, received);
            }
        }
        if (received > expected) {
            logger.debug("Discarding {} unexpected trailing bytes", received - expected);
        }
        // Copies exactly the expected length, which drops any extra bytes read.
        return Arrays.copyOf(buffer, expected);
    }

    /**
     * A failure before any reply arrived on this connection counts as a busy host, a later one as a
     * protocol failure.
     */
    private BydCommunicationException closedOrFailed(String message, @Nullable Exception cause) {
        return anyReplyReceived
                ? new BydCommunicationException(BydCommunicationException.Reason.PROTOCOL, message, cause)
                : new BydCommunicationException(BydCommunicationException.Reason.BUSY,
                        "connection closed before any reply: " + message, cause);
    }

    @Override
    public void close() {
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
