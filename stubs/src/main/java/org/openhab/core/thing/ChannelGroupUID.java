/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.common.AbstractUID;

/**
 * thingUID:groupId, the channels of a group being thingUID:groupId#channelId.
 */
@NonNullByDefault
public class ChannelGroupUID extends AbstractUID {

    public ChannelGroupUID(ThingUID thingUID, String groupId) {
        super(segments(thingUID, groupId));
    }

    private static List<String> segments(ThingUID thingUID, String groupId) {
        List<String> segments = new ArrayList<>(List.of(thingUID.getAsString().split(SEPARATOR)));
        segments.add(groupId);
        return segments;
    }

    @Override
    protected int getMinimalNumberOfSegments() {
        return 4;
    }

    public String getId() {
        List<String> segments = getAllSegments();
        return segments.get(segments.size() - 1);
    }

    public ThingUID getThingUID() {
        List<String> segments = getAllSegments();
        return new ThingUID(String.join(SEPARATOR, segments.subList(0, segments.size() - 1)));
    }
}
