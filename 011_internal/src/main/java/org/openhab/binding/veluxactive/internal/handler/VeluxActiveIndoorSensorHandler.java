/*
 * Publishes an indoor sensor's climate readings. Topology snapshots record the sensor's room id
 * and a roomName property, and each poll then looks up that room in the home payload to update
 * temperature, humidity, CO2 and illuminance. Until a topology update sets the room id, polls
 * clear the climate channels. Both updates are synchronized and ignore stale request contexts.
 */
package org.openhab.binding.veluxactive.internal.handler;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.api.ModuleType;
import org.openhab.binding.veluxactive.internal.api.dto.Home;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.binding.veluxactive.internal.api.dto.Room;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.types.UnDefType;

/// Handles the Indoor Sensor thing and its climate channels.
@NonNullByDefault
public class VeluxActiveIndoorSensorHandler extends VeluxActiveBatteryModuleHandler {
    /**
     * Null until updateTopology finds this sensor in a snapshot; reset on initialize so an old
     * room is never reused.
     */
    private @Nullable String roomId;

    public VeluxActiveIndoorSensorHandler(Thing thing) {
        super(thing);
    }

    @Override
    public void initialize() {
        synchronized (this) {
            roomId = null;
        }
        super.initialize();
    }

    /// Updates the Indoor Sensor room from the Home Info topology snapshot.
    ///
    /// @param requestContext request authority for the snapshot modules.
    /// @param modules home information modules.
    synchronized void updateTopology(ModuleRequestContext requestContext, List<ModuleInfo> modules) {
        if (!isRequestContextCurrent(requestContext)) {
            return;
        }
        // A module must match the home, the module id and the indoor-sensor type; if none matches,
        // roomId becomes null and the roomName property is removed.
        ModuleInfo moduleInfo = modules.stream()
                .filter(module -> requestContext.homeId().equals(module.homeId()) &&
                        requestContext.moduleId().equals(module.moduleId()) &&
                        module.type() == ModuleType.INDOOR_SENSOR)
                .findFirst()
                .orElse(null);
        roomId = moduleInfo == null ? null : moduleInfo.roomId();
        String roomName = moduleInfo == null ? null : moduleInfo.roomName();
        var properties = editProperties();
        // A blank room name is removed rather than stored.
        if (roomName == null || roomName.isBlank()) {
            properties.remove("roomName");
        } else {
            properties.put("roomName", roomName);
        }
        updateProperties(properties);
    }

    // region Poll Response
    @Override
    synchronized void update(ModuleRequestContext requestContext, HomeStatus status) {
        if (!isRequestContextCurrent(requestContext)) {
            return;
        }
        Module module = status.module(requestContext.moduleId());

        // Returns without changes when checkGateway rejects the module.
        if (module != null && !checkGateway(requestContext, module)) {
            return;
        }
        // A reported error or an explicit reachable false goes through failed; a null reachable
        // value does not.
        if (status.error(requestContext.moduleId()) != null ||
                module != null && Boolean.FALSE.equals(module.reachable)) {
            failed(requestContext, "@text/offline.comm-error.indoor-sensor.unreachable");
            return;
        }
        if (module == null) {
            missingStatus("@text/status.indoor-sensor.missing");
            return;
        }
        updateDiagnostics(module);

        Room room = room(status.home);
        if (room == null) {
            clearClimate();
        } else {
            Integer temperature = room.temperature;
            Integer humidity = room.humidity;
            Integer co2 = room.co2;
            Integer light = room.lux;
            // Temperature arrives in tenths of a degree: 215 becomes 21.5 °C.
            updateState("temperature",
                    temperature == null ? UnDefType.UNDEF
                            : new QuantityType<>(temperature / 10.0, SIUnits.CELSIUS));
            // Humidity outside 0 to 100, such as 105, becomes UNDEF.
            updateState("humidity",
                    humidity == null || humidity < 0 || humidity > 100 ? UnDefType.UNDEF
                            : new QuantityType<>(humidity, Units.PERCENT));
            // Negative CO2 or light readings become UNDEF.
            updateState("co2",
                    co2 == null || co2 < 0 ? UnDefType.UNDEF :
                            new QuantityType<>(co2, Units.PARTS_PER_MILLION));
            updateState("illuminance",
                    light == null || light < 0 ? UnDefType.UNDEF : new QuantityType<>(light, Units.LUX));
        }
        updateStatus(ThingStatus.ONLINE);
    }

    /// Resolves the indoor sensor's room reading from the full Home payload.
    private @Nullable Room room(@Nullable Home home) {
        String id = roomId;
        // A null home, room list or roomId yields null, and null room entries are skipped.
        List<@Nullable Room> rooms = home == null ? null : home.rooms;
        if (id == null || rooms == null) {
            return null;
        }
        for (Room room : rooms) {
            if (room != null && id.equals(room.id)) {
                return room;
            }
        }
        return null;
    }

    /// Clears all stale indoor sensor readings.
    private void clearClimate() {
        updateState("temperature", UnDefType.UNDEF);
        updateState("humidity", UnDefType.UNDEF);
        updateState("co2", UnDefType.UNDEF);
        updateState("illuminance", UnDefType.UNDEF);
    }
    // endregion

    @Override
    protected void clearState() {
        // Climate channels are cleared before the parent clears its own state.
        clearClimate();
        super.clearState();
    }
}
