/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.i18n;

import java.time.ZoneId;

/** The host's time zone: the system's. */
public interface TimeZoneProvider {

    ZoneId getTimeZone();
}
