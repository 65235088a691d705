/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.common.AbstractUID;

/**
 * binding:type[:bridgeIds...]:id; a thing under a bridge carries the bridge's ids between its type and its id.
 */
@NonNullByDefault
public class ThingUID extends AbstractUID {

    public ThingUID(String uid) {
        super(uid);
    }

    public ThingUID(String bindingId, String thingTypeId, String id) {
        super(List.of(bindingId, thingTypeId, id));
    }

    public ThingUID(ThingTypeUID thingTypeUID, String id) {
        this(thingTypeUID.getBindingId(), thingTypeUID.getId(), id);
    }

    public ThingUID(ThingTypeUID thingTypeUID, ThingUID bridgeUID, String id) {
        super(segments(thingTypeUID, bridgeUID, id));
    }

    private static List<String> segments(ThingTypeUID thingTypeUID, ThingUID bridgeUID, String id) {
        List<String> segments = new ArrayList<>(List.of(thingTypeUID.getBindingId(), thingTypeUID.getId()));
        segments.addAll(bridgeUID.getBridgeIds());
        segments.add(bridgeUID.getId());
        segments.add(id);
        return segments;
    }

    @Override
    protected int getMinimalNumberOfSegments() {
        return 3;
    }

    public String getBindingId() {
        return getSegment(0);
    }

    public String getThingTypeId() {
        return getSegment(1);
    }

    public ThingTypeUID getThingTypeUID() {
        return new ThingTypeUID(getBindingId(), getThingTypeId());
    }

    public String getId() {
        List<String> segments = getAllSegments();
        return segments.get(segments.size() - 1);
    }

    public List<String> getBridgeIds() {
        List<String> segments = getAllSegments();
        return segments.subList(2, segments.size() - 1);
    }
}
