/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.internal.BridgeImpl;

/**
 * Builds a bridge; every setter answers the bridge builder.
 */
@NonNullByDefault
public class BridgeBuilder extends ThingBuilder {
    /**
     * A second list that hides the inherited one: withChannels fills this list, but withChannel
     * and withoutChannels change the inherited list, which build ignores, whereas openHAB's bridge
     * builder keeps a single list.
     */
    private final List<Channel> channels = new ArrayList<>();
    private @Nullable String location;
    private @Nullable String semanticEquipmentTag;

    protected BridgeBuilder(ThingTypeUID thingTypeUID, ThingUID thingUID) {
        super(thingTypeUID, thingUID);
    }

    public static BridgeBuilder create(ThingTypeUID thingTypeUID, ThingUID thingUID) {
        return new BridgeBuilder(thingTypeUID, thingUID);
    }

    @Override
    public BridgeBuilder withBridge(@Nullable ThingUID bridgeUID) {
        super.withBridge(bridgeUID);
        return this;
    }

    @Override
    public BridgeBuilder withConfiguration(Configuration configuration) {
        super.withConfiguration(configuration);
        return this;
    }

    @Override
    public BridgeBuilder withLabel(@Nullable String label) {
        super.withLabel(label);
        return this;
    }

    @Override
    public BridgeBuilder withProperties(Map<String, String> properties) {
        super.withProperties(properties);
        return this;
    }

    public BridgeBuilder withChannels(List<Channel> channels) {
        this.channels.addAll(channels);
        return this;
    }

    public BridgeBuilder withLocation(@Nullable String location) {
        this.location = location;
        return this;
    }

    public BridgeBuilder withSemanticEquipmentTag(@Nullable String semanticEquipmentTag) {
        this.semanticEquipmentTag = semanticEquipmentTag;
        return this;
    }

    @Override
    public Bridge build() {
        BridgeImpl bridge = new BridgeImpl(thingTypeUID, thingUID, bridgeUID, configuration, properties, label);
        bridge.setChannels(channels);
        bridge.setLocation(location);
        bridge.setSemanticEquipmentTag(semanticEquipmentTag);
        return bridge;
    }
}
