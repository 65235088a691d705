/*
 * Logs a session into the cloud account. It derives a signing key from a fixed secret and the
 * account password, signs a timestamp one hour ahead, and posts user, hash and time as a form to
 * the login URL. The reply goes to ApiRequest.onComplete, whose header hook stores returned
 * cookies in the session, and later cloud requests are sent only while cookies exist.
 */
package org.openhab.binding.wundasmart.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.Fields;

/**
 * {@link ApiCloudLogin} to authenticate session at the WundaSmart cloud
 *
 */
@NonNullByDefault
public abstract class ApiCloudLogin extends ApiRequest {

    /**
     * The checked exceptions come from the stream writes, the digest and MAC lookups, and the MAC
     * key init.
     */
    public ApiCloudLogin(ApiSession apiSession)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        super(apiSession, "<api status=\"ok\"", "</api>");

        // Without both credentials no request is sent, and the subclass gets a 401 failure from
        // inside this constructor.
        if (apiSession.cloudUser.isEmpty() || apiSession.cloudPassword.isEmpty()) {
            handleFailure(HttpStatus.UNAUTHORIZED_401);
            return;
        }

        final String SECRET_KEY = "<CLOUD_LOGIN_SECRET>";

        // The key material is the secret's bytes followed by the password's bytes, which SHA-512
        // turns into a 64-byte HMAC key.
        final ByteArrayOutputStream keyByteStream = new ByteArrayOutputStream();
        keyByteStream.write(SECRET_KEY.getBytes());
        keyByteStream.write(apiSession.cloudPassword.getBytes());

        final MessageDigest md = MessageDigest.getInstance("SHA-512");
        final byte[] signingKey = md.digest(keyByteStream.toByteArray());

        // Epoch seconds plus 3600. For example, at 10,500 ms this yields "3610", and the same
        // string is both signed and sent.
        final String curtime = Long.toString((System.currentTimeMillis() / 1000L) + 3600L);

        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA512"));
        final byte[] macbytes = mac.doFinal(curtime.getBytes(StandardCharsets.US_ASCII));

        final Fields fields = new Fields();
        fields.add("user", apiSession.cloudUser);
        // The signature is written as unsigned hex, and %x drops leading zeros, so it can be
        // shorter than 128 digits.
        fields.add("hash", String.format("%x", new BigInteger(1, macbytes)));
        fields.add("time", curtime);

        // The request is asynchronous, and this object is its response listener.
        apiSession.httpClient.POST(apiSession.cloudBaseURL + "login").content(new FormContentProvider(fields))
                .send(this);
    }
}
