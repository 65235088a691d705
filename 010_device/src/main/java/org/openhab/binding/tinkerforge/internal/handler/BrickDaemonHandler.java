/*
 * Manages the single IPConnection for the bridge. initialize adds the status listeners and
 * schedules the first connect on the scheduler, and a failed connect schedules itself again. The
 * listeners set the bridge's status, which DeviceHandler.bridgeStatusChanged follows to build or
 * drop its wrapper. Device handlers reach the connection through getIpcon, and dispose cancels a
 * pending connect, removes the listeners and disconnects.
 */
package org.openhab.binding.tinkerforge.internal.handler;

import com.tinkerforge.IPConnection;
import com.tinkerforge.NotConnectedException;
import com.tinkerforge.TinkerforgeException;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The brick daemon bridge: it owns the connection its devices talk over. The library reconnects on its own once
 * connected; a first connection that fails is tried again every {@link #RETRY_SECONDS} seconds.
 */
@NonNullByDefault
public class BrickDaemonHandler extends BaseBridgeHandler {
    private static final int RETRY_SECONDS = 10;

    private final Logger logger = LoggerFactory.getLogger(BrickDaemonHandler.class);
    private final IPConnection ipcon = new IPConnection();
    /**
     * Kept in fields so dispose removes the same instances that initialize added.
     */
    private final IPConnection.ConnectedListener connectedListener = reason -> updateStatus(ThingStatus.ONLINE);
    private final IPConnection.DisconnectedListener disconnectedListener = reason -> updateStatus(
            ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, "Connection to the brick daemon lost");
    private @Nullable ScheduledFuture<?> connectJob;

    public BrickDaemonHandler(Bridge bridge) {
        super(bridge);
    }

    @Override
    public void initialize() {
        // The status stays UNKNOWN until the connected listener or a failed connect sets it.
        updateStatus(ThingStatus.UNKNOWN);
        ipcon.addConnectedListener(connectedListener);
        ipcon.addDisconnectedListener(disconnectedListener);
        // A delay of 0 runs the connect at once, but on the scheduler instead of the thread that
        // called initialize.
        connectJob = scheduler.schedule(this::connect, 0, TimeUnit.SECONDS);
    }

    private void connect() {
        BrickDaemonConfig cfg = getConfigAs(BrickDaemonConfig.class);
        try {
            ipcon.connect(cfg.host, cfg.port);
        } catch (TinkerforgeException e) {
            logger.debug("Connecting to {}:{} failed", cfg.host, cfg.port, e);
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                    "Cannot connect to " + cfg.host + ":" + cfg.port + ": " + e.getMessage());
            // connectJob always holds the latest scheduled attempt, so dispose cancels whichever
            // one is pending.
            connectJob = scheduler.schedule(this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Commands are ignored.
     */
    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
    }

    /**
     * Every device handler on this bridge gets the same instance for the whole life of this
     * handler.
     */
    public IPConnection getIpcon() {
        return ipcon;
    }

    @Override
    public void dispose() {
        ScheduledFuture<?> job = connectJob;
        if (job != null) {
            // cancel(true) also interrupts a connect that is already running.
            job.cancel(true);
        }
        ipcon.removeConnectedListener(connectedListener);
        ipcon.removeDisconnectedListener(disconnectedListener);
        try {
            // After a connect that never succeeded, disconnect throws NotConnectedException, which
            // is swallowed so dispose still completes.
            ipcon.disconnect();
        } catch (NotConnectedException e) {
            // never connected
        }
    }
}
