/*
 * Creates handlers for the thing types listed in the binding constants. Every bridge type, the
 * account included, gets the bridge handler, and that handler receives this factory. Device types
 * are dispatched on the leading letters of their type id. The factory also keeps the injected HTTP
 * client factory and publicly exposes the bundle context and thing-type lookup of its base class.
 */
package org.openhab.binding.wundasmart.internal;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartBridgeHandler;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartConnectionBoxHandler;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartRelayHandler;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartRoomHandler;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartSensorHandler;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartTRVHandler;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.openhab.core.thing.type.ThingType;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The {@link WundaSmartHandlerFactory} is responsible for creating things and thing
 * handlers.
 */
@NonNullByDefault
@Component(service = ThingHandlerFactory.class, configurationPid = "binding.wundasmart")
public class WundaSmartHandlerFactory extends BaseThingHandlerFactory {

    /**
     * The union of the device and bridge sets, built once, and supportsThingType answers from it.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = Stream
            .concat(WundaSmartBindingConstants.SUPPORTED_DEVICE_THING_TYPES_UIDS.stream(),
                    WundaSmartBindingConstants.SUPPORTED_BRIDGE_THING_TYPES_UIDS.stream())
            .collect(Collectors.toSet());

    /**
     * Injected through the constructor. It is public so that any holder of this factory can reach
     * it.
     */
    public final HttpClientFactory httpClientFactory;

    @Activate
    public WundaSmartHandlerFactory(@Reference HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES.contains(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();

        // The bridge check runs first, and the account type is in the bridge set, so it also gets
        // the bridge handler.
        if (WundaSmartBindingConstants.SUPPORTED_BRIDGE_THING_TYPES_UIDS.contains(thingTypeUID)) {
            return new WundaSmartBridgeHandler((Bridge) thing, this);

        } else if (WundaSmartBindingConstants.SUPPORTED_DEVICE_THING_TYPES_UIDS.contains(thingTypeUID)) {
            // Prefix matching: "BT6" fails "BP", passes "BT" and yields a sensor handler, while
            // "ROOM_wunda" passes "ROOM". No supported id starts with more than one tested prefix,
            // so the order of these tests does not change the result.
            final String type = thingTypeUID.getId();
            if (type.startsWith("BP")) {
                return new WundaSmartRelayHandler(thing);
            } else if (type.startsWith("BT")) {
                return new WundaSmartSensorHandler(thing);
            } else if (type.startsWith("HB")) {
                return new WundaSmartConnectionBoxHandler(thing);
            } else if (type.startsWith("ROOM")) {
                return new WundaSmartRoomHandler(thing);
            } else if (type.startsWith("TH")) {
                return new WundaSmartTRVHandler(thing);
            }
        }
        // Reached for types in neither set, or for a device id that matches no prefix, and then no
        // handler is created.
        return null;
    }

    /**
     * Exposes the bundle context field kept by the base class.
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * A public wrapper over the base class's protected thing-type lookup, and it yields null for
     * an unknown type.
     */
    public @Nullable ThingType wsGetThingTypeByUID(ThingTypeUID thingTypeUID) {
        return getThingTypeByUID(thingTypeUID);
    }
}
