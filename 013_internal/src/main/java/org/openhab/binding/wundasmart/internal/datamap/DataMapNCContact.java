/*
 * Maps a device value to an open/closed contact state.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.OpenClosedType;
import org.openhab.core.types.Type;

/**
 * A NO/NC contact data mapper.
 */
@NonNullByDefault
public final class DataMapNCContact extends DataMapper {
    public DataMapNCContact(String dataName) {
        super(dataName);
    }

    public DataMapNCContact(String dataName, String group) {
        super(dataName, group);
    }

    public DataMapNCContact(String dataName, String group, String channelId) {
        super(dataName, group, channelId);
    }

    @Override
    protected Type toType(String value) {
        // Only the exact text "0" means CLOSED. Anything else, including "1", an empty string or "
        // 0", reports OPEN.
        return "0".equals(value) ? OpenClosedType.CLOSED : OpenClosedType.OPEN;
    }
}
