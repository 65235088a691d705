package org.openhab.binding.ablesio.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Ein Fehler beim Aufruf von ablesio: der HTTP-Status (0, wenn der Server nicht erreicht wurde) und die Meldung.
 */
@NonNullByDefault
public class AblesioApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    public AblesioApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * Der Zugang wurde abgelehnt: falscher oder gesperrter API-Schlüssel.
     */
    public boolean isAccessProblem() {
        return status == 401 || status == 403;
    }

    public String explain() {
        if (isAccessProblem()) {
            return "Zugang abgelehnt (HTTP " + status + "): " + getMessage();
        }
        return status == 0 ? "ablesio nicht erreichbar: " + getMessage() : "HTTP " + status + ": " + getMessage();
    }
}
