/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.i18n;

import java.time.ZoneId;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The time zone the host is set to (the system's).
 */
@NonNullByDefault
public interface TimeZoneProvider {

    ZoneId getTimeZone();
}
