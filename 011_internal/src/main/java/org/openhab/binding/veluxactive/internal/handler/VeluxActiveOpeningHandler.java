/*
 * Drives one shutter, blind or window through its "position" channel and publishes what the polls
 * report. A command captures the context, the learned type and the gateway id under the monitor,
 * then calls the account without holding it. It then either stops movements, sets a position
 * through the gateway, or sends a signed position. Polled `HomeStatus` data passes the context,
 * gateway and reachability checks before it updates properties and channels. The type is learned
 * only from polls, so position commands are refused until one has arrived. Windows use a scale
 * inverted from covers, both when sending and when reading positions.
 */
package org.openhab.binding.veluxactive.internal.handler;

import java.time.DateTimeException;
import java.time.Instant;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.StopMoveType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.types.UpDownType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the position of a single shutter, blind or window module.
 */
@NonNullByDefault
public class VeluxActiveOpeningHandler extends VeluxActiveModuleHandler {
    private final Logger logger = LoggerFactory.getLogger(VeluxActiveOpeningHandler.class);
    /**
     * Set only from a poll in `update`; null until then, and reset on each initialize.
     */
    private @Nullable String veluxType;

    public VeluxActiveOpeningHandler(Thing thing) {
        super(thing);
    }

    @Override
    public void initialize() {
        synchronized (this) {
            // Cleared before the new session starts, so a type learned under an earlier
            // configuration is never used to map positions.
            veluxType = null;
        }
        super.initialize();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        if (command == RefreshType.REFRESH) {
            super.handleCommand(channelUID, command);
            return;
        }
        if (!"position".equals(channelUID.getId())) {
            return;
        }
        final String type;
        final @Nullable String gateway;
        final @Nullable ModuleRequestContext requestContext;
        // Capture the state under the monitor, then send the command without holding it.
        synchronized (this) {
            requestContext = captureRequestContext();
            type = veluxType;
            final @Nullable ModuleRequestContext parentRequestContext = requestContext == null ? null
                    : requestContext.parent();
            gateway = parentRequestContext == null ? null : parentRequestContext.moduleId();
            // Commands are dropped unless the Thing is ONLINE, which it becomes only after a
            // successful `update`.
            if (requestContext == null || getThing().getStatus() != ThingStatus.ONLINE) {
                return;
            }
        }
        final @Nullable VeluxActiveAccountHandler account = account();
        if (account == null) {
            return;
        }
        // Stopping needs only the gateway id, not the module type.
        if (command == StopMoveType.STOP) {
            if (gateway == null || gateway.isBlank()) {
                logger.warn("Cannot stop movements for {} until its gateway is known", getThing().getUID());
            } else {
                account.stopMovements(requestContext, gateway);
            }
            return;
        }

        int requested;
        if (command instanceof PercentType position) {
            requested = position.intValue();
        } else if (command instanceof UpDownType upDown) {
            // On this channel UP means 0 and DOWN means 100.
            requested = upDown == UpDownType.UP ? 0 : 100;
        } else {
            return;
        }
        if (!knownType(type)) {
            logger.warn("Cannot control {} until its window/cover type is known", getThing().getUID());
            return;
        }
        // Windows use the inverted scale of covers.
        int apiPosition = "window".equals(type) ? 100 - requested : requested;

        if (gateway == null || gateway.isBlank()) {
            logger.warn("Cannot control {} until its gateway is known", getThing().getUID());
            return;
        }
        // Any window target other than API position 0 (that is, a requested 100) goes through the
        // signed call, which needs a gateway that can sign. API 0 uses the plain call.
        if ("window".equals(type) && apiPosition != 0) {
            final @Nullable ModuleRequestContext parentRequestContext = requestContext.parent();
            if (!(parentRequestContext != null && parentRequestContext.handler() instanceof VeluxActiveGatewayHandler gatewayHandler
                    && gatewayHandler.canSign())) {
                logger.warn("Pair the gateway before opening windows for {}", getThing().getUID());
                return;
            }
            account.setSignedPosition(requestContext, apiPosition);
        } else {
            account.setPosition(requestContext, gateway, apiPosition);
        }
    }

    @Override
    synchronized void update(ModuleRequestContext requestContext, HomeStatus homeStatus) {
        if (!isRequestContextCurrent(requestContext)) {
            return;
        }
        final @Nullable Module apiModule = homeStatus.module(requestContext.moduleId());
        // The gateway check applies only when the module appears in the status.
        if (apiModule != null && !checkGateway(requestContext, apiModule)) {
            return;
        }
        // A null `reachable` counts as reachable; only an explicit false or an error entry for the
        // module fails it.
        if (homeStatus.error(requestContext.moduleId()) != null
                || (apiModule != null && Boolean.FALSE.equals(apiModule.reachable))) {
            failed(requestContext, "@text/offline.comm-error.opening.unreachable");
            return;
        }
        if (apiModule == null) {
            missingStatus("@text/status.opening.missing");
            return;
        }
        final var properties = editProperties();
        final var type = apiModule.veluxType;
        // Stored before `position` is called below, because that mapping reads `veluxType`.
        if (type != null) {
            veluxType = type;
            properties.put("veluxType", type);
        }
        final var firmware = apiModule.firmwareRevision;
        if (firmware != null) {
            properties.put("firmwareVersion", firmware.toString());
        }
        final var manufacturer = apiModule.manufacturer;
        if (manufacturer != null) {
            properties.put(Thing.PROPERTY_VENDOR, manufacturer);
        }
        updateProperties(properties);

        final var position = position(apiModule.currentPosition);
        updateState("position", position == null ? UnDefType.UNDEF : new PercentType(position));
        final var mode = apiModule.mode;
        // Underscores become hyphens, so a mode "a_b" is published as "a-b".
        updateState("mode", mode == null ? UnDefType.UNDEF : new StringType(mode.replace('_', '-')));
        final var lastSeen = apiModule.lastSeen;
        // `Instant.ofEpochSecond` throws `DateTimeException` for seconds outside its range, and
        // such a value is published as UNDEF.
        try {
            updateState("last-seen", lastSeen == null ? UnDefType.UNDEF
                    : new DateTimeType(Instant.ofEpochSecond(lastSeen)));
        } catch (DateTimeException e) {
            updateState("last-seen", UnDefType.UNDEF);
        }
        // Reached only after every check has passed, so ONLINE always comes with fresh channel
        // states.
        updateStatus(ThingStatus.ONLINE);
    }

    /**
     * Publishes only the current request's mapped acknowledgement.
     *
     * @param requestContext accepted context
     * @param acknowledgedPosition API position acknowledged by the account
     */
    synchronized void positionAccepted(ModuleRequestContext requestContext, int acknowledgedPosition) {
        // Rechecked under the monitor, so an acknowledgement from an older session or changed home
        // leaves the channel untouched.
        if (isRequestContextCurrent(requestContext)) {
            final var position = position(acknowledgedPosition);
            if (position != null) {
                updateState("position", new PercentType(position));
            }
        }
    }

    /**
     * Returns null for a missing value, a value outside 0–100, or an unknown type; otherwise it
     * inverts windows, so API 70 on a window becomes 30.
     */
    private @Nullable Integer position(@Nullable Integer apiPosition) {
        return apiPosition == null || apiPosition.intValue() < 0 || apiPosition.intValue() > 100
                || !knownType(veluxType) ? null
                        : "window".equals(veluxType) ? 100 - apiPosition.intValue() : apiPosition.intValue();
    }

    private static boolean knownType(@Nullable String type) {
        // `case null` is required because a switch on a null string without it throws
        // `NullPointerException`.
        return switch (type) {
            case "blind", "shutter", "venetian_blind", "awning_blind", "window" -> true;
            case null, default -> false;
        };
    }

    @Override
    protected void clearState() {
        updateState("position", UnDefType.UNDEF);
        updateState("mode", UnDefType.UNDEF);
        updateState("last-seen", UnDefType.UNDEF);
    }
}
