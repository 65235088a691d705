/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import java.math.BigDecimal;

/**
 * A value from 0 to 100 (volume, position).
 */
public class PercentType extends DecimalType {

    private static final long serialVersionUID = 1L;

    public static final PercentType ZERO = new PercentType(0);

    public PercentType(int value) {
        this(BigDecimal.valueOf(value));
    }

    public PercentType(String value) {
        this(new BigDecimal(value));
    }

    public PercentType(BigDecimal value) {
        super(value);
        if (value.compareTo(BigDecimal.ZERO) < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("Value must be between 0 and 100: " + value);
        }
    }
}
