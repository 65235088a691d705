/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.config.core.Configuration;

/** A channel of a thing, with a configuration of its own. */
@NonNullByDefault
public class Channel {

    private final ChannelUID uid;
    private final Configuration configuration;

    public Channel(ChannelUID uid) {
        this(uid, new Configuration());
    }

    public Channel(ChannelUID uid, Configuration configuration) {
        this.uid = uid;
        this.configuration = configuration;
    }

    public ChannelUID getUID() {
        return uid;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        return uid.toString();
    }
}
