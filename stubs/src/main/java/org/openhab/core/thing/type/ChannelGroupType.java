/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A channel-group type: the channels each group of that type has.
 */
@NonNullByDefault
public class ChannelGroupType {

    private final ChannelGroupTypeUID uid;
    private final List<ChannelDefinition> channelDefinitions;

    public ChannelGroupType(ChannelGroupTypeUID uid, List<ChannelDefinition> channelDefinitions) {
        this.uid = uid;
        this.channelDefinitions = List.copyOf(channelDefinitions);
    }

    public ChannelGroupTypeUID getUID() {
        return uid;
    }

    public List<ChannelDefinition> getChannelDefinitions() {
        return channelDefinitions;
    }
}
