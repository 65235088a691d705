/*
 * Turns the module list that the gateway handler passes to a discover callback into discovery
 * results for its indoor sensors, departure switches and openings. startScan hands the callback
 * over, thingType maps each module type to a thing type, and the results are built by
 * VeluxActiveDiscoveryService.result with this gateway as bridge, which also strips the UID down.
 * Gateway modules map to null and are skipped; those come from the account-level scan.
 */
package org.openhab.binding.veluxactive.internal.discovery;

import static org.openhab.binding.veluxactive.internal.VeluxActiveBindingConstants.*;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveGatewayHandler;
import org.openhab.core.config.discovery.AbstractThingHandlerDiscoveryService;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Finds the indoor sensors, departure switches and openings bridged through one gateway.
 */
@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = VeluxActiveGatewayDiscoveryService.class)
public class VeluxActiveGatewayDiscoveryService extends AbstractThingHandlerDiscoveryService<VeluxActiveGatewayHandler> {
    private static final int DISCOVERY_TIMEOUT_SECONDS = 10;

    public VeluxActiveGatewayDiscoveryService() {
        super(VeluxActiveGatewayHandler.class,
                Set.of(THING_TYPE_INDOOR_SENSOR, THING_TYPE_DEPARTURE_SWITCH, THING_TYPE_OPENING),
                DISCOVERY_TIMEOUT_SECONDS, false);
    }

    @Override
    protected void startScan() {
        // Read once and captured, so every result found in this scan is parented to this gateway
        // thing.
        ThingUID bridgeUID = thingHandler.getThing().getUID();
        // The gateway hands over only the modules of its home that it bridges.
        thingHandler.discover(modules -> {
            for (ModuleInfo module : modules) {
                ThingTypeUID thingTypeUID = thingType(module);
                if (thingTypeUID != null) {
                    thingDiscovered(VeluxActiveDiscoveryService.result(thingTypeUID, bridgeUID, module));
                }
            }
        });
    }

    /**
     * The switch has no default, so a new ModuleType constant stops compilation until it is mapped
     * here.
     */
    private static @Nullable ThingTypeUID thingType(ModuleInfo module) {
        return switch (module.type()) {
            case INDOOR_SENSOR -> THING_TYPE_INDOOR_SENSOR;
            case DEPARTURE_SWITCH -> THING_TYPE_DEPARTURE_SWITCH;
            case OPENING -> THING_TYPE_OPENING;
            case GATEWAY -> null;
        };
    }
}
