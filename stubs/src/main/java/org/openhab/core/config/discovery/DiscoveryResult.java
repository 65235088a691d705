/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.discovery;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;

/**
 * A thing found by a discovery service, as the inbox keeps it (made by DiscoveryResultBuilder).
 */
@NonNullByDefault
public class DiscoveryResult {

    private final ThingUID thingUID;
    private final ThingTypeUID thingTypeUID;
    private final @Nullable ThingUID bridgeUID;
    private final Map<String, Object> properties;
    /**
     * The representation property is kept but has no getter here, unlike openHAB's result, whose
     * getRepresentationProperty lets the inbox match a found thing to one already known by that
     * property's value.
     */
    private final @Nullable String representationProperty;
    private final String label;

    DiscoveryResult(ThingUID thingUID, ThingTypeUID thingTypeUID, @Nullable ThingUID bridgeUID,
            Map<String, Object> properties, @Nullable String representationProperty, String label) {
        this.thingUID = thingUID;
        this.thingTypeUID = thingTypeUID;
        this.bridgeUID = bridgeUID;
        this.properties = Map.copyOf(properties);
        this.representationProperty = representationProperty;
        this.label = label;
    }

    public ThingUID getThingUID() {
        return thingUID;
    }

    public ThingTypeUID getThingTypeUID() {
        return thingTypeUID;
    }

    public @Nullable ThingUID getBridgeUID() {
        return bridgeUID;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getLabel() {
        return label;
    }
}
