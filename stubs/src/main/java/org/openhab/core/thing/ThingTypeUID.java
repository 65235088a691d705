/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.common.AbstractUID;

/**
 * binding:type
 */
@NonNullByDefault
public class ThingTypeUID extends AbstractUID {

    public ThingTypeUID(String uid) {
        super(uid);
    }

    public ThingTypeUID(String bindingId, String thingTypeId) {
        super(List.of(bindingId, thingTypeId));
    }

    @Override
    protected int getMinimalNumberOfSegments() {
        return 2;
    }

    public String getBindingId() {
        return getSegment(0);
    }

    public String getId() {
        return getSegment(1);
    }
}
