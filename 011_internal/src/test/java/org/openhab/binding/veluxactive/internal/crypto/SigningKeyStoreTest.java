/*
 * Checks SigningKeyStore's request signing for both firmware kinds against hashes built here with
 * the JDK. Modern firmware uses HMAC-SHA512 with a nonce that counts within a second, and legacy
 * firmware uses a plain SHA-512 digest with a strictly rising timestamp. The store is backed by
 * the stored map, so a test can seed or read the raw JSON kept under "gw".
 */
package org.openhab.binding.veluxactive.internal.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.Test;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.core.storage.Storage;
import org.openhab.core.storage.StorageService;

class SigningKeyStoreTest {

    private static final byte[] ID = new byte[16];
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, String> stored = new HashMap<>();
    /**
     * Every storage handed out reads and writes the one stored map, whatever its name or class
     * loader; the unchecked cast lets a String storage stand for any T.
     */
    private final SigningKeyStore store = new SigningKeyStore(new StorageService() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Storage<T> getStorage(String name, @Nullable ClassLoader classLoader) {
            return (Storage<T>) new Storage<String>() {
                @Override
                public @Nullable String put(String key, @Nullable String value) {
                    return stored.put(key, value);
                }

                @Override
                public @Nullable String remove(String key) {
                    return stored.remove(key);
                }

                @Override
                public @Nullable String get(String key) {
                    return stored.get(key);
                }
            };
        }
    });

    /**
     * URL-safe Base64 with padding, the form the expected ids and hashes are compared in.
     */
    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    @Test
    void modernFirmwareCountsNoncesWithinASecondAndNeverGoesBack() throws Exception {
        store.put("gw", new SigningKey(ID, KEY));
        Map<String, Object> first = store.sign("gw", "window", "target_position", 70, 1000, true);
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(KEY, "HmacSHA512"));
        // The HMAC input is name, value, timestamp, nonce and device id joined with no separator:
        // "target_position" + "70" + "1000" + "0" + "window". The timestamp must be a Long and the
        // nonce an Integer for Map equality to hold.
        assertEquals(Map.of("sign_key_id", base64(ID), "timestamp", 1000L, "nonce", 0, "hash_target_position",
                base64(mac.doFinal("target_position7010000window".getBytes(StandardCharsets.UTF_8)))), first);
        // An earlier time (999 after 1000) keeps the last timestamp and takes the next nonce.
        Map<String, Object> second = store.sign("gw", "window", "target_position", 70, 999, true);
        assertEquals(1000L, second.get("timestamp"));
        assertEquals(1, second.get("nonce"));
        // A later second starts the nonce again at 0.
        assertEquals(0, store.sign("gw", "window", "target_position", 70, 1005, true).get("nonce"));
        // the last nonce of a second moves on to the next second
        stored.put("gw", "{\"id\":\"" + base64(ID) + "\",\"key\":\"" + base64(KEY) + "\",\"timestamp\":1005,\"nonce\":32766}");
        Map<String, Object> rolled = store.sign("gw", "window", "target_position", 70, 1005, true);
        assertEquals(1006L, rolled.get("timestamp"));
        assertEquals(0, rolled.get("nonce"));
    }

    @Test
    void legacyFirmwareNeverReusesATimestamp() throws Exception {
        store.put("gw", new SigningKey(ID, KEY));
        Map<String, Object> first = store.sign("gw", "gw", "scenario", "home", 1000, false);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        // Legacy hashing digests name and value, then the key, then the timestamp text, and adds
        // no nonce entry.
        digest.update("scenariohome".getBytes(StandardCharsets.UTF_8));
        digest.update(KEY);
        assertEquals(Map.of("sign_key_id", base64(ID), "timestamp", 1000L, "hash_scenario",
                base64(digest.digest("1000".getBytes(StandardCharsets.UTF_8)))), first);
        // A repeated or earlier time still gets one more than the last timestamp: 1000 becomes
        // 1001, then 990 becomes 1002.
        assertEquals(1001L, store.sign("gw", "gw", "scenario", "home", 1000, false).get("timestamp"));
        assertEquals(1002L, store.sign("gw", "gw", "scenario", "home", 990, false).get("timestamp"));
    }

    @Test
    void signingNeedsAValidStoredKey() {
        assertThrows(ApiException.class, () -> store.sign("gw", "gw", "scenario", "home", 1000, true));
        // A stored nonce of 32767, one past the last nonce that still rolls over, is refused.
        stored.put("gw", "{\"id\":\"" + base64(ID) + "\",\"key\":\"" + base64(KEY) + "\",\"timestamp\":1,\"nonce\":32767}");
        assertThrows(ApiException.class, () -> store.sign("gw", "gw", "scenario", "home", 1000, true));
        // Stored key material other than KEY is refused as well.
        stored.put("gw", "{\"id\":\"" + base64(ID) + "\",\"key\":\"c2hvcnQ=\",\"timestamp\":1,\"nonce\":0}");
        assertThrows(ApiException.class, () -> store.sign("gw", "gw", "scenario", "home", 1000, true));
        store.remove("gw");
        assertFalse(store.contains("gw"));
    }
}
