/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.auth.client.oauth2;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The token endpoint answered with an OAuth error (RFC 6749 section 5.2), e.g. invalid_grant.
 */
@NonNullByDefault
public class OAuthResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String error;

    public OAuthResponseException(String error, @Nullable String description) {
        super(description == null ? error : error + ": " + description);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
