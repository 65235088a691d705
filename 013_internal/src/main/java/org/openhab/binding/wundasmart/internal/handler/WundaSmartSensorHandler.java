/*
 * Declares a room sensor's mappings for the shared device handler, which does the polling, status
 * and commands: t in °C, rh and bat in percent, and rssi in dBm.
 */
package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.wundasmart.internal.datamap.DataMapIgnore;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Thing;

/**
 * The {@link WundaSmartSensorHandler} handles a room sensor: temperature, humidity, battery and
 * signal.
 */
@NonNullByDefault
public class WundaSmartSensorHandler extends WundaSmartDeviceHandler {

    public WundaSmartSensorHandler(Thing thing) {
        // room_id is registered with DataMapIgnore, so the hub's room_id value still has a mapping
        // when it is looked up by data name.
        super(thing, new DataMapIgnore("room_id"), new DataMapQuantity("t", SIUnits.CELSIUS),
                new DataMapQuantity("rh", Units.PERCENT), new DataMapQuantity("bat", Units.PERCENT),
                new DataMapQuantity("rssi", Units.DECIBEL_MILLIWATTS));
    }
}
