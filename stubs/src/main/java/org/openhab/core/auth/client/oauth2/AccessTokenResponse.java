/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.auth.client.oauth2;

import java.time.Instant;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A token reply of an OAuth token endpoint, with the time it was received (createdOn).
 */
@NonNullByDefault
public class AccessTokenResponse {
    private @Nullable String accessToken;
    private @Nullable String tokenType;
    private long expiresIn;
    private @Nullable String refreshToken;
    private @Nullable String scope;
    private @Nullable String state;
    private @Nullable Instant createdOn;

    /** True when the token expires within tokenExpiresInBuffer seconds of the given time. */
    public boolean isExpired(Instant givenTime, int tokenExpiresInBuffer) {
        Instant created = createdOn;
        return created == null || created.plusSeconds(expiresIn).minusSeconds(tokenExpiresInBuffer).isBefore(givenTime);
    }

    public @Nullable String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(@Nullable String accessToken) {
        this.accessToken = accessToken;
    }

    public void setTokenType(@Nullable String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public @Nullable String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(@Nullable String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(@Nullable String scope) {
        this.scope = scope;
    }

    public void setState(@Nullable String state) {
        this.state = state;
    }

    public @Nullable Instant getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(@Nullable Instant createdOn) {
        this.createdOn = createdOn;
    }
}
