/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.auth.client.oauth2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * One OAuth client: posts the password and refresh_token grants to the token URL, reads the reply
 * with its Gson (the one built from withGsonBuilder), stamps createdOn and stores the token under
 * its handle. An error reply becomes an OAuthResponseException.
 */
@NonNullByDefault
public class OAuthClientService {
    private final OAuthFactory factory;
    private final HttpClient httpClient;
    private final String handle;
    private final String tokenUrl;
    private final String clientId;
    private final @Nullable String clientSecret;
    private final @Nullable String scope;
    private final boolean supportsBasicAuth;
    private final Map<String, String> extraAuthFields = new LinkedHashMap<>();
    private Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    OAuthClientService(OAuthFactory factory, HttpClient httpClient, String handle, String tokenUrl, String clientId,
            @Nullable String clientSecret, @Nullable String scope, boolean supportsBasicAuth) {
        this.factory = factory;
        this.httpClient = httpClient;
        this.handle = handle;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.supportsBasicAuth = supportsBasicAuth;
    }

    public OAuthClientService withGsonBuilder(GsonBuilder gsonBuilder) {
        gson = gsonBuilder.create();
        return this;
    }

    public void addExtraAuthField(String key, String value) {
        extraAuthFields.put(key, value);
    }

    /** The stored token, as it was received; null before the first grant. */
    public @Nullable AccessTokenResponse getAccessTokenResponse() {
        // This stub returns the stored token even after it has expired, unlike openHAB, whose
        // service refreshes an expired token here when a refresh token is stored. A caller that
        // relies on that refresh must check isExpired and call refreshToken itself.
        return factory.tokens.get(handle);
    }

    public AccessTokenResponse getAccessTokenByResourceOwnerPasswordCredentials(String username, String password,
            @Nullable String scope) throws OAuthException, IOException, OAuthResponseException {
        Fields fields = new Fields();
        fields.add("grant_type", "password");
        fields.add("username", username);
        fields.add("password", password);
        if (scope != null) {
            fields.add("scope", scope);
        }
        return grant(fields);
    }

    public AccessTokenResponse refreshToken() throws OAuthException, IOException, OAuthResponseException {
        AccessTokenResponse stored = factory.tokens.get(handle);
        String refreshToken = stored == null ? null : stored.getRefreshToken();
        if (refreshToken == null) {
            throw new OAuthException("No refresh token stored");
        }
        Fields fields = new Fields();
        fields.add("grant_type", "refresh_token");
        fields.add("refresh_token", refreshToken);
        if (scope != null) {
            fields.add("scope", scope);
        }
        return grant(fields);
    }

    private AccessTokenResponse grant(Fields fields) throws OAuthException, IOException, OAuthResponseException {
        Request request = httpClient.newRequest(tokenUrl).method(HttpMethod.POST).timeout(10, TimeUnit.SECONDS);
        String secret = clientSecret;
        if (supportsBasicAuth) {
            request.header(HttpHeader.AUTHORIZATION, "Basic " + Base64.getEncoder()
                    .encodeToString((clientId + ":" + (secret == null ? "" : secret)).getBytes(StandardCharsets.UTF_8)));
        } else {
            fields.add("client_id", clientId);
            if (secret != null) {
                fields.add("client_secret", secret);
            }
        }
        extraAuthFields.forEach(fields::add);
        ContentResponse response;
        try {
            response = request.content(new FormContentProvider(fields)).send();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Token request interrupted", e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException("Token request failed", e);
        }
        String content = response.getContentAsString();
        try {
            if (response.getStatus() != 200) {
                JsonElement reply = JsonParser.parseString(content);
                JsonElement error = reply.isJsonObject() ? reply.getAsJsonObject().get("error") : null;
                if (error == null || !error.isJsonPrimitive()) {
                    throw new OAuthException("Token endpoint answered HTTP " + response.getStatus());
                }
                JsonElement description = ((JsonObject) reply).get("error_description");
                throw new OAuthResponseException(error.getAsString(),
                        description == null || !description.isJsonPrimitive() ? null : description.getAsString());
            }
            AccessTokenResponse token = gson.fromJson(content, AccessTokenResponse.class);
            if (token == null) {
                throw new OAuthException("Empty token response");
            }
            token.setCreatedOn(Instant.now());
            // The new reply replaces the stored token whole. A refresh reply without refresh_token
            // therefore leaves no refresh token stored, and the next refreshToken throws; openHAB
            // instead keeps the previous refresh token in that case.
            factory.tokens.put(handle, token);
            return token;
        } catch (JsonParseException e) {
            throw new OAuthException("Invalid token response: " + e.getMessage());
        }
    }
}
