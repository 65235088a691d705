/*
 * Applies each home-status poll to one departure switch. update drops answers for a stale request
 * context and checks the module's gateway. It marks the thing offline when the status carries an
 * error for the module or reports it unreachable, then fills the battery, signal and last-seen
 * channels and sets ONLINE. update is synchronized, so polls reach a handler one at a time, and
 * clearState adds last-seen to the battery handler's reset.
 */
package org.openhab.binding.veluxactive.internal.handler;

import static org.openhab.binding.veluxactive.internal.VeluxActiveBindingConstants.CHANNEL_LAST_SEEN;

import java.time.DateTimeException;
import java.time.Instant;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.types.UnDefType;

/// Handles the Departure Switch thing: its battery, signal and last-seen channels.
@NonNullByDefault
public class VeluxActiveDepartureSwitchHandler extends VeluxActiveBatteryModuleHandler {

    public VeluxActiveDepartureSwitchHandler(Thing thing) {
        super(thing);
    }

    // region Poll Response
    @Override
    synchronized void update(ModuleRequestContext requestContext, HomeStatus status) {
        // An answer to an older request context is ignored, so it cannot overwrite newer state.
        if (!isRequestContextCurrent(requestContext)) {
            return;
        }
        Module module = status.module(requestContext.moduleId());
        // The gateway check runs only when the status includes the module; a false result ends the
        // update with the channels untouched.
        if (module != null && !checkGateway(requestContext, module)) {
            return;
        }
        // Any status error for this module, or a reachable=false report, counts as unreachable.
        if (status.error(requestContext.moduleId()) != null
                || module != null && Boolean.FALSE.equals(module.reachable)) {
            failed(requestContext, "@text/offline.comm-error.departure-switch.unreachable");
            return;
        }
        // No error and no module entry is treated as a missing status, not as a communication
        // failure.
        if (module == null) {
            missingStatus("@text/status.departure-switch.missing");
            return;
        }
        updateDiagnostics(module);
        Long lastSeen = module.lastSeen;
        try {
            // lastSeen is in epoch seconds, so 20 becomes 00:00:20 UTC on 1 January 1970; values
            // beyond Instant's range throw DateTimeException.
            updateState(CHANNEL_LAST_SEEN,
                    lastSeen == null ? UnDefType.UNDEF : new DateTimeType(Instant.ofEpochSecond(lastSeen)));
        } catch (DateTimeException e) {
            // Out-of-range values leave the channel undefined.
            updateState(CHANNEL_LAST_SEEN, UnDefType.UNDEF);
        }
        // ONLINE is set only after every channel of this module has been updated.
        updateStatus(ThingStatus.ONLINE);
    }
    // endregion

    @Override
    protected void clearState() {
        super.clearState();
        updateState(CHANNEL_LAST_SEEN, UnDefType.UNDEF);
    }
}
