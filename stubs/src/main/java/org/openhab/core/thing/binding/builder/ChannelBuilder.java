/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding.builder;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ChannelUID;

/**
 * Builds a channel of a thing.
 */
@NonNullByDefault
public class ChannelBuilder {

    private final ChannelUID channelUID;

    private ChannelBuilder(ChannelUID channelUID) {
        this.channelUID = channelUID;
    }

    public static ChannelBuilder create(ChannelUID channelUID) {
        return new ChannelBuilder(channelUID);
    }

    public Channel build() {
        return new Channel(channelUID);
    }
}
