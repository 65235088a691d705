package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.IPConnection;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The devices the binding drives, and the wrapper for a device uid on a connection.
 */
@NonNullByDefault
public class DeviceWrapperFactory {
    public static final List<DeviceInfo> DEVICES = List.of(BrickREDWrapper.DEVICE_INFO,
            BrickletBarometerWrapper.DEVICE_INFO, BrickletDistanceIRV2Wrapper.DEVICE_INFO,
            BrickletLEDStripWrapper.DEVICE_INFO);

    public static @Nullable DeviceInfo getDeviceInfo(String deviceType) {
        return DEVICES.stream().filter(info -> info.deviceType.equals(deviceType)).findFirst().orElse(null);
    }

    /**
     * The wrapper's (uid, IPConnection) constructor, as every library device has one.
     */
    public static DeviceWrapper createDevice(DeviceInfo info, String uid, IPConnection ipcon) {
        try {
            return info.deviceClass.getConstructor(String.class, IPConnection.class).newInstance(uid, ipcon);
        } catch (ReflectiveOperationException e) {
            // The library refuses a malformed uid: handed on as it is, for the handler to report.
            if (e.getCause() instanceof IllegalArgumentException refused) {
                throw refused;
            }
            throw new IllegalStateException("Cannot create " + info.deviceClass.getName(), e);
        }
    }
}
