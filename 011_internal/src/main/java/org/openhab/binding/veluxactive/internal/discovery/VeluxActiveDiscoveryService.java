package org.openhab.binding.veluxactive.internal.discovery;

import static org.openhab.binding.veluxactive.internal.VeluxActiveBindingConstants.THING_TYPE_GATEWAY;

import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.api.ModuleType;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveAccountHandler;
import org.openhab.core.config.discovery.AbstractThingHandlerDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Finds the gateways of a VELUX ACTIVE account. The scan asks the account handler for the module
 * list, which arrives on the account's worker once the token is in place.
 */
@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = VeluxActiveDiscoveryService.class)
public class VeluxActiveDiscoveryService extends AbstractThingHandlerDiscoveryService<VeluxActiveAccountHandler> {
    private static final int DISCOVERY_TIMEOUT_SECONDS = 10;

    public VeluxActiveDiscoveryService() {
        super(VeluxActiveAccountHandler.class, Set.of(THING_TYPE_GATEWAY), DISCOVERY_TIMEOUT_SECONDS, false);
    }

    @Override
    protected void startScan() {
        ThingUID bridgeUID = thingHandler.getThing().getUID();
        thingHandler.discover(modules -> modules.stream().filter(module -> module.type() == ModuleType.GATEWAY)
                .forEach(module -> thingDiscovered(result(THING_TYPE_GATEWAY, bridgeUID, module))));
    }

    /**
     * Builds the result for one module under its bridge. The module id is the configuration and the
     * representation property; the UID keeps only its letters, digits, '_' and '-', so
     * 70:ee:50:00:00:01 becomes 70ee50000001.
     */
    static DiscoveryResult result(ThingTypeUID thingTypeUID, ThingUID bridgeUID, ModuleInfo module) {
        ThingUID thingUID = new ThingUID(thingTypeUID, bridgeUID, module.moduleId().replaceAll("[^\\w-]", ""));
        return DiscoveryResultBuilder.create(thingUID).withThingType(thingTypeUID).withBridge(bridgeUID)
                .withProperties(Map.of("moduleId", module.moduleId())).withRepresentationProperty("moduleId")
                .withLabel(module.name()).build();
    }
}
