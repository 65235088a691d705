/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.auth.client.oauth2;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The OAuth exchange could not be carried out.
 */
@NonNullByDefault
public class OAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public OAuthException(String message) {
        super(message);
    }
}
