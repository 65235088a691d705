/*
 * Per-vehicle thing settings, defaulting to an empty VIN, an empty start date and a 30-day
 * lookback.
 */
package org.openhab.binding.pleos.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class PleosVehicleConfiguration {
    public String vin = "";
    public String historyStartDate = "";
    public int historyLookbackDays = 30;
}
