package org.openhab.binding.ablesio.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Das ablesio-Konto: API-Schlüssel und Abstand der Aktualisierungen in Sekunden.
 */
@NonNullByDefault
public class AblesioAccountConfiguration {

    public String apiKey = "";
    public int refreshInterval = 900;
}
