/*
 * Turns device text into a DecimalType state. The constructors only differ in how the target
 * channel is named to DataMapper.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.types.Type;

/**
 * A Decimal data mapper.
 *
 */
@NonNullByDefault
public final class DataMapDecimal extends DataMapper {
    public DataMapDecimal(String dataName) {
        super(dataName);
    }

    public DataMapDecimal(String dataName, String group) {
        super(dataName, group);
    }

    public DataMapDecimal(String dataName, String group, String channelId) {
        super(dataName, group, channelId);
    }

    @Override
    protected Type toType(String value) {
        // Text that is not a number makes DecimalType throw NumberFormatException.
        return new DecimalType(value);
    }
}
