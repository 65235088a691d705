/*
 * Converts between raw device numbers and QuantityType states in a fixed unit. It multiplies by an
 * integer scale on the way in and divides by it on the way out. Commands in another compatible
 * unit are converted first, and other command types fall back to DataMapper.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.math.BigDecimal;
import java.util.Locale;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.types.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A quantity data mapper with scaling applied.
 *
 * Incoming values are multiplied by the scale, outgoing values are divided by it.
 * Numbers with a fractional part are formatted to 2 decimal places.
 */
@NonNullByDefault
public final class DataMapScaledQuantity extends DataMapper {
    private final Logger logger = LoggerFactory.getLogger(DataMapScaledQuantity.class);
    private final BigDecimal scale;
    private final Unit<?> unit;

    public DataMapScaledQuantity(String dataName, int scale, Unit<?> unit) {
        super(dataName);
        // The scale is an int, so only whole multipliers are possible. It must be non-zero, since
        // fromType divides by it.
        this.scale = new BigDecimal(scale);
        this.unit = unit;
    }

    public DataMapScaledQuantity(String dataName, String group, int scale, Unit<?> unit) {
        super(dataName, group);
        this.scale = new BigDecimal(scale);
        this.unit = unit;
    }

    public DataMapScaledQuantity(String dataName, String group, String channelId, int scale, Unit<?> unit) {
        super(dataName, group, channelId);
        this.scale = new BigDecimal(scale);
        this.unit = unit;
    }

    @Override
    protected Type toType(String value) {
        // Example: raw "215" with scale 10 gives 2150 in unit.
        return new QuantityType<>(new BigDecimal(value).multiply(scale), unit);
    }

    @Override
    public String fromType(ChannelUID channelUID, Type type) {
        if (type instanceof QuantityType) {
            QuantityType<?> quantity = ((QuantityType<?>) type).toUnit(unit);
            if (quantity != null) {
                // BigDecimal.divide without a rounding mode throws ArithmeticException when the
                // quotient does not terminate, for example 1 divided by a scale of 3. That
                // exception is not caught below.
                BigDecimal bigDecimal = quantity.toBigDecimal().divide(scale);
                try {
                    // Whole results are sent without decimals; for example, 220 with scale 10
                    // gives "22".
                    return bigDecimal.toBigIntegerExact().toString();
                } catch (ArithmeticException e) {
                    // not a whole number, fall through to decimal formatting
                }
                // Otherwise the result is sent with two decimals and a dot in every locale; for
                // example, 21.5 with scale 10 gives "2.15".
                return String.format(Locale.ROOT, "%.2f", bigDecimal);
            } else {
                logger.debug("Unable to convert {} to {}", type, unit);
                // A unit that cannot be converted yields an empty string.
                return "";
            }
        }
        return super.fromType(channelUID, type);
    }
}
