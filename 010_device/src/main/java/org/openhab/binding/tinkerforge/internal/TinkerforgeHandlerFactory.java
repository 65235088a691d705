/*
 * Maps thing types to handlers: the brick daemon bridge type gets a BrickDaemonHandler, and each
 * device type listed in DeviceWrapperFactory gets a DeviceHandler. Every other type is
 * unsupported. A device handler receives a supplier rather than a device, so the wrapper is built
 * later, once the bridge's connection is at hand.
 */
package org.openhab.binding.tinkerforge.internal;

import static org.openhab.binding.tinkerforge.internal.TinkerforgeBindingConstants.*;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.tinkerforge.internal.device.DeviceInfo;
import org.openhab.binding.tinkerforge.internal.device.DeviceWrapperFactory;
import org.openhab.binding.tinkerforge.internal.handler.BrickDaemonHandler;
import org.openhab.binding.tinkerforge.internal.handler.DeviceHandler;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Component;

/**
 * Creates the brick daemon bridge's handler and a {@link DeviceHandler} for each device thing, its thing type id
 * being the device's type in its DeviceInfo.
 */
@NonNullByDefault
@Component(configurationPid = "binding.tinkerforge", service = ThingHandlerFactory.class)
public class TinkerforgeHandlerFactory extends BaseThingHandlerFactory {

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        // A device type needs both this binding's id and an id found in
        // DeviceWrapperFactory.DEVICES; for example, tinkerforge:brickletledstrip matches the LED
        // strip's DeviceInfo, while tinkerforge:unknown is refused.
        return THING_TYPE_BRICK_DAEMON.equals(thingTypeUID) || (BINDING_ID.equals(thingTypeUID.getBindingId())
                && DeviceWrapperFactory.getDeviceInfo(thingTypeUID.getId()) != null);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();
        if (THING_TYPE_BRICK_DAEMON.equals(thingTypeUID)) {
            return new BrickDaemonHandler((Bridge) thing);
        }
        // Thing types with the bridge type returned above, so from here on only device types are
        // looked up.
        DeviceInfo info = DeviceWrapperFactory.getDeviceInfo(thingTypeUID.getId());
        if (info == null || !supportsThingType(thingTypeUID)) {
            return null;
        }
        // The lambda captures info, so each call builds a new wrapper for the uid and connection
        // it is given; the device kind's actions class becomes the handler's one service.
        return new DeviceHandler(thing, (uid, ipcon) -> DeviceWrapperFactory.createDevice(info, uid, ipcon),
                info.deviceActionsClass);
    }
}
