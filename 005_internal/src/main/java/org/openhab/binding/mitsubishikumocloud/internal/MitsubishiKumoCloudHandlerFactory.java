/*
 * Creates the openHAB handlers for the binding's account bridge, device and station things, using
 * services that OSGi injects through the constructor. The framework checks supportsThingType, then
 * createHandler picks a handler class by the thing type UID. Each handler is handed the shared
 * Jetty client from the HttpClientFactory. The options description provider may be absent, or it
 * may be swapped through the set and unset methods, so each handler gets whichever provider is
 * current when it is created.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingRegistry;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MitsubishiKumoCloudHandlerFactory} is responsible for creating things and thing
 * handlers.
 *
 */
@NonNullByDefault
@Component(configurationPid = "binding.mitsubishikumocloud", service = ThingHandlerFactory.class)
public class MitsubishiKumoCloudHandlerFactory extends BaseThingHandlerFactory {

    private static final Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudHandlerFactory.class);

    /**
     * An immutable set of exactly three types; any other type UID makes supportsThingType return
     * false.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set.of(
            MitsubishiKumoCloudBindingConstants.THING_TYPE_DEVICE,
            MitsubishiKumoCloudBindingConstants.THING_TYPE_STATION,
            MitsubishiKumoCloudBindingConstants.THING_TYPE_ACCOUNT);

    @Reference
    private TimeZoneProvider timeZoneProvider;

    @Reference
    private @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider = null;

    @Reference
    private ThingRegistry thingRegistry;

    @Reference
    private HttpClientFactory httpClientFactory;

    /**
     * All four dependencies arrive here at activation; the provider may be null.
     */
    @Activate
    public MitsubishiKumoCloudHandlerFactory(@Reference @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider,
            @Reference ThingRegistry thingRegistry,
            @Reference HttpClientFactory httpClientFactory,
            @Reference TimeZoneProvider timeZoneProvider) {
        this.optionsDescriptionProvider = optionsDescriptionProvider;
        this.thingRegistry = thingRegistry;
        this.httpClientFactory = httpClientFactory;
        this.timeZoneProvider = timeZoneProvider;
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES_UIDS.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {

        ThingTypeUID thingTypeUID = thing.getThingTypeUID();

        logger.debug("ThingRegistry: " + this.thingRegistry);

        if (MitsubishiKumoCloudBindingConstants.THING_TYPE_ACCOUNT.equals(thingTypeUID)) {

            // Only the account thing is cast to Bridge, because it parents the others; it receives
            // the thing registry, while the device and station handlers get the options provider
            // and time zone instead.
            return new MitsubishiKumoCloudAccountHandler((Bridge) thing, this.thingRegistry,
                    httpClientFactory.getCommonHttpClient());
        } else if (MitsubishiKumoCloudBindingConstants.THING_TYPE_DEVICE.equals(thingTypeUID)) {
            return new MitsubishiKumoCloudDeviceHandler(thing, this.optionsDescriptionProvider,
                    httpClientFactory.getCommonHttpClient(), this.timeZoneProvider);
        } else if (MitsubishiKumoCloudBindingConstants.THING_TYPE_STATION.equals(thingTypeUID)) {
            return new MitsubishiKumoCloudStationHandler(thing, this.optionsDescriptionProvider,
                    httpClientFactory.getCommonHttpClient(), this.timeZoneProvider);
        }

        // Null tells the base factory that no handler exists for this thing type.
        return null;
    }

    /**
     * Replaces the provider for handlers created from now on; handlers already built keep the
     * instance they were given.
     */
    @Reference
    protected void setPresetChannelTypeProvider(KumoOptionsDescriptionProvider stateOptionProvider) {
        this.optionsDescriptionProvider = stateOptionProvider;
    }

    /**
     * Clears the provider, so handlers created after this receive null.
     */
    protected void unsetPresetChannelTypeProvider(KumoOptionsDescriptionProvider stateOptionProvider) {
        this.optionsDescriptionProvider = null;
    }
}
