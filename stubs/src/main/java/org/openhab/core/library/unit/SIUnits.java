/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.unit;

import javax.measure.Unit;
import javax.measure.quantity.Length;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * SI units, taken from indriya.
 */
@NonNullByDefault
public final class SIUnits {

    public static final Unit<Temperature> CELSIUS = tech.units.indriya.unit.Units.CELSIUS;
    public static final Unit<Length> METRE = tech.units.indriya.unit.Units.METRE;
    public static final Unit<Pressure> PASCAL = tech.units.indriya.unit.Units.PASCAL;

    private SIUnits() {
    }
}
