/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.IncommensurableException;
import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.UnconvertibleException;
import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.format.SimpleUnitFormat;

/**
 * A number with a unit (javax.measure, indriya), written as "value symbol"; toUnit converts.
 */
@NonNullByDefault
public class QuantityType<T extends Quantity<T>> extends Number implements State, Command, Comparable<QuantityType<T>> {

    private static final long serialVersionUID = 1L;
    private static final Pattern FORMAT = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*(.*?)\\s*");
    /** Symbols that indriya's own format does not write or read the usual way. */
    private static final Map<String, Unit<?>> SYMBOLS = new LinkedHashMap<>();

    static {
        Unit<?> rankine = tech.units.indriya.unit.Units.KELVIN.multiply(5.0 / 9.0);
        Unit<?> mile = SIUnits.METRE.multiply(1609.344);
        SYMBOLS.put("%", Units.PERCENT);
        SYMBOLS.put("s", Units.SECOND);
        SYMBOLS.put("min", Units.MINUTE);
        SYMBOLS.put("°C", SIUnits.CELSIUS);
        SYMBOLS.put("°F", rankine.shift(459.67));
        SYMBOLS.put("°", tech.units.indriya.unit.Units.RADIAN.multiply(Math.PI / 180));
        SYMBOLS.put("m", SIUnits.METRE);
        SYMBOLS.put("km", MetricPrefix.KILO(SIUnits.METRE));
        SYMBOLS.put("mi", mile);
        SYMBOLS.put("km/h", tech.units.indriya.unit.Units.KILOMETRE_PER_HOUR);
        SYMBOLS.put("mph", mile.divide(tech.units.indriya.unit.Units.HOUR));
        SYMBOLS.put("m/s", tech.units.indriya.unit.Units.METRE_PER_SECOND);
        SYMBOLS.put("bar", Units.BAR);
        SYMBOLS.put("kPa", MetricPrefix.KILO(SIUnits.PASCAL));
        SYMBOLS.put("kWh", Units.KILOWATT_HOUR);
        SYMBOLS.put("l/min", Units.LITRE_PER_MINUTE);
        SYMBOLS.put("dBm", Units.DECIBEL_MILLIWATTS);
        SYMBOLS.put("ppm", Units.PARTS_PER_MILLION);
    }

    private final BigDecimal value;
    private final Unit<T> unit;

    public QuantityType(Number value, Unit<T> unit) {
        this.value = value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
        this.unit = unit;
    }

    /**
     * Reads "21.5 °C", "2.5 bar", "30 km/h"; a number alone is dimensionless.
     */
    @SuppressWarnings("unchecked")
    public QuantityType(String value) {
        Matcher matcher = FORMAT.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a quantity: " + value);
        }
        this.value = new BigDecimal(matcher.group(1));
        String symbol = matcher.group(2);
        Unit<?> parsed = symbol.isEmpty() ? AbstractUnit.ONE : SYMBOLS.get(symbol);
        if (parsed == null) {
            try {
                parsed = SimpleUnitFormat.getInstance().parse(symbol);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Unknown unit in: " + value, e);
            }
        }
        this.unit = (Unit<T>) parsed;
    }

    public static QuantityType<?> valueOf(String value) {
        return new QuantityType<>(value);
    }

    public Unit<T> getUnit() {
        return unit;
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    /**
     * This quantity in another unit, or null where the units don't match.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public @Nullable QuantityType<T> toUnit(Unit<?> targetUnit) {
        if (targetUnit.equals(unit)) {
            return this;
        }
        try {
            Number converted = unit.getConverterToAny(targetUnit).convert(value);
            return new QuantityType(new BigDecimal(converted.toString()), targetUnit);
        } catch (IncommensurableException | UnconvertibleException e) {
            return null;
        }
    }

    public @Nullable QuantityType<T> toUnit(String targetUnit) {
        // A symbol that neither SYMBOLS nor indriya can read makes this throw
        // IllegalArgumentException, where openHAB's QuantityType returns null.
        return toUnit(new QuantityType<>("0 " + targetUnit).getUnit());
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public int compareTo(QuantityType<T> other) {
        QuantityType<T> converted = other.toUnit(unit);
        if (converted == null) {
            throw new IllegalArgumentException("Cannot compare " + this + " with " + other);
        }
        return value.compareTo(converted.value);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof QuantityType<?> other && unit.equals(other.unit) && value.compareTo(other.value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode() * 31 + unit.hashCode();
    }

    @Override
    public String toString() {
        String symbol = SYMBOLS.entrySet().stream().filter(e -> e.getValue().equals(unit)).map(Map.Entry::getKey)
                .findFirst().orElseGet(() -> unit.equals(AbstractUnit.ONE) ? "" : unit.toString());
        return symbol.isEmpty() ? value.toPlainString() : value.toPlainString() + " " + symbol;
    }
}
