/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.ThingTypeUID;

/**
 * A kind of thing: the channels its things get, the URI of its configuration's description and its properties.
 */
@NonNullByDefault
public class ThingType {

    private final ThingTypeUID uid;
    private final String label;
    private final List<ChannelDefinition> channelDefinitions;
    private final @Nullable URI configDescriptionURI;
    private final Map<String, String> properties;

    ThingType(ThingTypeUID uid, String label, List<ChannelDefinition> channelDefinitions,
            @Nullable URI configDescriptionURI, Map<String, String> properties) {
        this.uid = uid;
        this.label = label;
        this.channelDefinitions = List.copyOf(channelDefinitions);
        this.configDescriptionURI = configDescriptionURI;
        this.properties = Map.copyOf(properties);
    }

    public ThingType(ThingTypeUID uid, String label) {
        this(uid, label, List.of(), null, Map.of());
    }

    public ThingTypeUID getUID() {
        return uid;
    }

    public String getLabel() {
        return label;
    }

    public List<ChannelDefinition> getChannelDefinitions() {
        return channelDefinitions;
    }

    public @Nullable URI getConfigDescriptionURI() {
        return configDescriptionURI;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
