/*
 * Creates the handler for the Gemini account thing when openHAB asks, handing each one the HTTP
 * client factory that OSGi injected into the constructor. The framework calls supportsThingType
 * first and createHandler only for types it accepts, and both check the same single account type.
 */
package org.openhab.binding.gemini.internal;

import static org.openhab.binding.gemini.internal.GeminiBindingConstants.THING_TYPE_ACCOUNT;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The {@link GeminiHandlerFactory} is responsible for creating things and thing
 * handlers.
 *
 */
@NonNullByDefault
@Component(configurationPid = "binding.gemini", service = ThingHandlerFactory.class)
public class GeminiHandlerFactory extends BaseThingHandlerFactory {

    /**
     * Holds only the account type, so a type added here without a matching branch in createHandler
     * would be accepted and then get null.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set.of(THING_TYPE_ACCOUNT);

    /**
     * Set once at activation and shared by every handler this factory creates.
     */
    private HttpClientFactory httpClientFactory;

    @Activate
    public GeminiHandlerFactory(final @Reference HttpClientFactory httpClientFactory) {
        super();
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
            return new GeminiHandler(thing, httpClientFactory);
        }

        // Reached for any type other than the account type.
        return null;
    }
}
