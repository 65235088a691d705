/*
 * Maps device text to a DateTimeType channel state. The constructors only differ in how the target
 * channel is named to DataMapper.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.types.Type;

/**
 * A UTC Date/time data mapper.
 *
 */
@NonNullByDefault
public final class DataMapDateTime extends DataMapper {
    public DataMapDateTime(String dataName) {
        super(dataName);
    }

    public DataMapDateTime(String dataName, String group) {
        super(dataName, group);
    }

    public DataMapDateTime(String dataName, String group, String channelId) {
        super(dataName, group, channelId);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Type toType(String value) {
        // This uses the deprecated string constructor, so parsing rules and exceptions come from
        // DateTimeType.
        return new DateTimeType(value);
    }
}
