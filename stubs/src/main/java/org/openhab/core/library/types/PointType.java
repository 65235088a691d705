/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;

/**
 * A position, written as "latitude,longitude".
 */
@NonNullByDefault
public class PointType implements State, Command {

    /**
     * Holds no altitude, unlike openHAB's PointType, which also keeps one.
     */
    private final DecimalType latitude;
    private final DecimalType longitude;

    public PointType(DecimalType latitude, DecimalType longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof PointType other && latitude.equals(other.latitude) && longitude.equals(other.longitude);
    }

    @Override
    public int hashCode() {
        return latitude.hashCode() * 31 + longitude.hashCode();
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
