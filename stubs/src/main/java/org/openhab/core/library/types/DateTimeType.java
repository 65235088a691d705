/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;

/**
 * A point in time, written in ISO form in the system's time zone.
 */
@NonNullByDefault
public class DateTimeType implements State, Command {

    private final ZonedDateTime zonedDateTime;

    public DateTimeType() {
        this(ZonedDateTime.now());
    }

    public DateTimeType(Instant instant) {
        this(instant.atZone(ZoneId.systemDefault()));
    }

    /**
     * Reads an ISO date and time, with its offset or else in the system's time zone.
     */
    @Deprecated
    public DateTimeType(String zonedValue) {
        this(zonedValue.matches(".*(Z|[+-]\\d\\d:?\\d\\d)(\\[.*])?") ? ZonedDateTime.parse(zonedValue)
                : LocalDateTime.parse(zonedValue).atZone(ZoneId.systemDefault()));
    }

    public DateTimeType(ZonedDateTime zonedDateTime) {
        this.zonedDateTime = zonedDateTime;
    }

    public ZonedDateTime getZonedDateTime() {
        return zonedDateTime;
    }

    public Instant getInstant() {
        return zonedDateTime.toInstant();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof DateTimeType other && getInstant().equals(other.getInstant());
    }

    @Override
    public int hashCode() {
        return getInstant().hashCode();
    }

    @Override
    public String toString() {
        return zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
