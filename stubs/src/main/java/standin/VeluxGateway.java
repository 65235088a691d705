/*
 * Stand-in for a VELUX ACTIVE gateway's local pairing service (the Netcom protocol on TCP, port
 * 25050 on the real gateway). It answers the opening ping, agrees a session key over X25519,
 * speaks ChaCha20-Poly1305 frames, hands out a fresh signing key for the key id the client names
 * while key retrieval is open, and keeps that key once the client has answered the challenge with
 * it. standin.VeluxCloud runs one in its own process: its retrieve_key opens key retrieval for a
 * minute (as the button would), and it checks signed commands against the keys kept here. Run
 * alone, the gateway opens key retrieval at its start.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * Accepts TCP connections on a loopback port, each handled on its own thread, and runs one pairing
 * exchange per connection. A plain ping frame is answered with type 1, and X25519 public keys are
 * then swapped; the first 32 bytes of SHA-512 of the shared secret key a Session that sends
 * ChaCha20-Poly1305 frames with a counter nonce for each direction. A key request holding a
 * 16-byte key id gets a random 32-byte key only while openKeyRetrieval's deadline lies ahead. The
 * client must then return the key id followed by SHA-512 of the key id, the key and a random
 * challenge. On a match, the key is stored under its base64url id for key(), and retrieval closes
 * until it is reopened.
 */
public class VeluxGateway implements AutoCloseable {
    private static final long RETRIEVAL_MILLIS = 60_000;

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    /** Paired signing keys by their base64url key id. */
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    private volatile long retrievalUntil;

    public VeluxGateway(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "velux-gateway").start();
    }

    public static void main(String[] args) throws IOException {
        new VeluxGateway(Integer.parseInt(args[0])).openKeyRetrieval();
        System.out.println("VeluxGateway pairing on 127.0.0.1:" + args[0]);
    }

    /** Lets one pairing within the next minute retrieve a signing key. */
    public void openKeyRetrieval() {
        retrievalUntil = System.currentTimeMillis() + RETRIEVAL_MILLIS;
    }

    /** Returns the key paired under this base64url key id, or null. */
    public byte[] key(String keyId) {
        return keys.get(keyId);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> pair(socket), "velux-gateway-pairing").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void pair(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            receive(in, 0);
            out.write(frame(1, new byte[0]));
            byte[] hello = receive(in, 0x0201);
            if (hello.length != 33 || hello[0] != 1) {
                throw new IOException("bad public key frame");
            }
            X25519PrivateKeyParameters own = new X25519PrivateKeyParameters(random);
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(own);
            byte[] secret = new byte[32];
            agreement.calculateAgreement(new X25519PublicKeyParameters(hello, 1), secret, 0);
            out.write(frame(0x0202, ByteBuffer.allocate(33).put((byte) 1).put(own.generatePublicKey().getEncoded())
                    .array()));
            Session session = new Session(Arrays.copyOf(sha512(secret), 32));

            byte[] request = session.receive(in, 0x020e);
            if (request.length != 17 || request[0] != 0 || System.currentTimeMillis() > retrievalUntil) {
                session.send(out, 0x020f, new byte[] { 1 });
                System.out.println("VeluxGateway: key retrieval refused (not opened by the cloud)");
                return;
            }
            byte[] keyId = Arrays.copyOfRange(request, 1, 17);
            byte[] key = new byte[32];
            random.nextBytes(key);
            session.send(out, 0x020f, ByteBuffer.allocate(33).put((byte) 0).put(key).array());
            session.receive(in, 0x020a);
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            session.send(out, 0x020b, challenge);
            byte[] proof = session.receive(in, 0x020c);
            byte[] expected = ByteBuffer.allocate(80).put(keyId).put(sha512(keyId, key, challenge)).array();
            boolean verified = MessageDigest.isEqual(proof, expected);
            session.send(out, 0x020d, new byte[] { (byte) (verified ? 0 : 1) });
            if (verified) {
                String id = Base64.getUrlEncoder().encodeToString(keyId);
                keys.put(id, key);
                retrievalUntil = 0;
                System.out.println("VeluxGateway: paired signing key " + id);
                session.receive(in, 8);
            }
        } catch (IOException | InvalidCipherTextException e) {
            System.out.println("VeluxGateway: pairing ended: " + e.getMessage());
        }
    }

    private static byte[] receive(InputStream in, int expected) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(in.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN);
        if (header.capacity() != 4) {
            throw new IOException("connection closed");
        }
        int type = Short.toUnsignedInt(header.getShort());
        byte[] payload = in.readNBytes(Short.toUnsignedInt(header.getShort()));
        if (type != expected) {
            throw new IOException("expected frame " + expected + ", got " + type);
        }
        return payload;
    }

    private static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type)
                .putShort((short) payload.length).put(payload).array();
    }

    private static byte[] sha512(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypted frames inside 0x0200 frames, with a counter nonce for each direction. */
    private static final class Session {
        private final byte[] key;
        private long sent;
        private long received;

        Session(byte[] key) {
            this.key = key;
        }

        void send(OutputStream out, int type, byte[] payload) throws IOException, InvalidCipherTextException {
            out.write(frame(0x0200, crypt(true, sent++, frame(type, payload))));
        }

        byte[] receive(InputStream in, int expected) throws IOException, InvalidCipherTextException {
            byte[] inner = crypt(false, received++, VeluxGateway.receive(in, 0x0200));
            ByteBuffer buffer = ByteBuffer.wrap(inner).order(ByteOrder.LITTLE_ENDIAN);
            int type = Short.toUnsignedInt(buffer.getShort());
            int length = Short.toUnsignedInt(buffer.getShort());
            if (type != expected || length != inner.length - 4) {
                throw new IOException("unexpected secure frame " + type);
            }
            return Arrays.copyOfRange(inner, 4, inner.length);
        }

        private byte[] crypt(boolean encrypt, long counter, byte[] input) throws InvalidCipherTextException {
            ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
            cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128,
                    ByteBuffer.allocate(12).putInt(0).putLong(counter).array()));
            byte[] output = new byte[cipher.getOutputSize(input.length)];
            int length = cipher.processBytes(input, 0, input.length, output, 0);
            length += cipher.doFinal(output, length);
            return Arrays.copyOf(output, length);
        }
    }
}
