package org.openhab.binding.veluxactive.internal.handler;

import static org.openhab.binding.veluxactive.internal.VeluxActiveBindingConstants.*;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.thing.Thing;
import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;

/// Shared diagnostics of the battery-powered modules (indoor sensor, departure switch): battery
/// level, low battery and radio signal.
@NonNullByDefault
public abstract class VeluxActiveBatteryModuleHandler extends VeluxActiveModuleHandler {

    protected VeluxActiveBatteryModuleHandler(Thing thing) {
        super(thing);
    }

    /// Updates the battery and signal channels from one module snapshot; absent fields become
    /// undefined.
    protected void updateDiagnostics(Module module) {
        Integer percent = module.batteryPercent;
        // A percentage outside 0..100 is shown as undefined.
        updateState(CHANNEL_BATTERY,
                percent == null || percent < 0 || percent > 100 ? UnDefType.UNDEF : new DecimalType(percent));
        String batteryState = module.batteryState;
        updateState(CHANNEL_LOW_BATTERY, batteryState == null ? UnDefType.UNDEF
                : OnOffType.from("low".equals(batteryState) || "very_low".equals(batteryState)));
        updateState(CHANNEL_SIGNAL, signal(module.rfState));
    }

    /// Maps the radio state to the 0..4 signal scale, e.g. "full" gives 4.
    private static State signal(@Nullable String rfState) {
        return switch (rfState) {
            case "full" -> new DecimalType(4);
            case "high" -> new DecimalType(3);
            case "medium" -> new DecimalType(2);
            case "low" -> new DecimalType(1);
            case null, default -> UnDefType.UNDEF;
        };
    }

    @Override
    protected void clearState() {
        updateState(CHANNEL_BATTERY, UnDefType.UNDEF);
        updateState(CHANNEL_LOW_BATTERY, UnDefType.UNDEF);
        updateState(CHANNEL_SIGNAL, UnDefType.UNDEF);
    }
}
