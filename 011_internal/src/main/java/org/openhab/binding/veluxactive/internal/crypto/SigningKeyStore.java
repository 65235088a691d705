/*
 * Keeps one JSON record per gateway ID, holding a base64url key ID and signing key plus the last
 * timestamp and nonce used. sign() reads the record, picks a timestamp and nonce that move forward
 * from the stored pair, hashes the command with the key, and writes the new pair back before
 * returning. Pairing with put() resets the counters to zero. All public methods are synchronized,
 * so concurrent sign() calls cannot produce the same timestamp and nonce.
 */
package org.openhab.binding.veluxactive.internal.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.core.storage.Storage;
import org.openhab.core.storage.StorageService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/** Durably stores local gateway signing credentials in openHAB's storage service. */
@Component(service = SigningKeyStore.class)
@NonNullByDefault
public class SigningKeyStore {
    private static final String STORAGE_NAME = "org.openhab.binding.veluxactive.pairings";
    private final Storage<String> storage;
    private final Gson gson = new Gson();

    @Activate
    public SigningKeyStore(@Reference StorageService storageService) {
        storage = storageService.getStorage(STORAGE_NAME, getClass().getClassLoader());
    }

    /** Stores the credentials for one local gateway. */
    public synchronized void put(String gatewayId, SigningKey key) {
        // The counters start at zero, so re-pairing restarts numbering from whatever the server
        // time is.
        storage.put(gatewayId, gson
                .toJson(new StoredKey(Base64.getUrlEncoder().encodeToString(key.id()),
                        Base64.getUrlEncoder().encodeToString(key.key()), 0, 0)));
    }

    /** Returns whether a gateway has a stored key. */
    public synchronized boolean contains(String gatewayId) {
        return storage.get(gatewayId) != null;
    }

    /** Deletes a gateway's credentials. */
    public synchronized void remove(String gatewayId) {
        storage.remove(gatewayId);
    }

    /** Produces signed gateway command metadata with a strictly increasing counter. */
    public synchronized Map<String, Object> sign(String gatewayId, String moduleId, String field, Object value,
            long serverTime, boolean modern) throws ApiException {
        @Nullable StoredKey stored = read(gatewayId);
        if (stored == null) {
            throw new ApiException("Pair the gateway before sending signed commands.");
        }
        // read() already rejects null fields; this second check only narrows the nullable types
        // for the compiler.
        String id = stored.id, encodedKey = stored.key;
        if (id == null || encodedKey == null) {
            throw new ApiException("Stored gateway credentials are invalid; pair again.");
        }
        try {
            // Decoding errors and wrong key lengths both surface as IllegalArgumentException and
            // are turned into ApiException below.
            SigningKey key = new SigningKey(Base64.getUrlDecoder().decode(id), Base64.getUrlDecoder().decode(encodedKey));
            // The timestamp never moves backwards, even if the server clock does.
            long timestamp = Math.max(serverTime, stored.timestamp);
            // For example, with stored 1000/3 and serverTime 990, the modern result is 1000/4. In
            // legacy mode, a repeated timestamp is bumped, giving 1001/0.
            int nonce = timestamp == stored.timestamp ? stored.nonce + 1 : 0;
            // In modern mode, reaching nonce 0x7fff rolls over to the next timestamp with nonce 0,
            // which keeps stored nonces inside the range read() accepts.
            if ((modern && nonce >= 0x7fff) || (!modern && timestamp == stored.timestamp)) {
                timestamp++;
                nonce = 0;
            }
            String hash;
            if (modern) {
                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(new SecretKeySpec(key.key(), "HmacSHA512"));
                // The HMAC input is the plain string concatenation of field, value, timestamp,
                // nonce and moduleId, with no separators.
                hash = Base64.getUrlEncoder().encodeToString(mac.doFinal((field + value + timestamp + nonce + moduleId)
                        .getBytes(StandardCharsets.UTF_8)));
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-512");
                // The legacy digest covers field+value, then the raw key bytes, then the decimal
                // timestamp; moduleId and nonce are not included.
                digest.update((field + value).getBytes(StandardCharsets.UTF_8));
                digest.update(key.key());
                hash = Base64.getUrlEncoder().encodeToString(digest.digest(Long.toString(timestamp)
                        .getBytes(StandardCharsets.UTF_8)));
            }
            // Persisted before returning, so the next call continues from this pair even if the
            // command is never sent.
            storage.put(gatewayId, gson.toJson(new StoredKey(id, encodedKey, timestamp, nonce)));
            // The hash key is named after the field; for example, field "position" gives
            // "hash_position".
            return modern ? Map.of("sign_key_id", id, "timestamp", timestamp, "nonce", nonce, "hash_" + field, hash)
                    : Map.of("sign_key_id", id, "timestamp", timestamp, "hash_" + field, hash);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ApiException("Could not sign the gateway command.");
        }
    }

    /** Reads and validates one stored gateway key. */
    private @Nullable StoredKey read(String gatewayId) throws ApiException {
        String json = storage.get(gatewayId);
        if (json == null) {
            return null;
        }
        try {
            @Nullable StoredKey key = gson.fromJson(json, StoredKey.class);
            // A nonce must lie in 0..0x7ffe and a timestamp must not be negative, matching what
            // sign() can write.
            if (key == null || key.id == null || key.key == null || key.timestamp < 0 || key.nonce < 0
                    || key.nonce >= 0x7fff) {
                throw new ApiException("Stored gateway credentials are invalid; pair again.");
            }
            return key;
        } catch (JsonParseException e) {
            throw new ApiException("Stored gateway credentials are invalid; pair again.");
        }
    }

    /**
     * The fields are nullable because Gson may leave absent JSON properties unset.
     */
    private record StoredKey(@Nullable String id, @Nullable String key, long timestamp, int nonce) {
        @Override
        public String toString() {
            return "StoredKey[redacted]";
        }
    }
}
