package org.openhab.binding.veluxactive.internal.crypto;

import org.eclipse.jdt.annotation.NonNullByDefault;

/** A local gateway Netcom signing credential pair. */
@NonNullByDefault
public final class SigningKey {
    private final byte[] id;
    private final byte[] key;

    /** Stores credential bytes while enforcing their expected lengths. */
    public SigningKey(byte[] id, byte[] key) {
        // Lengths match what NetcomPairing produces and SigningKeyStore decodes.
        if (id.length != 16 || key.length != 32) {
            throw new IllegalArgumentException("Invalid signing credential lengths.");
        }
        // Copied in and out, so callers cannot change the held bytes.
        this.id = id.clone();
        this.key = key.clone();
    }

    /** Returns a defensive copy of the sixteen-byte key identifier. */
    public byte[] id() {
        return id.clone();
    }

    /** Returns a defensive copy of the thirty-two-byte signing key. */
    public byte[] key() {
        return key.clone();
    }

    @Override
    public String toString() {
        // Keeps credential bytes out of logs.
        return "SigningKey[redacted]";
    }
}
