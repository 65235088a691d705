/*
 * Keeps one Thing tied to one Velux module and drops results that belong to an earlier session. A
 * `generation` counter goes up on each initialize, bridge status change and dispose.
 * `captureRequestContext` records the current generation, home id and module id in a
 * `ModuleRequestContext`. For a non-gateway module it also links the context to its parent
 * gateway's context. `isRequestContextCurrent` later checks that whole chain, so polls, failures
 * and acknowledgements from an older session are ignored. Subclasses fill in `update` and
 * `clearState`, and the account drives them after `requestPoll`.
 */
package org.openhab.binding.veluxactive.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.binding.veluxactive.internal.config.VeluxActiveModuleConfiguration;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingStatusInfo;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.binding.BridgeHandler;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;

/**
 * Shared lifecycle behaviour for modules that map one-to-one to Velux modules, including gateways.
 */
@NonNullByDefault
public abstract class VeluxActiveModuleHandler extends BaseThingHandler {
    // Written under this handler's monitor but also read without it, hence volatile.
    private volatile @Nullable VeluxActiveAccountHandler accountHandler;
    /**
     * Any context captured before an increment fails `isRequestContextCurrent`, because the
     * generations no longer match.
     */
    private volatile long generation;
    /**
     * True only between `initialize` and `dispose`; while false, no context can be captured and
     * none counts as current.
     */
    private volatile boolean active;
    private volatile @Nullable VeluxActiveModuleConfiguration configuration;

    protected VeluxActiveModuleHandler(Thing thing) {
        super(thing);
    }

    @Override
    public void initialize() {
        synchronized (this) {
            active = false;
            configuration = getConfigAs(VeluxActiveModuleConfiguration.class);
            generation += 1;
            active = true;
            updateStatus(ThingStatus.UNKNOWN);
        }
        // Runs after the monitor is released, so the bridge lookups and `requestPoll` happen
        // without holding this handler's lock.
        refreshFromBridge();
    }

    private void refreshFromBridge() {
        // Snapshots the session before the unsynchronized bridge lookups; if another initialize,
        // bridge change or dispose bumps `generation` meanwhile, the check below abandons this
        // run.
        long session = generation;
        VeluxActiveModuleConfiguration config = configuration;
        if (config == null) {
            return;
        }
        // Resolve bridge and account outside the monitor; the session check below discards stale results.
        @Nullable
        Bridge bridge = getBridge();
        @Nullable
        VeluxActiveAccountHandler account = account();
        synchronized (this) {
            if (!active || session != generation) {
                return;
            }
            // Stored before capturing the context, because a gateway's context reads the home id
            // from `accountHandler`.
            accountHandler = account;
            final @Nullable ModuleRequestContext requestContext = captureRequestContext();
            // A blank id makes the capture above return null too, so this check must come before
            // the bridge check or it would be reported as an uninitialised bridge.
            if (config.moduleId.isBlank()) {
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                        "@text/offline.conf-error.module.missing-id");
                return;
            }
            // A module whose gateway cannot yet give a context also lands here, because its own
            // context is then null.
            if (bridge == null || account == null || requestContext == null) {
                clearState();
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_UNINITIALIZED);
                return;
            }
            if (bridge.getStatus() != ThingStatus.ONLINE) {
                clearState();
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
                return;
            }
            // If the home id mapping has changed, or the parent gateway is not online, the status
            // is left as it is.
            if (!isRequestContextCurrent(requestContext)) {
                return;
            }
            // An OFFLINE Thing stays offline but shows that it is waiting for data; an UNKNOWN
            // Thing is left unchanged until the poll result arrives.
            if (getThing().getStatus() == ThingStatus.OFFLINE) {
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "@text/status.module.awaiting-status");
            }
        }
        account.requestPoll();
    }

    @Override
    public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
        synchronized (this) {
            if (!active) {
                return;
            }
            // Invalidates every context captured under the old bridge state, including any
            // requests still in flight.
            generation += 1;
        }
        refreshFromBridge();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Polls only when a full context chain can be built, so an inactive or unconfigured
        // handler sends no poll.
        if (command == RefreshType.REFRESH && captureRequestContext() != null) {
            final @Nullable VeluxActiveAccountHandler account = account();
            if (account != null) {
                account.requestPoll();
            }
        }
    }

    /**
     * A gateway takes the account straight from its bridge, while any other module asks its
     * gateway bridge, which resolves recursively. A non-gateway module bridged directly to an
     * account gets null.
     */
    protected @Nullable VeluxActiveAccountHandler account() {
        final var bridge = getBridge();
        if (bridge == null) {
            return null;
        }
        if (bridge.getHandler() instanceof VeluxActiveAccountHandler account && this instanceof VeluxActiveGatewayHandler) {
            return account;
        }
        return bridge.getHandler() instanceof VeluxActiveGatewayHandler gateway ? gateway.account() : null;
    }

    protected @Nullable ModuleRequestContext captureRequestContext() {
        final long session = generation;
        final VeluxActiveModuleConfiguration config = configuration;
        if (!active || config == null || config.moduleId.isBlank()) {
            return null;
        }
        // A gateway is the root of the chain: its home id comes from the account's mapping for its
        // own module id, and it has no parent.
        if (this instanceof VeluxActiveGatewayHandler) {
            final @Nullable VeluxActiveAccountHandler account = accountHandler;
            return account == null ? null
                    : new ModuleRequestContext(this, account.homeId(config.moduleId), config.moduleId, session, null);
        }
        final @Nullable Bridge bridge = getBridge();
        final @Nullable BridgeHandler bridgeHandler = bridge == null ? null : bridge.getHandler();
        // A child inherits the gateway's home id. It gets no context whenever the gateway is
        // inactive, unconfigured or has no account.
        final @Nullable ModuleRequestContext parentRequestContext = bridgeHandler instanceof VeluxActiveGatewayHandler gateway
                ? gateway.captureRequestContext()
                : null;
        return parentRequestContext == null ? null : new ModuleRequestContext(this, parentRequestContext.homeId(),
                config.moduleId, session, parentRequestContext);
    }

    /**
     * Walks up the chain. Each level needs `active` and an unchanged generation, each parent must
     * also be ONLINE, and the root gateway's home id must still match the account's.
     */
    protected boolean isRequestContextCurrent(ModuleRequestContext requestContext) {
        if (!active || generation != requestContext.generation()) {
            return false;
        }
        final @Nullable ModuleRequestContext parentRequestContext = requestContext.parent();
        if (parentRequestContext != null) {
            return parentRequestContext.handler().isRequestContextCurrent(parentRequestContext)
                    && parentRequestContext.handler().getThing().getStatus() == ThingStatus.ONLINE;
        }
        final @Nullable VeluxActiveAccountHandler account = accountHandler;
        return account != null && requestContext.homeId().equals(account.homeId(requestContext.moduleId()));
    }

    /**
     * Checks that the gateway reported for the module matches the configured parent gateway.
     *
     * @param requestContext accepted account/session context
     * @param apiModule module DTO from the home status
     * @return {@code true} when the reported bridge matches the configured parent
     */
    protected boolean checkGateway(ModuleRequestContext requestContext, Module apiModule) {
        final @Nullable ModuleRequestContext parentRequestContext = requestContext.parent();
        final @Nullable String reportedBridge = apiModule.bridge;
        // The module is rejected only when both a parent and a reported bridge exist and they
        // differ. For example, parent "g1" with reported "g2" fails, while a missing reported
        // bridge passes.
        if (parentRequestContext != null && reportedBridge != null
                && !parentRequestContext.moduleId().equals(reportedBridge)) {
            clearState();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.module.wrong-gateway");
            return false;
        }
        return true;
    }

    /**
     * Called with each polled home status; implementations check the context themselves before
     * applying anything.
     */
    abstract void update(ModuleRequestContext requestContext, HomeStatus status);

    /**
     * Takes the handler monitor before checking generation so old failures do not emit derived transitions.
     *
     * @param requestContext accepted context
     * @param error user-visible failure detail
     */
    synchronized void failed(ModuleRequestContext requestContext, @Nullable String error) {
        // Runs under the monitor, so the currency check and the status change cannot interleave
        // with a new initialize or dispose.
        if (isRequestContextCurrent(requestContext)) {
            clearState();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, error);
        }
    }

    /**
     * Applies the absence of a current module snapshot.
     *
     * @param onlineDescription localised reason; the Thing stays online if it already was, otherwise goes offline
     */
    protected void missingStatus(String onlineDescription) {
        clearState();
        // An ONLINE Thing keeps ONLINE and only gains the description. An UNKNOWN or OFFLINE Thing
        // becomes OFFLINE with a communication error.
        if (getThing().getStatus() == ThingStatus.ONLINE) {
            updateStatus(ThingStatus.ONLINE, ThingStatusDetail.NONE, onlineDescription);
        } else {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, onlineDescription);
        }
    }

    /**
     * Resets the subclass's channels whenever the module goes offline or has no snapshot.
     */
    protected abstract void clearState();

    @Override
    public synchronized void dispose() {
        active = false;
        // Cleared together with the generation bump, so an unsynchronized gateway capture that
        // reads it afterwards returns null.
        accountHandler = null;
        generation += 1;
    }
}
