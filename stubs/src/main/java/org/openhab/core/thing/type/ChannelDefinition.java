/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A channel of a thing type: its id in the thing and its channel type.
 */
@NonNullByDefault
public class ChannelDefinition {

    private final String id;
    private final ChannelTypeUID channelTypeUID;
    private final @Nullable String label;

    ChannelDefinition(String id, ChannelTypeUID channelTypeUID, @Nullable String label) {
        this.id = id;
        this.channelTypeUID = channelTypeUID;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public ChannelTypeUID getChannelTypeUID() {
        return channelTypeUID;
    }

    public @Nullable String getLabel() {
        return label;
    }
}
