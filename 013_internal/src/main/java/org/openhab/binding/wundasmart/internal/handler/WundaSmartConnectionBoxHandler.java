package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.wundasmart.internal.datamap.ConfigBitsetPair;
import org.openhab.binding.wundasmart.internal.datamap.DataMapNCContact;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.binding.wundasmart.internal.datamap.DataMapSwitch;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Thing;

/**
 * The {@link WundaSmartConnectionBoxHandler} handles a connection box: its two outputs, each driven
 * by the heat demand of the rooms configured for it, and its input contact.
 */
@NonNullByDefault
public class WundaSmartConnectionBoxHandler extends WundaSmartDeviceHandler {

    public WundaSmartConnectionBoxHandler(Thing thing) {
        super(thing, new DataMapSwitch("out1"), new DataMapSwitch("out2"), new DataMapNCContact("in"),
                new DataMapQuantity("rssi", Units.DECIBEL_MILLIWATTS),
                // the rooms of output 1 in the low 16 bits, those of output 2 in the high ones
                new ConfigBitsetPair("out_rooms", "out1_rooms", "out2_rooms"));
    }
}
