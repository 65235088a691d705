/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import java.math.BigDecimal;

import org.openhab.core.types.Command;
import org.openhab.core.types.State;

public class DecimalType extends Number implements State, Command, Comparable<DecimalType> {

    private static final long serialVersionUID = 1L;

    public static final DecimalType ZERO = new DecimalType(0);

    protected final BigDecimal value;

    public DecimalType() {
        this(BigDecimal.ZERO);
    }

    public DecimalType(BigDecimal value) {
        this.value = value;
    }

    public DecimalType(Number value) {
        this(new BigDecimal(value.toString()));
    }

    public DecimalType(long value) {
        this(BigDecimal.valueOf(value));
    }

    public DecimalType(double value) {
        this(BigDecimal.valueOf(value));
    }

    public DecimalType(String value) {
        this(new BigDecimal(value));
    }

    public static DecimalType valueOf(String value) {
        return new DecimalType(value);
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    /**
     * Numeric patterns such as "%f" format the number.
     */
    @Override
    public String format(String pattern) {
        // A "%d" pattern throws IllegalFormatConversionException here, since a BigDecimal is not
        // an integral argument, whereas openHAB's DecimalType catches that case and formats the
        // value as a whole number.
        return String.format(pattern, value);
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
    public int compareTo(DecimalType o) {
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DecimalType other && value.compareTo(other.value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
