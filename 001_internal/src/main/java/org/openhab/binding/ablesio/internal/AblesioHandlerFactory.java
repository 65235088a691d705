/*
 * Registered as an OSGi ThingHandlerFactory, it creates the handler for each account or meter
 * thing and returns null for any other type. Account handlers receive the platform's common HTTP
 * client from the injected HttpClientFactory; meter handlers receive only their thing.
 */
package org.openhab.binding.ablesio.internal;

import static org.openhab.binding.ablesio.internal.AblesioBindingConstants.*;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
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
 * Erzeugt die Handler für das ablesio-Konto und seine Zähler.
 */
@NonNullByDefault
@Component(configurationPid = "binding.ablesio", service = ThingHandlerFactory.class)
public class AblesioHandlerFactory extends BaseThingHandlerFactory {

    /**
     * An immutable set; supportsThingType accepts exactly these two types.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set.of(THING_TYPE_ACCOUNT, THING_TYPE_METER);

    private final HttpClientFactory httpClientFactory;

    @Activate
    public AblesioHandlerFactory(final @Reference HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES_UIDS.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();
        if (THING_TYPE_ACCOUNT.equals(thingTypeUID)) {
            // The cast expects every account thing to be a Bridge, since AblesioAccountHandler
            // requires one.
            return new AblesioAccountHandler((Bridge) thing, httpClientFactory.getCommonHttpClient());
        }
        if (THING_TYPE_METER.equals(thingTypeUID)) {
            // The meter handler is built without any HTTP client.
            return new AblesioMeterHandler(thing);
        }
        return null;
    }
}
