/*
 * Manages a gateway bridge. It turns poll snapshots into the locked and last-seen channels and the
 * thing status, and it forwards refresh, lock and unlock commands to the account handler. It also
 * runs a one-at-a-time local pairing exchange that stores a signing key under the gateway's module
 * id. Pairing goes from pair() to the account's retrieveKey success callback, then to
 * schedulePairing, which retries every second until a key arrives, the attempt expires, it fails,
 * or the 60-second timeout fires; finishPairing is the single teardown for all of these. Pairing
 * and lock state are guarded by the handler's monitor, and every callback checks that its attempt
 * and request context are still current before acting. canSign and sign gate signing on online
 * status, firmware version and a stored key.
 */
package org.openhab.binding.veluxactive.internal.handler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.action.VeluxActivePairingActions;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.binding.veluxactive.internal.api.dto.ModuleError;
import org.openhab.binding.veluxactive.internal.config.VeluxActiveModuleConfiguration;
import org.openhab.binding.veluxactive.internal.crypto.NetcomPairing;
import org.openhab.binding.veluxactive.internal.crypto.SigningKey;
import org.openhab.binding.veluxactive.internal.crypto.SigningKeyStore;
import org.openhab.binding.veluxactive.internal.discovery.VeluxActiveGatewayDiscoveryService;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.core.common.ThreadPoolManager;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingStatusInfo;
import org.openhab.core.thing.binding.BridgeHandler;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.thing.binding.builder.BridgeBuilder;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Handles the Gateway bridge and coordinates with the associated [VeluxActiveAccountHandler].
/// This handler exposes the gateway bridge thing channels and abilities:
/// - Availability
/// - Discovery of gateway children
/// - Lock
/// - Unlock
///
/// Since unlock commands are signed with a gateway-local key, this handler also drives a
/// NETCOM pairing exchange that retrieves that key; this exchange must be manually triggered.
///
/// @see NetcomPairing
@NonNullByDefault
public class VeluxActiveGatewayHandler extends VeluxActiveModuleHandler implements BridgeHandler {
    /// Firmware with NETCOM support for signing calls.
    private static final int MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING = 27;
    /// Firmware with Nonce strategy for signing calls.
    private static final int MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING_WITH_NONCE = 60;

    private final Logger logger = LoggerFactory.getLogger(VeluxActiveGatewayHandler.class);
    /**
     * Keys are held by gateway module id; in this class an entry is added only after a successful
     * pairing and removed only in handleRemoval.
     */
    private final SigningKeyStore signingKeys;
    /**
     * Read without the lock in canSign and sign, hence volatile; null means unknown and blocks
     * both pairing and signing until a poll reports a firmware revision.
     */
    private volatile @Nullable Integer firmwareVersion;
    /**
     * Non-null only while an attempt is active; callbacks compare their own attempt against it to
     * detect that they were superseded or cancelled.
     */
    private @Nullable NetcomPairing pairing;
    private @Nullable ScheduledFuture<?> pairingTask;
    private @Nullable ScheduledFuture<?> pairingTimeout;
    /**
     * Text returned by pairingStatus; it holds a progress value during an attempt and the terminal
     * outcome afterwards.
     */
    private String pairingResult = "IDLE";
    /**
     * Set once a lock command is accepted, so that a poll still showing locking in progress with
     * locked false does not overwrite the optimistic ON state.
     */
    private boolean lockPending;

    public VeluxActiveGatewayHandler(Bridge thing, SigningKeyStore signingKeys) {
        super(thing);
        this.signingKeys = signingKeys;
    }

    @Override
    public void initialize() {
        // Reset under the lock before the parent initializes, so no attempt from a previous
        // lifecycle survives and firmware must be learned again from a fresh poll.
        synchronized (this) {
            finishPairing("CANCELLED");
            firmwareVersion = null;
            lockPending = false;
            pairingResult = "IDLE";
        }
        super.initialize();
    }

    /// Starts local pairing with the gateway at the given LAN address, once the cloud key
    /// retrieval has been accepted.
    ///
    public String pair(String host) {
        // Captured once so the key request, the polling and the status checks are all tied to this
        // context; callbacks drop their work when isRequestContextCurrent rejects it.
        ModuleRequestContext requestContext = captureRequestContext();
        VeluxActiveAccountHandler account = account();

        NetcomPairing attempt;
        synchronized (this) {
            // Only one attempt may run at a time; a second call reports the running one instead of
            // replacing it.
            if (pairing != null) {
                return "IN_PROGRESS";
            }
            if (requestContext == null || account == null || requestContext.homeId().isBlank() ||
                    !isRequestContextCurrent(requestContext) || getThing().getStatus() != ThingStatus.ONLINE) {
                return "UNAVAILABLE: Gateway must be online with a resolved home.";
            }

            Integer firmware = firmwareVersion;
            // For example, firmware 26 is refused, while 27 or higher may pair.
            if (firmware == null || firmware < MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING) {
                return "UNAVAILABLE: Signing firmware support is unknown or unavailable.";
            }

            try {
                // The trimmed host is handed to NetcomPairing, and an IOException from it is
                // reported as an invalid address before any state changes.
                attempt = new NetcomPairing(host.trim());
            } catch (IOException e) {
                return "INVALID_ADDRESS: Supply the gateway's LAN IP address.";
            }

            // The attempt is published before the timeout is scheduled, and the timeout acts only
            // if that same attempt is still active when it fires.
            pairing = attempt;
            pairingResult = "STARTING";
            // Abandon the attempt after 60 seconds.
            pairingTimeout = scheduler.schedule(() -> {
                synchronized (VeluxActiveGatewayHandler.this) {
                    if (attempt.equals(pairing)) {
                        finishPairing("TIMED_OUT: Press the gateway button and try again.");
                    }
                }
            }, 60, TimeUnit.SECONDS);
        }

        // Called outside the lock. On success the status moves to WAITING_FOR_BUTTON and polling
        // starts with no delay, but only if neither the attempt nor the context has gone stale; on
        // failure the attempt ends as FAILED.
        account.retrieveKey(requestContext, () -> {
            synchronized (VeluxActiveGatewayHandler.this) {
                if (attempt.equals(pairing) && isRequestContextCurrent(requestContext)) {
                    pairingResult = "WAITING_FOR_BUTTON";
                    schedulePairing(requestContext, attempt, 0);
                }
            }
        }, () -> {
            synchronized (VeluxActiveGatewayHandler.this) {
                if (attempt.equals(pairing)) {
                    finishPairing("FAILED: Cloud key retrieval was not accepted.");
                }
            }
        });
        // Returns as soon as the key request is sent; the outcome is read later through
        // pairingStatus.
        return "STARTED: Press the gateway button, then check pairingStatus().";
    }

    public synchronized String pairingStatus() {
        ModuleRequestContext requestContext = captureRequestContext();
        // After initialize resets the result to IDLE, a gateway that already has a stored key
        // still reports PAIRED.
        if ("IDLE".equals(pairingResult) && requestContext != null &&
                signingKeys.contains(requestContext.moduleId())) {
            return "PAIRED";
        }
        return pairingResult;
    }

    /// Polls the gateway while the button window is open.
    /// Successful pairing stores the obtained key. Terminal outcomes close the pairing exchange.
    ///
    /// @param requestContext request authority captured with the key request.
    /// @param attempt one-use pairing exchange.
    /// @param delay delay in seconds before the attempt.
    private void schedulePairing(ModuleRequestContext requestContext, NetcomPairing attempt, int delay) {
        // Runs on the named pairing pool; pairingTask is overwritten on each retry, so
        // finishPairing always cancels the latest scheduled step.
        pairingTask = ThreadPoolManager.getScheduledPool("veluxactive-pairing").schedule(() -> {
            try {
                // The long-running socket attempt occurs outside the handler lock.
                SigningKey key = attempt.attempt();
                synchronized (VeluxActiveGatewayHandler.this) {
                    // If the attempt was finished meanwhile, for example by the timeout or
                    // dispose, the result is discarded and no key is stored.
                    if (!attempt.equals(pairing)) {
                        return;
                    }
                    // A context change or an offline gateway ends the attempt rather than storing
                    // a key for a stale context.
                    if (!isRequestContextCurrent(requestContext) || getThing().getStatus() != ThingStatus.ONLINE) {
                        finishPairing("CANCELLED");
                        return;
                    }
                    if (key != null) {
                        // Store only once the pairing exchange yields a key.
                        signingKeys.put(requestContext.moduleId(), key);
                        finishPairing("PAIRED");
                    } else if (attempt.expired()) {
                        finishPairing("TIMED_OUT");
                    } else {
                        // Retries after 1 second, so the chain continues until a key arrives, the
                        // attempt expires, it fails, or the 60-second timeout fires.
                        schedulePairing(requestContext, attempt, 1);
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                synchronized (VeluxActiveGatewayHandler.this) {
                    if (attempt.equals(pairing)) {
                        finishPairing("FAILED: Local gateway pairing failed. " +
                                "Check the address and button, then try again.");
                    }
                }
            } catch (RuntimeException e) {
                // Other runtime failures report a credential failure, and only the exception class
                // name is logged.
                synchronized (VeluxActiveGatewayHandler.this) {
                    if (attempt.equals(pairing)) {
                        finishPairing("FAILED: Could not retain gateway credentials.");
                    }
                }
                logger.debug("Gateway pairing failed unexpectedly ({})", e.getClass().getSimpleName());
            }
        }, delay, TimeUnit.SECONDS);
    }

    /// Stops any running pairing attempt and records its result.
    private void finishPairing(String result) {
        // Callers hold the monitor. Scheduled tasks are cancelled without interruption, so an
        // in-flight attempt finishes, sees that pairing no longer matches, and returns.
        NetcomPairing attempt = pairing;
        pairing = null;
        ScheduledFuture<?> task = pairingTask;
        pairingTask = null;
        if (task != null) {
            task.cancel(false);
        }
        ScheduledFuture<?> timeout = pairingTimeout;
        pairingTimeout = null;
        if (timeout != null) {
            timeout.cancel(false);
        }
        // The result is recorded only when an attempt was active, so later CANCELLED calls, such
        // as from dispose after a success, keep the last outcome.
        if (attempt != null) {
            attempt.close();
            pairingResult = result;
        }
    }

    // region Signing primitives

    /// Determines if this gateway is available to sign any downstream calls.
    boolean canSign() {
        // All conditions must hold; for example, an online gateway on firmware 60 with no stored
        // key returns false.
        ModuleRequestContext requestContext = captureRequestContext();
        Integer firmware = firmwareVersion;
        return requestContext != null && getThing().getStatus() == ThingStatus.ONLINE && firmware != null &&
                firmware >= MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING &&
                signingKeys.contains(requestContext.moduleId());
    }

    /// Generates a cryptographic signature for the provided field and value.
    ///
    /// @param serverTime server time for the request.
    /// @return A Map containing the generated signature data.
    Map<String, Object> sign(ModuleRequestContext requestContext, String moduleId, String field, Object value,
            long serverTime) throws ApiException {
        // Firmware 27 through 59 signs without a nonce, and 60 or higher signs with a nonce. A
        // stale context or unknown or older firmware throws ApiException.
        Integer firmware = firmwareVersion;
        if (!isRequestContextCurrent(requestContext) || firmware == null ||
                firmware < MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING) {
            throw new ApiException("Gateway signing support is unavailable.");
        }
        return signingKeys.sign(requestContext.moduleId(), moduleId, field, value, serverTime,
                firmware >= MINIMUM_FIRMWARE_VERSION_REQUIRED_FOR_SIGNING_WITH_NONCE);
    }
    // endregion

    @Override
    public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
        // A bridge status change cancels pairing and any pending lock before the parent updates
        // the status.
        synchronized (this) {
            lockPending = false;
            finishPairing("CANCELLED");
        }
        super.bridgeStatusChanged(bridgeStatusInfo);
    }

    @Override
    public synchronized void dispose() {
        finishPairing("CANCELLED");
        super.dispose();
    }

    @Override
    public synchronized void handleRemoval() {
        finishPairing("CANCELLED");
        // Deletes the stored key for the configured module id; a blank id skips removal.
        String moduleId = getConfigAs(VeluxActiveModuleConfiguration.class).moduleId;
        if (!moduleId.isBlank()) {
            signingKeys.remove(moduleId);
        }
        super.handleRemoval();
    }

    @Override
    public Bridge getThing() {
        // The cast holds because the constructor only accepts a Bridge.
        return (Bridge) super.getThing();
    }

    @Override
    protected BridgeBuilder editThing() {
        // Copies every field into a BridgeBuilder, so edited things remain bridges.
        return BridgeBuilder.create(thing.getThingTypeUID(), thing.getUID())
                .withBridge(thing.getBridgeUID())
                .withChannels(thing.getChannels()).withConfiguration(thing.getConfiguration())
                .withLabel(thing.getLabel())
                .withLocation(thing.getLocation()).withProperties(thing.getProperties())
                .withSemanticEquipmentTag(thing.getSemanticEquipmentTag());
    }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        return Set.of(VeluxActiveGatewayDiscoveryService.class, VeluxActivePairingActions.class);
    }

    /// Supplies targeted gateway children from the shared home snapshot.
    ///
    public void discover(Consumer<List<ModuleInfo>> consumer) {
        ModuleRequestContext requestContext = captureRequestContext();
        VeluxActiveAccountHandler account = account();
        if (requestContext != null && account != null) {
            // Keeps only modules in the captured home whose bridgeId is this gateway. The consumer
            // is never called if there is no context or account, or if the context changes before
            // the callback runs.
            account.discover(modules -> {
                if (isRequestContextCurrent(requestContext)) {
                    consumer.accept(modules.stream()
                            .filter(module -> requestContext.homeId().equals(module.homeId()) &&
                                    requestContext.moduleId().equals(module.bridgeId()))
                            .toList());
                }
            });
        }
    }

    @Override
    public void childHandlerInitialized(ThingHandler childHandler, Thing childThing) {
        // Adding or removing a child triggers a poll so the children receive state.
        VeluxActiveAccountHandler account = account();
        if (account != null) {
            account.requestPoll();
        }
    }

    @Override
    public void childHandlerDisposed(ThingHandler childHandler, Thing childThing) {
        VeluxActiveAccountHandler account = account();
        if (account != null) {
            account.requestPoll();
        }
    }

    // region Channel handlers / Thing state updating

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        ModuleRequestContext requestContext = captureRequestContext();
        if (requestContext == null) {
            return;
        }
        VeluxActiveAccountHandler account = account();
        if (account == null) {
            return;
        }
        // REFRESH polls. On the locked channel, ON locks and OFF unlocks only when canSign holds;
        // all other commands and channels are ignored.
        if (command == RefreshType.REFRESH) {
            account.requestPoll();
        } else if ("locked".equals(channelUID.getId())) {
            if (command == OnOffType.ON) {
                account.lock(requestContext);
            } else if (command == OnOffType.OFF) {
                if (canSign()) {
                    account.unlock(requestContext);
                } else {
                    logger.warn("Pair the gateway before unlocking {}", getThing().getUID());
                }
            }
        }
    }

    /**
     * A blank home id clears state and marks the gateway offline; a changed home cancels pairing
     * and clears state; an unchanged home does nothing.
     */
    synchronized void homeResolved(boolean homeChanged) {
        ModuleRequestContext requestContext = captureRequestContext();
        if (requestContext == null || !isRequestContextCurrent(requestContext)) {
            return;
        }
        if (requestContext.homeId().isBlank()) {
            clearState();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                    "@text/offline.comm-error.gateway.home-unresolved");
        } else if (homeChanged) {
            finishPairing("CANCELLED");
            clearState();
        }
    }

    // region Poll Response
    @Override
    synchronized void update(ModuleRequestContext requestContext, HomeStatus status) {
        if (!isRequestContextCurrent(requestContext)) {
            return;
        }
        ModuleError error = status.error(requestContext.moduleId());
        Module module = status.module(requestContext.moduleId());
        // Error code "6" is reported as unreachable; other errors as a status error.
        if (error != null || module != null && Boolean.FALSE.equals(module.reachable)) {
            finishPairing("CANCELLED");
            clearState();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                    error == null || Integer.valueOf(6).equals(error.code) ? "@text/offline.comm-error.gateway.unreachable" : "@text/offline.comm-error.gateway.status-error");
            return;
        }

        if (module == null) {
            missingStatus("@text/status.gateway.missing");
            return;
        }

        Map<String, String> properties = editProperties();
        Integer firmware = module.firmwareRevisionNetatmo;
        Integer hardware = module.hardwareVersion;
        if (firmware != null) {
            properties.put(Thing.PROPERTY_FIRMWARE_VERSION, firmware.toString());
            // When the snapshot omits the firmware revision, the previously learned version is
            // kept.
            firmwareVersion = firmware;
        }
        if (hardware != null) {
            properties.put(Thing.PROPERTY_HARDWARE_VERSION, hardware.toString());
        }
        updateProperties(properties);

        // Accepted lock commands can be complete before Velux updates its snapshot.
        Boolean locked = module.locked;
        Boolean locking = module.locking;
        // Publishing is skipped only while a lock is pending and the snapshot shows locking true
        // with locked false. For example, after lockAccepted a poll with locking=true and
        // locked=false leaves ON, and the next poll with locked=true publishes it and clears the
        // flag.
        if (!lockPending || !Boolean.TRUE.equals(locking) || !Boolean.FALSE.equals(locked)) {
            lockPending = false;
            updateState("locked",
                    locked == null ? UnDefType.UNDEF : OnOffType.from(locked));
        }

        Long lastSeen = module.lastSeen;
        // lastSeen is in epoch seconds.
        try {
            updateState("last-seen",
                    lastSeen == null ? UnDefType.UNDEF
                            : new DateTimeType(Instant.ofEpochSecond(lastSeen)));
        } catch (DateTimeException e) {
            // Out-of-range LastSeen values leave the channel undefined.
            updateState("last-seen", UnDefType.UNDEF);
        }

        // ONLINE is set only after properties and channels have been refreshed.
        updateStatus(ThingStatus.ONLINE);
    }
    // endregion

    synchronized void lockAccepted(ModuleRequestContext requestContext) {
        // Shows ON optimistically and protects it from lagging snapshots through lockPending.
        if (isRequestContextCurrent(requestContext)) {
            lockPending = true;
            updateState("locked", OnOffType.ON);
        }
    }

    @Override
    synchronized void failed(ModuleRequestContext requestContext, @Nullable String errorKey) {
        // Pairing is cancelled only for the current context, while the parent handles the failure
        // in every case.
        if (isRequestContextCurrent(requestContext)) {
            finishPairing("CANCELLED");
        }
        super.failed(requestContext, errorKey);
    }

    synchronized void unlockAccepted(ModuleRequestContext requestContext) {
        if (isRequestContextCurrent(requestContext)) {
            // Clearing the flag lets the next poll publish its locked value directly.
            lockPending = false;
            updateState("locked", OnOffType.OFF);
        }
    }

    @Override
    protected void clearState() {
        // Leaves firmwareVersion and pairing untouched; callers that need them reset must do so
        // themselves.
        lockPending = false;
        updateState("locked", UnDefType.UNDEF);
        updateState("last-seen", UnDefType.UNDEF);
    }
    // endregion
}
