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
 * A quantity data mapper.
 *
 * Numbers with a fractional part are formatted to 2 decimal places.
 */
@NonNullByDefault
public final class DataMapQuantity extends DataMapper {
    private final Logger logger = LoggerFactory.getLogger(DataMapQuantity.class);
    private final Unit<?> unit;

    public DataMapQuantity(String dataName, Unit<?> unit) {
        super(dataName);
        this.unit = unit;
    }

    public DataMapQuantity(String dataName, String group, Unit<?> unit) {
        super(dataName, group);
        this.unit = unit;
    }

    public DataMapQuantity(String dataName, String group, String channelId, Unit<?> unit) {
        super(dataName, group, channelId);
        this.unit = unit;
    }

    /**
     * Text that is not a number throws NumberFormatException from the BigDecimal constructor.
     */
    @Override
    protected Type toType(String value) {
        return toType(new BigDecimal(value));
    }

    @Override
    protected Type toType(BigDecimal value) {
        return new QuantityType<>(value, unit);
    }

    /**
     * Converts the command to this mapper's unit before sending it. Whole numbers are sent without
     * decimals, so 21.00 °C becomes "21". Others are formatted with two places and a decimal
     * point in any locale, so 21.456 becomes "21.46".
     */
    @Override
    public String fromType(ChannelUID channelUID, Type type) {
        if (type instanceof QuantityType) {
            QuantityType<?> quantity = ((QuantityType<?>) type).toUnit(unit);
            if (quantity != null) {
                BigDecimal bigDecimal = quantity.toBigDecimal();
                try {
                    return bigDecimal.toBigIntegerExact().toString();
                } catch (ArithmeticException e) {
                    // not a whole number, fall through to decimal formatting
                }
                return String.format(Locale.ROOT, "%.2f", bigDecimal);
            } else {
                // A quantity that cannot be converted to the unit yields an empty string rather
                // than an exception.
                logger.debug("Unable to convert {} to {}", type, unit);
                return "";
            }
        }
        // Types other than QuantityType go through the generic DataMapper conversion.
        return super.fromType(channelUID, type);
    }
}
