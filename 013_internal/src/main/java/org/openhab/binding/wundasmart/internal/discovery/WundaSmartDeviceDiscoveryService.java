package org.openhab.binding.wundasmart.internal.discovery;

import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.WundaSmartBindingConstants;
import org.openhab.core.config.discovery.AbstractDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;

/**
 * The {@link WundaSmartDeviceDiscoveryService} implements synchronous device discovery service.
 *
 */
@NonNullByDefault
public class WundaSmartDeviceDiscoveryService extends AbstractDiscoveryService {

    /**
     * Simpleton ctor.
     */
    public WundaSmartDeviceDiscoveryService() {
        // 1 second scan timeout, no background discovery
        super(null, 1, false);
    }

    @Override
    public Set<ThingTypeUID> getSupportedThingTypes() {
        return WundaSmartBindingConstants.SUPPORTED_DEVICE_THING_TYPES_UIDS;
    }

    /**
     * Does nothing
     */
    @Override
    protected void startScan() {
    }

    /**
     * Remove this device discovery result from the Inbox.
     * 
     * @param thingUID of discovery entry previously recorded by discoveryResult.
     */
    public void removeResult(final ThingUID thingUID) {
        thingRemoved(thingUID);
    }

    /**
     * Create a discovery result for a device.
     * 
     * @param bridgeUID optional bridge UID
     * @param thingUID discovered thing UID
     * @param thingTypeUID optional uid of thing type to add.
     * @param label optional user descriptive label.
     * @param properties discovered properties
     * @param ttl time to live of the result
     */
    public void discoveryResult(@Nullable final ThingUID bridgeUID, final ThingUID thingUID,
            @Nullable final ThingTypeUID thingTypeUID, @Nullable String label, Map<String, Object> properties,
            final int ttl) {
        DiscoveryResultBuilder discoveryResult =
                    DiscoveryResultBuilder
                        .create(thingUID)
                        .withProperties(properties)
                        .withTTL(ttl);
        if (label != null)
            discoveryResult = discoveryResult.withLabel(label);

        if (thingTypeUID != null)
            discoveryResult = discoveryResult.withThingType(thingTypeUID);

        if (bridgeUID != null)
            discoveryResult = discoveryResult.withBridge(bridgeUID);

        thingDiscovered(discoveryResult.build());
    }
}
