/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.ThingTypeUID;

/**
 * Builds a thing type; the description, the listed flag and the bridge types it may sit under are taken and not
 * kept.
 */
@NonNullByDefault
public class ThingTypeBuilder {

    private final ThingTypeUID uid;
    private final String label;
    private List<ChannelDefinition> channelDefinitions = List.of();
    private @Nullable URI configDescriptionURI;
    private Map<String, String> properties = Map.of();

    private ThingTypeBuilder(ThingTypeUID uid, String label) {
        this.uid = uid;
        this.label = label;
    }

    public static ThingTypeBuilder instance(ThingTypeUID uid, String label) {
        return new ThingTypeBuilder(uid, label);
    }

    public ThingTypeBuilder withChannelDefinitions(List<ChannelDefinition> channelDefinitions) {
        this.channelDefinitions = channelDefinitions;
        return this;
    }

    public ThingTypeBuilder withConfigDescriptionURI(URI configDescriptionURI) {
        this.configDescriptionURI = configDescriptionURI;
        return this;
    }

    public ThingTypeBuilder withProperties(Map<String, String> properties) {
        this.properties = properties;
        return this;
    }

    /**
     * This setter and the two below return the builder unchanged; in openHAB the built ThingType
     * keeps these values for getDescription, isListed and getSupportedBridgeTypeUIDs.
     */
    public ThingTypeBuilder withDescription(String description) {
        return this;
    }

    public ThingTypeBuilder isListed(boolean listed) {
        return this;
    }

    public ThingTypeBuilder withSupportedBridgeTypeUIDs(List<String> supportedBridgeTypeUIDs) {
        return this;
    }

    public ThingType build() {
        return new ThingType(uid, label, channelDefinitions, configDescriptionURI, properties);
    }
}
