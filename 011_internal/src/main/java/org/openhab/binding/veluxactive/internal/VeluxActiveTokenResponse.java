/*
 * Gson target for an OAuth token endpoint reply, converted by toStandard into openHAB's
 * AccessTokenResponse. The conversion requires a non-blank access token and a positive
 * whole-second lifetime. It accepts either of two expiry field names, and a scope given as a
 * single string or as an array of strings.
 */
package org.openhab.binding.veluxactive.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.StringJoiner;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.auth.client.oauth2.AccessTokenResponse;

@NonNullByDefault
public final class VeluxActiveTokenResponse {
    @SerializedName("access_token")
    private @Nullable String accessToken;

    @SerializedName("refresh_token")
    private @Nullable String refreshToken;

    @SerializedName("token_type")
    private @Nullable String tokenType;

    @SerializedName("expires_in")
    private @Nullable BigDecimal expiresIn;

    /**
     * Second spelling of the expiry field, used only when expires_in is absent.
     */
    @SerializedName("expire_in")
    private @Nullable BigDecimal expireIn;

    /**
     * Kept as a raw JsonElement so that both a string and an array of strings can be accepted.
     */
    private @Nullable JsonElement scope;
    private @Nullable String state;

    public AccessTokenResponse toStandard() {
        String accessToken = this.accessToken;
        JsonElement scope = this.scope;
        // expires_in takes precedence when both are present.
        BigDecimal expiry = expiresIn == null ? expireIn : expiresIn;
        long lifetime = 0;
        if (expiry != null) {
            // longValueExact throws ArithmeticException for fractional values such as 3600.5 or
            // values beyond the long range.
            lifetime = expiry.longValueExact();
        }
        // A missing expiry leaves the lifetime at 0 and is rejected here, as is a zero or negative
        // lifetime.
        if (accessToken == null || accessToken.isBlank() || lifetime <= 0) {
            throw new JsonParseException("Missing token or invalid expiry");
        }
        AccessTokenResponse response = new AccessTokenResponse();
        response.setAccessToken(accessToken);
        response.setRefreshToken(refreshToken);
        response.setTokenType(tokenType);
        response.setExpiresIn(lifetime);
        response.setState(state);
        if (scope != null && !scope.isJsonNull()) {
            // Array items are joined with single spaces, for example ["a","b"] becomes "a b".
            if (scope.isJsonArray()) {
                StringJoiner joiner = new StringJoiner(" ");
                for (JsonElement element : scope.getAsJsonArray()) {
                    joiner.add(scopeString(element));
                }
                response.setScope(joiner.toString());
            } else {
                response.setScope(scopeString(scope));
            }
        }
        return response;
    }

    private static String scopeString(JsonElement value) {
        // Numbers, objects, arrays and nulls are all rejected; only JSON strings count as scopes.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Expected a scope string");
        }
        return value.getAsString();
    }
}
