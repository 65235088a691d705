/*
 * Runs one pairing exchange with a gateway at a literal IP address and returns the signing
 * credential it hands out. attempt() opens a TCP connection, exchanges a ping, performs an X25519
 * key agreement, and then switches to ChaCha20-Poly1305 frames built by SecureFrames. Over those
 * frames it fetches the signing key and proves it holds that key against a gateway challenge.
 * Every frame passes through frame() and readFrame() as a 16-bit type and length followed by the
 * payload. A single deadline fixed at construction, together with close(), which may be called
 * from another thread, bounds every attempt made on the instance.
 */
package org.openhab.binding.veluxactive.internal.crypto;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/** Performs the X25519 Netcom pairing protocol with a local gateway. */
@NonNullByDefault
public class NetcomPairing implements AutoCloseable {
    /**
     * Resolved once in the constructor, so each attempt connects to the same address.
     */
    private final InetAddress address;
    /**
     * A System.nanoTime() value, compared with >= so it stays correct across wrap-around of the
     * nanosecond clock.
     */
    private final long deadline;
    private final int port;
    /**
     * A random 16-byte identifier chosen once per instance and reused by every attempt; it is both
     * sent to the gateway and stored in the returned SigningKey.
     */
    private final byte[] keyId;
    /**
     * Holds the connection of the attempt in progress so close() can break a blocked connect or
     * read; it is null between attempts.
     */
    private volatile @Nullable Socket socket;
    private volatile boolean closed;

    /**
     * Uses port 25050 and a 60-second overall deadline.
     */
    public NetcomPairing(String host) throws IOException {
        this(host, 25050, Duration.ofSeconds(60));
    }

    /** Creates a validated pairing session. */
    NetcomPairing(String host, int port, Duration timeout) throws IOException {
        this.port = port;
        // The clock starts here rather than in attempt(), so repeated attempts share one overall
        // time budget.
        deadline = System.nanoTime() + timeout.toNanos();
        // Accepts only digit-and-dot strings, or strings with a colon made of hex digits, colons
        // and dots, so host names such as "gateway.local" are rejected before getByName.
        if (!host.matches("[0-9.]+") && (!host.contains(":") || !host.matches("[0-9a-fA-F:.]+"))) {
            throw new IOException("Supply the gateway's IP address without a port.");
        }
        address = InetAddress.getByName(host);
        UUID id = UUID.randomUUID();
        // Packs the UUID's two longs big-endian into exactly 16 bytes, the length SigningKey
        // requires.
        keyId = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .array();
    }

    /** Returns whether the pairing was closed or its deadline has passed. */
    public boolean expired() {
        return closed || System.nanoTime() >= deadline;
    }

    /** Attempts a pairing; null means no gateway accepted connections yet. */
    public @Nullable SigningKey attempt() throws IOException, GeneralSecurityException {
        // The socket is published before the closed check, so a close() that runs either before or
        // after that point still stops the attempt.
        checkDeadline();
        try (Socket connection = new Socket()) {
            socket = connection;
            if (closed) {
                throw new IOException("Pairing cancelled.");
            }
            try {
                // The one-second connect timeout, together with returning null on refusal or
                // timeout, lets a caller poll until the gateway starts listening.
                connection.connect(new InetSocketAddress(address, port), 1000);
            } catch (ConnectException | SocketTimeoutException e) {
                return null;
            }
            // An empty type-0 frame is a ping, and the reply must be an empty type-1 frame.
            connection.getOutputStream().write(frame(0, new byte[0]));
            if (receive(connection, 1).length != 0) {
                throw new IOException("Invalid Netcom pong.");
            }
            KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            // The key's u-coordinate is sent as 32 little-endian bytes after a leading byte 1,
            // making a 33-byte payload.
            byte[] publicKey = littleEndian(((XECPublicKey) pair.getPublic()).getU());
            connection.getOutputStream()
                    .write(frame(0x0201, ByteBuffer.allocate(33).put((byte) 1).put(publicKey).array()));
            byte[] peer = receive(connection, 0x0202);
            // The peer key may arrive with a leading 0 or 1 byte, which is dropped; anything other
            // than 32 remaining bytes is rejected.
            if (peer.length == 33 && (peer[0] == 0 || peer[0] == 1)) {
                peer = Arrays.copyOfRange(peer, 1, 33);
            }
            if (peer.length != 32) {
                throw new IOException("Invalid Netcom public key.");
            }
            // Reversed back to big-endian because BigInteger(1, bytes) reads its magnitude most
            // significant byte first.
            byte[] bigEndian = peer.clone();
            reverse(bigEndian);
            PublicKey peerKey = KeyFactory.getInstance("X25519").generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, bigEndian)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(pair.getPrivate());
            agreement.doPhase(peerKey, true);
            byte[] secret = agreement.generateSecret();
            // The session key is the first 32 bytes of SHA-512 over the shared secret, and the
            // secret is wiped right after.
            byte[] sessionKey = Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest(secret), 32);
            Arrays.fill(secret, (byte) 0);
            try {
                // SecureFrames keeps this same array, so the wipe in the finally block also
                // disables it once the attempt ends.
                SecureFrames secure = new SecureFrames(sessionKey);
                sendSecure(connection, secure, 0x020e, ByteBuffer.allocate(17).put((byte) 0).put(keyId).array());
                byte[] response = receiveSecure(connection, secure, 0x020f);
                // A valid reply is a status byte of 0 followed by the 32-byte signing key.
                if (response.length != 33 || response[0] != 0) {
                    throw new IOException("Gateway rejected signing key retrieval.");
                }
                byte[] signingKey = Arrays.copyOfRange(response, 1, 33);
                sendSecure(connection, secure, 0x020a, new byte[1]);
                byte[] challenge = receiveSecure(connection, secure, 0x020b);
                if (challenge.length == 0) {
                    throw new IOException("Empty gateway challenge.");
                }
                // The proof is SHA-512 over keyId, then signingKey, then the challenge; with keyId
                // in front it fills 16 + 64 = 80 bytes.
                MessageDigest digest = MessageDigest.getInstance("SHA-512");
                digest.update(keyId);
                digest.update(signingKey);
                sendSecure(connection, secure, 0x020c, ByteBuffer.allocate(80).put(keyId)
                        .put(digest.digest(challenge)).array());
                byte[] verified = receiveSecure(connection, secure, 0x020d);
                if (verified.length != 1 || verified[0] != 0) {
                    throw new IOException("Gateway rejected key verification.");
                }
                // An empty type-8 frame is sent last, once the gateway has accepted the proof.
                sendSecure(connection, secure, 8, new byte[0]);
                return new SigningKey(keyId, signingKey);
            } finally {
                Arrays.fill(sessionKey, (byte) 0);
            }
        } finally {
            socket = null;
        }
    }

    /** Encrypts and sends an application frame. */
    private void sendSecure(Socket connection, SecureFrames secure, int type, byte[] payload)
            throws IOException, GeneralSecurityException {
        checkDeadline();
        // The inner frame of type and payload is encrypted whole, then wrapped in an outer frame
        // of type 0x0200.
        connection.getOutputStream().write(frame(0x0200, secure.encrypt(frame(type, payload))));
    }

    /** Decrypts and returns an expected application frame payload. */
    private byte[] receiveSecure(Socket connection, SecureFrames secure, int expected)
            throws IOException, GeneralSecurityException {
        // Each decrypt advances the incoming counter, so secure frames must be read in the order
        // the gateway sent them.
        byte[] plaintext = secure.decrypt(receive(connection, 0x0200));
        ByteArrayInputStream input = new ByteArrayInputStream(plaintext);
        Frame frame = readFrame(input);
        if (frame.type() != expected) {
            throw new IOException("Unexpected secure Netcom frame.");
        }
        byte[] payload = frame.payload();
        // The decrypted block must hold exactly one inner frame.
        if (input.available() != 0) {
            throw new IOException("Trailing Netcom data.");
        }
        return payload;
    }

    /** Reads the next expected handshake frame and answers gateway pings. */
    private byte[] receive(Socket connection, int expected) throws IOException {
        InputStream input = new FilterInputStream(connection.getInputStream()) {
            @Override
            public int read(byte @Nullable [] bytes, int offset, int length) throws IOException {
                checkDeadline();
                // Before each read, the socket timeout is set to the remaining time, clamped to
                // 1..10000 ms. For example, 2.5 s left gives 2500 ms, and 30 s left gives 10000
                // ms.
                connection.setSoTimeout((int) Math.max(1L, Math.min(10_000L, (deadline - System.nanoTime()) / 1_000_000L)));
                return super.read(Objects.requireNonNull(bytes), offset, length);
            }
        };
        while (true) {
            Frame response = readFrame(input);
            if (response.type() == expected) {
                return response.payload();
            }
            // A gateway ping, an empty type-0 frame, is answered with an empty type-1 frame, and
            // reading continues; any other unexpected type aborts.
            if (response.type() == 0 && response.payload().length == 0) {
                connection.getOutputStream().write(frame(1, new byte[0]));
                continue;
            }
            throw new IOException("Unexpected Netcom frame.");
        }
    }

    /** Reads one bounded little-endian Netcom frame header and payload. */
    private static Frame readFrame(InputStream input) throws IOException {
        byte[] header = input.readNBytes(4);
        if (header.length != 4) {
            throw new EOFException("Incomplete Netcom header.");
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Both header fields are read as unsigned 16-bit values, so the length range is 0..65535
        // before the 1024-byte cap.
        int type = Short.toUnsignedInt(fields.getShort());
        int length = Short.toUnsignedInt(fields.getShort());
        if (length > 1024) {
            throw new IOException("Oversized Netcom frame.");
        }
        byte[] payload = input.readNBytes(length);
        if (payload.length != length) {
            throw new EOFException("Incomplete Netcom payload.");
        }
        return new Frame(type, payload);
    }

    /** Serializes one Netcom frame. */
    static byte[] frame(int type, byte[] payload) {
        // The casts keep only the low 16 bits of the type and length.
        return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type)
                .putShort((short) payload.length).put(payload).array();
    }

    /** Converts an unsigned big-endian value to the 32-byte little-endian wire format. */
    static byte[] littleEndian(BigInteger value) {
        // toByteArray may add a leading zero sign byte. After reversal, that byte sits at index 32
        // and copyOf drops it, while shorter values are padded with high-order zeros.
        byte[] bytes = value.toByteArray();
        reverse(bytes);
        return Arrays.copyOf(bytes, 32);
    }

    /** Reverses a byte array. */
    private static void reverse(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte b = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = b;
        }
    }

    /** Aborts a pair attempt that was cancelled or exceeded its configured deadline. */
    private void checkDeadline() throws IOException {
        if (expired()) {
            throw new IOException("Pairing cancelled or timed out.");
        }
    }

    @Override
    public void close() {
        // The flag is set before the socket is read, matching the order in attempt(), so neither
        // side can miss the other.
        closed = true;
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private record Frame(int type, byte[] payload) {
    }

    /** Transport encryption with independent incrementing ChaCha20-Poly1305 nonces. */
    static final class SecureFrames {
        /**
         * Shared with the caller rather than copied.
         */
        private final byte[] key;
        /**
         * The two counters start at 0 and are separate, so each direction uses nonces 0, 1, 2 and
         * so on independently.
         */
        private long outgoing;
        private long incoming;

        SecureFrames(byte[] key) {
            this.key = key;
        }

        /** Encrypts a plaintext frame. */
        byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
            return crypt(Cipher.ENCRYPT_MODE, outgoing++, plaintext);
        }

        /** Decrypts a ciphertext frame and verifies its authentication tag. */
        byte[] decrypt(byte[] ciphertext) throws GeneralSecurityException {
            // The counter advances even when tag verification fails.
            return crypt(Cipher.DECRYPT_MODE, incoming++, ciphertext);
        }

        /** Encrypts or decrypts using a direction-specific counter nonce. */
        private byte[] crypt(int mode, long counter, byte[] bytes) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
            cipher.init(mode, new SecretKeySpec(key, "ChaCha20"),
                    new IvParameterSpec(ByteBuffer.allocate(12).putInt(0).putLong(counter).array()));
            return cipher.doFinal(bytes);
        }
    }
}
