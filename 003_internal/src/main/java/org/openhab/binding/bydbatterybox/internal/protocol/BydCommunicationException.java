/*
 * Reports a failed exchange with a battery host and carries a Reason, so callers can react by
 * category (unreachable, busy, timeout, not ready, protocol) instead of parsing messages.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/** Connection or protocol failure while talking to a BYD Battery-Box host. */
@NonNullByDefault
public class BydCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** The connection could not be opened. */
        UNREACHABLE,
        /** The host closed the connection before any reply. */
        BUSY,
        /** No complete reply within the configured time. */
        TIMEOUT,
        /** Start command accepted, but the state register never reported ready. */
        NOT_READY,
        /** Invalid reply, or the connection failed after a reply had been received. */
        PROTOCOL
    }

    /**
     * Fixed at construction; both constructors require it.
     */
    private final Reason reason;

    public BydCommunicationException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public BydCommunicationException(Reason reason, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
