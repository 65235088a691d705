/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.net.URI;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A kind of channel: a state channel has an item type, a trigger channel none; its configuration is described
 * under its config description URI.
 */
@NonNullByDefault
public class ChannelType {

    private final ChannelTypeUID uid;
    private final String label;
    private final @Nullable String itemType;
    private final @Nullable URI configDescriptionURI;

    ChannelType(ChannelTypeUID uid, String label, @Nullable String itemType, @Nullable URI configDescriptionURI) {
        this.uid = uid;
        this.label = label;
        this.itemType = itemType;
        this.configDescriptionURI = configDescriptionURI;
    }

    public ChannelTypeUID getUID() {
        return uid;
    }

    public String getLabel() {
        return label;
    }

    public @Nullable URI getConfigDescriptionURI() {
        return configDescriptionURI;
    }
}
