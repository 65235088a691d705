/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * One channel of a channel-group type, by its id in the group.
 */
@NonNullByDefault
public class ChannelDefinition {

    private final String id;

    public ChannelDefinition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
