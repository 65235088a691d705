/*
 * Drives one device thing. Whenever the bridge is or becomes online, initializeDevice runs on the
 * scheduler: it builds the wrapper through deviceSupplier, reads the identity, lets the wrapper
 * configure the device and aligns the thing's channels. Only then does it publish the wrapper in
 * device and go online. Commands and refreshes go only to a published wrapper, and the bridge
 * going offline disposes it. initializeDevice and disposeDevice are synchronized on the handler,
 * so setup and teardown never overlap.
 */
package org.openhab.binding.tinkerforge.internal.handler;

import com.tinkerforge.Device;
import com.tinkerforge.IPConnection;
import com.tinkerforge.TinkerforgeException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.tinkerforge.internal.device.DeviceWrapper;
import org.openhab.binding.tinkerforge.internal.device.SetterRefresh;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingStatusInfo;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device behind the brick daemon bridge: once the bridge is online it creates the device's wrapper on the
 * bridge's connection (the device uid from the thing's "uid" parameter), checks the device's identity and lets the
 * wrapper configure it.
 */
@NonNullByDefault
public class DeviceHandler extends BaseThingHandler {
    private final Logger logger = LoggerFactory.getLogger(DeviceHandler.class);
    /**
     * Called with the uid and the bridge's connection; the factory passes a lambda over
     * DeviceWrapperFactory.createDevice.
     */
    private final BiFunction<String, IPConnection, DeviceWrapper> deviceSupplier;
    private final Class<? extends ThingHandlerService> actionsClass;
    /**
     * Null until initializeDevice succeeds and again after disposeDevice. Readers copy it to a
     * local first, because it can change between two reads.
     */
    private @Nullable DeviceWrapper device;

    public DeviceHandler(Thing thing, BiFunction<String, IPConnection, DeviceWrapper> deviceSupplier,
            Class<? extends ThingHandlerService> actionsClass) {
        super(thing);
        this.deviceSupplier = deviceSupplier;
        this.actionsClass = actionsClass;
    }

    @Override
    public void initialize() {
        Bridge bridge = getBridge();
        // A missing bridge, or one whose handler is of another type, is reported as a
        // configuration error.
        if (bridge == null || !(bridge.getHandler() instanceof BrickDaemonHandler)) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "No brick daemon bridge");
        } else if (bridge.getStatus() == ThingStatus.ONLINE) {
            // Device setup talks to the hardware, so it runs on the scheduler instead of the
            // thread that calls initialize.
            scheduler.execute(this::initializeDevice);
        } else {
            // bridgeStatusChanged starts the setup once the bridge comes online.
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
        }
    }

    @Override
    public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
        if (bridgeStatusInfo.getStatus() == ThingStatus.ONLINE) {
            scheduler.execute(this::initializeDevice);
        } else {
            // Dropping the wrapper lets the next ONLINE build a fresh one; otherwise the device !=
            // null guard in initializeDevice would keep the old wrapper.
            disposeDevice();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
        }
    }

    private synchronized void initializeDevice() {
        Bridge bridge = getBridge();
        // An existing wrapper means setup already succeeded, so a repeated ONLINE is ignored. The
        // pattern variable binds the bridge handler for getIpcon.
        if (device != null || bridge == null || !(bridge.getHandler() instanceof BrickDaemonHandler brickd)) {
            return;
        }
        // The value is read as Object and turned into a string with toString, so a non-string uid
        // is passed on in its string form.
        Object uid = getConfig().get("uid");
        if (uid == null) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "No device uid configured");
            return;
        }
        DeviceWrapper dev;
        try {
            // The IllegalArgumentException caught below is how createDevice passes on the
            // library's refusal of a uid.
            dev = deviceSupplier.apply(uid.toString(), brickd.getIpcon());
        } catch (IllegalArgumentException e) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, e.getMessage());
            return;
        }
        try {
            // Fails with a timeout where no device has the uid, and names the device found where it is another.
            ((Device) dev).getIdentity();
            // The wrapper is configured only after the identity read has succeeded. The method
            // references give it this handler's getChannelConfig, updateState and triggerChannel.
            dev.initialize(getConfig(), this::getChannelConfig, this::updateState, this::triggerChannel, scheduler,
                    this);
            updateChannels(dev.getEnabledChannels(getConfig()));
            // Published only after every step above has succeeded, so handleCommand never sees a
            // half-configured wrapper.
            device = dev;
            updateStatus(ThingStatus.ONLINE);
        } catch (TinkerforgeException e) {
            logger.debug("Initializing {} failed", uid, e);
            // The failed wrapper is not kept and device stays null, so a later bridge ONLINE
            // builds a new one.
            dev.cancelManualUpdates();
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.getMessage());
        }
    }

    /**
     * Gives the thing the channels its device reports enabled, keeping those it has.
     */
    private void updateChannels(List<String> enabled) {
        // Compares the ids in order. For example, enabled [BrickletLEDStripFrameStarted] against
        // no channels on the thing differs and triggers a rebuild; equal lists leave the thing
        // untouched and skip updateThing.
        if (!enabled.equals(thing.getChannels().stream().map(channel -> channel.getUID().getId()).toList())) {
            // A channel that already exists is reused with its configuration, a new id gets a bare
            // channel, and ids not in enabled are dropped.
            List<Channel> channels = enabled.stream().map(id -> Objects.requireNonNullElseGet(thing.getChannel(id),
                    () -> new Channel(new ChannelUID(thing.getUID(), id)))).toList();
            updateThing(editThing().withoutChannels(thing.getChannels()).withChannels(channels).build());
        }
    }

    private Configuration getChannelConfig(String channelId) {
        Channel channel = thing.getChannel(channelId);
        // An unknown channel id gives an empty Configuration, so wrappers never receive null.
        return channel == null ? new Configuration() : channel.getConfiguration();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // A local copy, so a disposeDevice running meanwhile does not change the wrapper that this
        // call uses.
        DeviceWrapper dev = device;
        if (dev == null) {
            return;
        }
        String channel = channelUID.getId();
        try {
            // REFRESH is answered by reading the channel and is never passed to the wrapper's
            // handleCommand.
            if (command instanceof RefreshType) {
                refresh(dev, channel);
                return;
            }
            List<SetterRefresh> refreshs = dev.handleCommand(getConfig(), getChannelConfig(channel), channel, command);
            for (SetterRefresh r : refreshs) {
                // Each entry refreshes its channel after its delay; for example,
                // SetterRefresh("x", 100) reads channel x 100 ms after the command, through the
                // same wrapper that took the command.
                scheduler.schedule(() -> refresh(dev, r.channel), r.delay, TimeUnit.MILLISECONDS);
            }
        } catch (TinkerforgeException e) {
            logger.debug("Command {} to {} failed", command, channelUID, e);
            // A failed command puts the thing offline with the library's message, while device
            // stays set.
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.getMessage());
        }
    }

    /**
     * Serves both REFRESH commands and the delayed refreshes scheduled after setters.
     */
    private void refresh(DeviceWrapper dev, String channel) {
        try {
            dev.refreshValue(channel, getConfig(), getChannelConfig(channel), this::updateState,
                    this::triggerChannel);
        } catch (TinkerforgeException e) {
            logger.debug("Refreshing {} failed", channel, e);
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.getMessage());
        }
    }

    private synchronized void disposeDevice() {
        DeviceWrapper dev = device;
        // Cleared before teardown starts, so handleCommand stops reaching the wrapper while it is
        // being disposed.
        device = null;
        if (dev == null) {
            return;
        }
        // Pending futures are cancelled before the wrapper removes its listeners.
        dev.cancelManualUpdates();
        try {
            dev.dispose(getConfig());
        } catch (TinkerforgeException e) {
            // A failure is only logged, and the wrapper is still dropped.
            logger.debug("Disposing {} failed", thing.getUID(), e);
        }
    }

    @Override
    public void dispose() {
        disposeDevice();
    }

    /**
     * The device the rule actions call, or null while it is not initialized.
     */
    public @Nullable Device getDevice() {
        // The cast relies on the wrapper also being a library Device, as BrickletLEDStripWrapper
        // extends BrickletLEDStrip; initializeDevice makes the same cast for getIdentity.
        return (Device) device;
    }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        // The one actions class comes from the device's DeviceInfo through the factory.
        return List.of(actionsClass);
    }
}
