/*
 * Declares a relay's mappings and leaves the rest to WundaSmartDeviceHandler. The hub's out value
 * goes through a switch mapping and rssi through a quantity in dBm, while the base class does
 * polling, commands and status.
 */
package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.binding.wundasmart.internal.datamap.DataMapSwitch;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Thing;

/**
 * The {@link WundaSmartRelayHandler} handles a relay: its output and signal.
 */
@NonNullByDefault
public class WundaSmartRelayHandler extends WundaSmartDeviceHandler {

    public WundaSmartRelayHandler(Thing thing) {
        super(thing, new DataMapSwitch("out"), new DataMapQuantity("rssi", Units.DECIBEL_MILLIWATTS));
    }
}
