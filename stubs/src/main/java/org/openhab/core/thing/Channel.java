/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import org.eclipse.jdt.annotation.NonNullByDefault;

/** A channel of a thing. */
@NonNullByDefault
public class Channel {

    private final ChannelUID uid;

    public Channel(ChannelUID uid) {
        this.uid = uid;
    }

    public ChannelUID getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return uid.toString();
    }
}
