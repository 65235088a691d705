/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.unit;

import javax.measure.Unit;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.ElectricCurrent;
import javax.measure.quantity.ElectricPotential;
import javax.measure.quantity.Energy;
import javax.measure.quantity.Illuminance;
import javax.measure.quantity.Power;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Time;

import org.eclipse.jdt.annotation.NonNullByDefault;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.unit.AlternateUnit;

/**
 * Units outside the SI base set, taken from indriya.
 */
@NonNullByDefault
public final class Units {

    public static final Unit<Dimensionless> PERCENT = tech.units.indriya.unit.Units.PERCENT;
    public static final Unit<Time> SECOND = tech.units.indriya.unit.Units.SECOND;
    public static final Unit<Time> MINUTE = tech.units.indriya.unit.Units.MINUTE;
    public static final Unit<Pressure> BAR = tech.units.indriya.unit.Units.PASCAL.multiply(100000);
    public static final Unit<ElectricPotential> VOLT = tech.units.indriya.unit.Units.VOLT;
    public static final Unit<ElectricCurrent> AMPERE = tech.units.indriya.unit.Units.AMPERE;
    public static final Unit<Power> WATT = tech.units.indriya.unit.Units.WATT;
    public static final Unit<Energy> KILOWATT_HOUR = tech.units.indriya.unit.Units.JOULE.multiply(3600000);
    public static final Unit<?> LITRE_PER_MINUTE = tech.units.indriya.unit.Units.LITRE.divide(MINUTE);
    /** A level relative to one milliwatt; kept as a unit of its own, as indriya has no logarithmic units. */
    public static final Unit<Dimensionless> DECIBEL_MILLIWATTS = new AlternateUnit<>(AbstractUnit.ONE, "dBm");

    public static final Unit<Illuminance> LUX = tech.units.indriya.unit.Units.LUX;
    public static final Unit<Dimensionless> PARTS_PER_MILLION = AbstractUnit.ONE.divide(1000000);

    private Units() {
    }
}
