/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.unit;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Prefixed units.
 */
@NonNullByDefault
public final class MetricPrefix {

    private MetricPrefix() {
    }

    public static <Q extends Quantity<Q>> Unit<Q> MILLI(Unit<Q> unit) {
        return unit.prefix(javax.measure.MetricPrefix.MILLI);
    }
}
