/*
 * Maps a device value to an on/off switch state.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.types.Type;

/**
 * An on/off switch data mapper.
 *
 */
@NonNullByDefault
public final class DataMapSwitch extends DataMapper {
    public DataMapSwitch(String dataName) {
        super(dataName);
    }

    public DataMapSwitch(String dataName, String group) {
        super(dataName, group);
    }

    public DataMapSwitch(String dataName, String group, String channelId) {
        super(dataName, group, channelId);
    }

    @Override
    protected Type toType(String value) {
        // Only the exact text "0" is OFF. Any other text, such as "1", "00" or an empty string, is
        // ON.
        return "0".equals(value) ? OnOffType.OFF : OnOffType.ON;
    }
}
