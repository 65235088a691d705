package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.wundasmart.internal.datamap.DataMapIgnore;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Thing;

/**
 * The {@link WundaSmartTRVHandler} handles a radiator valve (TRV): its temperature, battery, signal
 * and how far it is open.
 */
@NonNullByDefault
public class WundaSmartTRVHandler extends WundaSmartDeviceHandler {

    public WundaSmartTRVHandler(Thing thing) {
        super(thing, new DataMapIgnore("room_id"), new DataMapQuantity("t", SIUnits.CELSIUS),
                new DataMapQuantity("bat", Units.PERCENT), new DataMapQuantity("rssi", Units.DECIBEL_MILLIWATTS),
                // the bridge handler calculates Valve_open from these three
                new DataMapIgnore("vpos"), new DataMapIgnore("vpos_min"), new DataMapIgnore("vpos_range"),
                new DataMapQuantity("Valve_open", Units.PERCENT));
    }
}
