/*
 * Serves this binding's thing types, channel types and config descriptions to the host by calling
 * static methods on the device wrapper classes reflectively. A thing type is found directly by its
 * id through DeviceWrapperFactory. Channel types and config descriptions have no such index, so
 * each wrapper in DEVICES is asked in turn. A reflective failure, or an exception thrown inside a
 * wrapper's method, surfaces as an IllegalStateException.
 */
package org.openhab.binding.tinkerforge.internal;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.tinkerforge.internal.device.DeviceInfo;
import org.openhab.binding.tinkerforge.internal.device.DeviceWrapperFactory;
import org.openhab.core.config.core.ConfigDescription;
import org.openhab.core.config.core.ConfigDescriptionProvider;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.ThingTypeProvider;
import org.openhab.core.thing.type.ChannelType;
import org.openhab.core.thing.type.ChannelTypeProvider;
import org.openhab.core.thing.type.ChannelTypeUID;
import org.openhab.core.thing.type.ThingType;
import org.osgi.service.component.annotations.Component;

/**
 * Hands the device wrappers' thing types, channel types and config descriptions (their static getThingType,
 * getChannelType and getConfigDescription) to the host.
 */
@NonNullByDefault
@Component(service = { ThingTypeProvider.class, ChannelTypeProvider.class, ConfigDescriptionProvider.class })
public class TinkerforgeThingTypeProvider implements ThingTypeProvider, ChannelTypeProvider, ConfigDescriptionProvider {

    @Override
    public @Nullable ThingType getThingType(ThingTypeUID thingTypeUID, @Nullable Locale locale) {
        if (!TinkerforgeBindingConstants.BINDING_ID.equals(thingTypeUID.getBindingId())) {
            return null;
        }
        DeviceInfo info = DeviceWrapperFactory.getDeviceInfo(thingTypeUID.getId());
        // An id not in DEVICES gives null; a known id runs that wrapper's static
        // getThingType(ThingTypeUID) with the same UID.
        return info == null ? null : (ThingType) call(info, "getThingType", ThingTypeUID.class, thingTypeUID);
    }

    @Override
    public @Nullable ChannelType getChannelType(ChannelTypeUID channelTypeUID, @Nullable Locale locale) {
        // No binding id check is made here, so each wrapper's own switch decides whether the UID
        // is its own.
        return (ChannelType) callFirst("getChannelType", ChannelTypeUID.class, channelTypeUID);
    }

    @Override
    public @Nullable ConfigDescription getConfigDescription(URI uri, @Nullable Locale locale) {
        // For example, thing-type:tinkerforge:brickletledstrip reaches the LED strip wrapper's
        // switch, which builds that description.
        return (ConfigDescription) callFirst("getConfigDescription", URI.class, uri);
    }

    /**
     * The first answer that isn't null of the wrappers' static type method.
     */
    private static @Nullable Object callFirst(String method, Class<?> type, Object argument) {
        // Walks DEVICES in list order, so if two wrappers answered the same id, the one listed
        // first would win.
        for (DeviceInfo info : DeviceWrapperFactory.DEVICES) {
            Object answer = call(info, method, type, argument);
            if (answer != null) {
                return answer;
            }
        }
        // Also reached when no wrapper answers, which the host sees as an unknown type.
        return null;
    }

    /**
     * Calls one of the wrapper's static type methods, which every wrapper class has.
     */
    private static @Nullable Object call(DeviceInfo info, String method, Class<?> type, Object argument) {
        try {
            // getMethod finds only a public method with exactly this parameter type, and the null
            // target works because the method is static.
            return info.deviceClass.getMethod(method, type).invoke(null, argument);
        } catch (InvocationTargetException e) {
            // Unwraps the wrapper's own exception so it becomes the cause and the message names
            // the method. This catch must stay ahead of the next one, because
            // InvocationTargetException is itself a ReflectiveOperationException.
            throw new IllegalStateException(info.deviceClass.getSimpleName() + "." + method, e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a method that is missing or cannot be accessed.
            throw new IllegalStateException(info.deviceClass.getSimpleName() + "." + method, e);
        }
    }
}
