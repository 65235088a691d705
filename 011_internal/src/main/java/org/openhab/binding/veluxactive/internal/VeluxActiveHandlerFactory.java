/*
 * Registers as the binding's ThingHandlerFactory and creates a handler for each of the five
 * supported thing types. Services injected at activation are held for the factory's lifetime. A
 * single VeluxActiveApi built on the common HTTP client is shared by every account handler, so its
 * server time cache is shared too. The gateway handler receives the signing key store, and the
 * remaining handlers are built from the thing alone.
 */
package org.openhab.binding.veluxactive.internal;

import static org.openhab.binding.veluxactive.internal.VeluxActiveBindingConstants.*;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.crypto.SigningKeyStore;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveAccountHandler;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveDepartureSwitchHandler;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveGatewayHandler;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveIndoorSensorHandler;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveOpeningHandler;
import org.openhab.core.auth.client.oauth2.OAuthFactory;
import org.openhab.core.i18n.TimeZoneProvider;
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
 * This handler factory creates handlers depending on the Thing Type.
 */
@NonNullByDefault
@Component(configurationPid = "binding.veluxactive", service = ThingHandlerFactory.class)
public class VeluxActiveHandlerFactory extends BaseThingHandlerFactory {

    /**
     * supportsThingType checks against this set, so a new thing type must be added here and in
     * createHandler.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set.of(THING_TYPE_ACCOUNT, THING_TYPE_GATEWAY,
            THING_TYPE_INDOOR_SENSOR, THING_TYPE_DEPARTURE_SWITCH, THING_TYPE_OPENING);
    private final OAuthFactory oAuthFactory;
    private final SigningKeyStore signingKeyStore;
    /**
     * One instance for all accounts; any server timestamp refreshes the signing clock for every
     * account.
     */
    private final VeluxActiveApi api;
    private final TimeZoneProvider timeZoneProvider;

    @Activate
    public VeluxActiveHandlerFactory(@Reference OAuthFactory oAuthFactory,
            @Reference HttpClientFactory httpClientFactory, @Reference TimeZoneProvider timeZoneProvider,
            @Reference SigningKeyStore signingKeyStore) {
        this.oAuthFactory = oAuthFactory;
        this.signingKeyStore = signingKeyStore;
        // Uses the platform's shared Jetty client rather than a private one.
        this.api = new VeluxActiveApi(httpClientFactory.getCommonHttpClient());
        this.timeZoneProvider = timeZoneProvider;
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES_UIDS.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();

        // Account and gateway things must be Bridges; a non-Bridge thing of those types falls
        // through to null.
        if (THING_TYPE_ACCOUNT.equals(thingTypeUID) && thing instanceof Bridge b) {
            return new VeluxActiveAccountHandler(b, oAuthFactory, api, timeZoneProvider);
        }
        if (THING_TYPE_GATEWAY.equals(thingTypeUID) && thing instanceof Bridge b) {
            return new VeluxActiveGatewayHandler(b, signingKeyStore);
        }
        // Indoor sensor, departure switch and opening handlers need only the thing itself.
        if (THING_TYPE_INDOOR_SENSOR.equals(thingTypeUID)) {
            return new VeluxActiveIndoorSensorHandler(thing);
        }
        if (THING_TYPE_DEPARTURE_SWITCH.equals(thingTypeUID)) {
            return new VeluxActiveDepartureSwitchHandler(thing);
        }
        if (THING_TYPE_OPENING.equals(thingTypeUID)) {
            return new VeluxActiveOpeningHandler(thing);
        }

        // A null result means no handler is created for the thing.
        return null;
    }
}
