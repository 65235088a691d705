/*
 * Checked base exception for failed requests or signing steps; the two-argument constructor keeps
 * the underlying cause, and ApiUnauthorizedException extends it for rejected tokens.
 */
package org.openhab.binding.veluxactive.internal.exception;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A VELUX ACTIVE request or signing step failed.
 */
@NonNullByDefault
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
