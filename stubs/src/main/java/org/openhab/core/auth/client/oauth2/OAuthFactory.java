/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.auth.client.oauth2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.io.net.http.HttpClientFactory;

/**
 * Hands out OAuth client services by handle, on the host's HTTP client; their tokens are kept in memory under
 * the handle until the service and its token are deleted.
 */
@NonNullByDefault
public class OAuthFactory {
    private final HttpClientFactory httpClientFactory;
    final Map<String, AccessTokenResponse> tokens = new ConcurrentHashMap<>();

    public OAuthFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public OAuthClientService createOAuthClientService(String handle, String tokenUrl,
            @Nullable String authorizationUrl, String clientId, @Nullable String clientSecret, @Nullable String scope,
            @Nullable Boolean supportsBasicAuth) {
        return new OAuthClientService(this, httpClientFactory.getCommonHttpClient(), handle, tokenUrl, clientId, clientSecret, scope,
                Boolean.TRUE.equals(supportsBasicAuth));
    }

    /** Releases a service; its token stays stored. */
    public void ungetOAuthService(String handle) {
    }

    public void deleteServiceAndAccessToken(String handle) {
        tokens.remove(handle);
    }
}
