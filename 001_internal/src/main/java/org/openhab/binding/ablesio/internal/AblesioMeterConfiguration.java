package org.openhab.binding.ablesio.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Ein Zähler wird über seine ablesio-ID oder seine Zählernummer gefunden.
 */
@NonNullByDefault
public class AblesioMeterConfiguration {

    public @Nullable String meterId;
    public @Nullable String meterNumber;
}
