/*
 * Holds the connection and polling settings of one thing as public fields with defaults; the MIN_
 * constants are lower bounds that are not applied in this class, so code reading the fields has to
 * enforce them.
 */
package org.openhab.binding.bydbatterybox.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Configuration of a BYD Battery-Box thing.
 */
@NonNullByDefault
public class BydBatteryBoxConfiguration {

    /**
     * Lower bound for refreshInterval; the default of 60 is above it.
     */
    public static final int MIN_REFRESH_INTERVAL = 30;
    /**
     * At least one event log page per scan; the default of 5 is above it.
     */
    public static final int MIN_EVENT_LOG_PAGES = 1;

    /** Host name (or IP address) of the Battery-Box. */
    public String hostname = "";

    /** Port of the Battery-Box. */
    public int port = 8080;

    /** Refresh interval for the status data. */
    public int refreshInterval = 60;

    /** Refresh interval for the system details. */
    public int detailInterval = 600;

    /** Refresh interval for the event log. */
    public int eventLogInterval = 600;

    /** Number of event log pages fetched per scan. */
    public int eventLogPages = 5;

    /** Optional start of the event log range. */
    public String eventLogFrom = "";

    /** Whether the cells beyond the first pass are read as well. */
    public boolean readExtendedCells = false;

    /** Connection timeout. */
    public int connectionTimeout = 5;
}
