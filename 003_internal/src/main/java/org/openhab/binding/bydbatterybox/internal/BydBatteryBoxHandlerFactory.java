/*
 * OSGi component that openHAB asks for the handlers of new things. The constructor receives the
 * translation, locale, time-zone and channel-group-type services by injection, activates the base
 * class, and takes the bundle and a binding-wide string storage from the context. createHandler
 * then passes all of these to each new BydBatteryBoxHandler. Only the HV premium thing type is
 * accepted, both by supportsThingType and by createHandler.
 */
package org.openhab.binding.bydbatterybox.internal;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.bydbatterybox.internal.handler.BydBatteryBoxHandler;
import org.openhab.core.i18n.LocaleProvider;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.i18n.TranslationProvider;
import org.openhab.core.storage.Storage;
import org.openhab.core.storage.StorageService;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.openhab.core.thing.type.ChannelGroupTypeRegistry;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The {@link BydBatteryBoxHandlerFactory} is responsible for creating things and thing
 * handlers.
 */
@NonNullByDefault
@Component(configurationPid = "binding.bydbatterybox", service = ThingHandlerFactory.class)
public class BydBatteryBoxHandlerFactory extends BaseThingHandlerFactory {

    /**
     * Immutable set; a thing type added here also needs a matching branch in createHandler, or it
     * is accepted but gets no handler.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set
            .of(BydBatteryBoxBindingConstants.THING_TYPE_HV_PREMIUM);

    private final TranslationProvider i18nProvider;
    private final LocaleProvider localeProvider;
    private final TimeZoneProvider timeZoneProvider;
    private final ChannelGroupTypeRegistry channelGroupTypeRegistry;
    private final Bundle bundle;
    /**
     * One storage shared by every handler that this factory creates.
     */
    private final Storage<String> storage;

    @Activate
    public BydBatteryBoxHandlerFactory(@Reference TranslationProvider i18nProvider,
            @Reference LocaleProvider localeProvider, @Reference TimeZoneProvider timeZoneProvider,
            @Reference ChannelGroupTypeRegistry channelGroupTypeRegistry,
            @Reference StorageService storageService, ComponentContext componentContext) {
        // Constructor injection replaces a separate activate method, so the base class is
        // activated here with the component context before any handler is created.
        super.activate(componentContext);
        this.i18nProvider = i18nProvider;
        this.localeProvider = localeProvider;
        this.timeZoneProvider = timeZoneProvider;
        this.channelGroupTypeRegistry = channelGroupTypeRegistry;
        this.bundle = componentContext.getBundleContext().getBundle();
        // The storage is named after BINDING_ID, and the binding's class loader lets it resolve
        // this bundle's classes when entries are read back.
        this.storage = storageService.getStorage(BydBatteryBoxBindingConstants.BINDING_ID, this.getClass().getClassLoader());
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES_UIDS.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();

        // Returns null only for unsupported types, which supportsThingType already rejects.
        if (BydBatteryBoxBindingConstants.THING_TYPE_HV_PREMIUM.equals(thingTypeUID)) {
            return new BydBatteryBoxHandler(thing, i18nProvider, localeProvider, timeZoneProvider,
                    channelGroupTypeRegistry, bundle, storage);
        }

        return null;
    }
}
