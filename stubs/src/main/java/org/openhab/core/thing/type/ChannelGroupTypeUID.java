/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.common.AbstractUID;

/**
 * binding:groupType
 */
@NonNullByDefault
public class ChannelGroupTypeUID extends AbstractUID {

    public ChannelGroupTypeUID(String uid) {
        super(uid);
    }

    public ChannelGroupTypeUID(String bindingId, String id) {
        super(List.of(bindingId, id));
    }

    @Override
    protected int getMinimalNumberOfSegments() {
        return 2;
    }

    public String getId() {
        return getSegment(1);
    }
}
