package org.openhab.binding.wundasmart.internal.datamap;

import java.math.BigDecimal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A compatibility data mapper to set a channel's configuration property to a non-empty value. Empty strings are
 * removed.
 *
 */
@NonNullByDefault
public final class ChanPropBigDecimal extends ChannelProperty {
    public ChanPropBigDecimal(String dataName, String channelId, String property) {
        super(dataName, channelId, property);
    }

    public ChanPropBigDecimal(String dataName, String group, String channelId, String property) {
        super(dataName, group, channelId, property);
    }

    /**
     * Only non-empty values reach here. Text that is not a number throws NumberFormatException out
     * of apply.
     */
    @Override
    protected @Nullable Object toDatum(String value) {
        return new BigDecimal(value);
    }
}
