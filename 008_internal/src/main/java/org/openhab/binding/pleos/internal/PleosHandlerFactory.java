/*
 * Registered as an OSGi thing handler factory, it takes openHAB's shared Jetty HTTP client once on
 * activation and builds a handler for each supported thing. The framework first asks
 * supportsThingType, which is backed by the constants set, and then calls createHandler, which
 * picks the handler by thing type UID.
 */
package org.openhab.binding.pleos.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.binding.pleos.internal.handler.PleosAccountHandler;
import org.openhab.binding.pleos.internal.handler.PleosVehicleHandler;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Instantiates the Pleos bridge and vehicle handlers.
 */
@NonNullByDefault
@Component(configurationPid = "binding.pleos", service = ThingHandlerFactory.class)
public class PleosHandlerFactory extends BaseThingHandlerFactory {

    private final HttpClient httpClient;

    @Activate
    public PleosHandlerFactory(@Reference HttpClientFactory httpClientFactory) {
        // One common client is kept and handed to every account handler, so they share its
        // connection pool; it belongs to openHAB and is never stopped here.
        httpClient = httpClientFactory.getCommonHttpClient();
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return PleosBindingConstants.SUPPORTED_THING_TYPES.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();
        if (PleosBindingConstants.THING_TYPE_ACCOUNT.equals(thingTypeUID)) {
            return new PleosAccountHandler((Bridge) thing, httpClient);
        }
        if (PleosBindingConstants.THING_TYPE_VEHICLE.equals(thingTypeUID)) {
            // Vehicle handlers get no HTTP client; only the account handler receives one.
            return new PleosVehicleHandler(thing);
        }
        return null;
    }
}
