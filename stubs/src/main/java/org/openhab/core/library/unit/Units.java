/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.unit;

import javax.measure.Unit;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Time;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Units outside the SI base set, taken from indriya.
 */
@NonNullByDefault
public final class Units {

    public static final Unit<Dimensionless> PERCENT = tech.units.indriya.unit.Units.PERCENT;
    public static final Unit<Time> SECOND = tech.units.indriya.unit.Units.SECOND;
    public static final Unit<Time> MINUTE = tech.units.indriya.unit.Units.MINUTE;
    public static final Unit<Pressure> BAR = tech.units.indriya.unit.Units.PASCAL.multiply(100000);

    private Units() {
    }
}
