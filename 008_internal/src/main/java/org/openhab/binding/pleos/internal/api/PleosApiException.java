package org.openhab.binding.pleos.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Describes a failed Pleos API call by HTTP status, API error code and retry delay in seconds; the
 * client throws it for refused arguments, error replies, unreadable bodies and transport failures
 * alike.
 */
@NonNullByDefault
public class PleosApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;
    private final String apiCode;
    private final long retryAfterSeconds;

    public PleosApiException(int httpStatus, String apiCode, String message) {
        this(httpStatus, apiCode, message, 0);
    }

    public PleosApiException(int httpStatus, String apiCode, String message, long retryAfterSeconds) {
        super(message);
        this.httpStatus = httpStatus;
        this.apiCode = apiCode;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /**
     * A transport failure has no reply, so its status is 0 and its code is TRANSPORT; status 0
     * with INVALID_REQUEST instead marks a request that was refused before sending.
     */
    public PleosApiException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = 0;
        this.apiCode = "TRANSPORT";
        this.retryAfterSeconds = 0;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getApiCode() {
        return apiCode;
    }

    public long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }
}
