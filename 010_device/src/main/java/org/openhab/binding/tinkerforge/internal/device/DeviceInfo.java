package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.binding.ThingHandlerService;

/**
 * What the binding knows of a device kind: its name, its thing type id, the library's device identifier, the
 * wrapper class that drives it, its actions class and the firmware it needs.
 */
@NonNullByDefault
public class DeviceInfo {
    public final String deviceDisplayName;
    public final String deviceType;
    public final int deviceIdentifier;
    public final Class<? extends DeviceWrapper> deviceClass;
    public final Class<? extends ThingHandlerService> deviceActionsClass;
    public final String minimumFWVersion;
    public final boolean isCoMCU;

    public DeviceInfo(String deviceDisplayName, String deviceType, int deviceIdentifier,
            Class<? extends DeviceWrapper> deviceClass, Class<? extends ThingHandlerService> deviceActionsClass,
            String minimumFWVersion, boolean isCoMCU) {
        this.deviceDisplayName = deviceDisplayName;
        this.deviceType = deviceType;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceClass = deviceClass;
        this.deviceActionsClass = deviceActionsClass;
        this.minimumFWVersion = minimumFWVersion;
        this.isCoMCU = isCoMCU;
    }
}
