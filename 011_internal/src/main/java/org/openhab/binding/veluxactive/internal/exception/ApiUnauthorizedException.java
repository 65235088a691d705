package org.openhab.binding.veluxactive.internal.exception;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * VELUX ACTIVE rejected the access token, so it must be refreshed.
 */
@NonNullByDefault
public class ApiUnauthorizedException extends ApiException {
    private static final long serialVersionUID = 1L;

    public ApiUnauthorizedException(String message) {
        super(message);
    }
}
