package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.datamap.DataMapIgnore;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.binding.wundasmart.internal.datamap.DataMapScaledQuantity;
import org.openhab.binding.wundasmart.internal.datamap.DataMapString;
import org.openhab.binding.wundasmart.internal.datamap.DataMapSwitch;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.types.Command;

/**
 * The {@link WundaSmartRoomHandler} handles a room of the hub: its temperature, humidity and
 * setpoint, and its bits of the hub's adaptive start and window detection bitsets. A room has no
 * sn, so the hub pairs it by its hub id.
 */
@NonNullByDefault
public class WundaSmartRoomHandler extends WundaSmartDeviceHandler {

    public WundaSmartRoomHandler(Thing thing) {
        super(thing, new DataMapIgnore("enable"), new DataMapString("name"),
                new DataMapQuantity("t", SIUnits.CELSIUS), new DataMapQuantity("sp", SIUnits.CELSIUS),
                new DataMapQuantity("rh", Units.PERCENT), new DataMapSwitch("heat"),
                // the hub counts a boost in steps of 10 minutes
                new DataMapScaledQuantity("boost", 10, Units.MINUTE),
                // calculated from the hub's es_rooms and wnd_cfg
                new DataMapSwitch("Adaptive_start"), new DataMapSwitch("Window_enable"));
    }

    @Override
    public @Nullable String getPairedDeviceKey() {
        return getId();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // These two are this room's bits of bitsets the hub keeps for all rooms.
        final String bitset = switch (channelUID.getId()) {
            case "Adaptive_start" -> "es_rooms";
            case "Window_enable" -> "wnd_cfg";
            default -> null;
        };
        final WundaSmartBridgeHandler bridgeHandler = getBridgeHandler();
        final String id = getId();
        if (bitset != null && command instanceof OnOffType) {
            if (bridgeHandler != null && id != null) {
                bridgeHandler.bitChange(bitset, id, command == OnOffType.ON);
            }
        } else {
            super.handleCommand(channelUID, command);
        }
    }
}
