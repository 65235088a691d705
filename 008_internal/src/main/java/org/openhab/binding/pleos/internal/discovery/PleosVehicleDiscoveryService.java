/*
 * Finds vehicle things under a Pleos account bridge by asking the bridge handler for the account's
 * vehicles and turning each one into a discovery result. A scan does the whole fetch
 * synchronously. An API failure ends the scan with a debug log and no results, and that includes
 * the not-initialized error thrown by an inactive bridge.
 */
package org.openhab.binding.pleos.internal.discovery;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.pleos.internal.PleosBindingConstants;
import org.openhab.binding.pleos.internal.api.PleosApiException;
import org.openhab.binding.pleos.internal.api.PleosVehicle;
import org.openhab.binding.pleos.internal.handler.PleosAccountHandler;
import org.openhab.core.config.discovery.AbstractThingHandlerDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = PleosVehicleDiscoveryService.class)
public class PleosVehicleDiscoveryService extends AbstractThingHandlerDiscoveryService<PleosAccountHandler> {
    private static final int DISCOVERY_TIMEOUT_SECONDS = 30;
    private final Logger logger = LoggerFactory.getLogger(PleosVehicleDiscoveryService.class);

    public PleosVehicleDiscoveryService() {
        // Only vehicle things are offered, with a 30 second scan timeout; the final true turns
        // background discovery on by default.
        super(PleosAccountHandler.class, Set.of(PleosBindingConstants.THING_TYPE_VEHICLE), DISCOVERY_TIMEOUT_SECONDS,
                true);
    }

    @Override
    protected void startScan() {
        try {
            thingHandler.getVehicles().forEach(this::publishVehicle);
        } catch (PleosApiException e) {
            logger.debug("Pleos vehicle discovery failed: HTTP {}, API code {}", e.getHttpStatus(), e.getApiCode());
        }
    }

    private void publishVehicle(PleosVehicle vehicle) {
        ThingUID bridgeUID = thingHandler.getThing().getUID();
        // The UID id is the VIN lowercased with the root locale, so ABC123 becomes abc123, and it
        // is scoped under the bridge UID.
        ThingUID thingUID = new ThingUID(PleosBindingConstants.THING_TYPE_VEHICLE, bridgeUID,
                vehicle.vin().toLowerCase(Locale.ROOT));
        Map<String, Object> properties = new HashMap<>();
        // The VIN keeps its original case here and serves as the representation property, so
        // repeated scans match the same inbox entry or existing thing.
        properties.put("vin", vehicle.vin());
        properties.put("modelCode", vehicle.name());
        properties.put("vehicleType", vehicle.type());
        properties.put("salesName", vehicle.sellname());

        // The label falls back from the nickname to the sales name, then to Pleos Vehicle when
        // both are blank.
        String label = vehicle.nickname().isBlank() ? vehicle.sellname() : vehicle.nickname();
        DiscoveryResult result = DiscoveryResultBuilder.create(thingUID)
                .withThingType(PleosBindingConstants.THING_TYPE_VEHICLE).withBridge(bridgeUID)
                .withProperties(properties).withRepresentationProperty("vin")
                .withLabel(label.isBlank() ? "Pleos Vehicle" : label).build();
        thingDiscovered(result);
    }
}
