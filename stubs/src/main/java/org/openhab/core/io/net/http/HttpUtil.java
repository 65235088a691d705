/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.io.net.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.library.types.RawType;

@NonNullByDefault
public class HttpUtil {

    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Downloads an image; null when it can't be had, isn't an image, or is longer than maxContentLength (-1: any).
     * With scanTypeInContent the type is read from the bytes where the server names none.
     */
    public static @Nullable RawType downloadImage(String url, boolean scanTypeInContent, long maxContentLength) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = maxContentLength < 0 ? in.readAllBytes() : in.readNBytes((int) maxContentLength + 1);
            }
            if (maxContentLength >= 0 && bytes.length > maxContentLength) {
                return null;
            }
            String type = connection.getContentType();
            if ((type == null || !type.startsWith("image/")) && scanTypeInContent) {
                type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            }
            return type != null && type.startsWith("image/") ? new RawType(bytes, type) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
