/*
 * Adapts the library's LED strip device to the DeviceWrapper contract that DeviceHandler drives.
 * Through static methods that TinkerforgeThingTypeProvider calls reflectively, it also supplies
 * its thing type, its one trigger channel type and its config description. initialize pushes the
 * thing configuration to the device setter by setter and, when the option is on, adds a frame
 * rendered listener that fires the trigger channel. Each listener passes through reg, so dispose
 * can take it off again. No channel carries state, so refresh requests and commands are only
 * logged.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.BrickletLEDStrip;
import com.tinkerforge.IPConnection;
import com.tinkerforge.TinkerforgeException;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.ConfigDescription;
import org.openhab.core.config.core.ConfigDescriptionBuilder;
import org.openhab.core.config.core.ConfigDescriptionParameter;
import org.openhab.core.config.core.ConfigDescriptionParameterBuilder;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.config.core.ParameterOption;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.type.ChannelDefinitionBuilder;
import org.openhab.core.thing.type.ChannelType;
import org.openhab.core.thing.type.ChannelTypeBuilder;
import org.openhab.core.thing.type.ChannelTypeUID;
import org.openhab.core.thing.type.ThingType;
import org.openhab.core.thing.type.ThingTypeBuilder;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;
import org.openhab.binding.tinkerforge.internal.TinkerforgeBindingConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for Tinkerforge BrickletLEDStrip bindings device. The LEDs are driven through the rule actions;
 * the thing configuration sets the chip, the channel mapping, the frame duration and the clock frequency.
 */
@NonNullByDefault
public class BrickletLEDStripWrapper extends BrickletLEDStrip implements StandardFlashable, DeviceWrapper {
    /**
     * Listed in DeviceWrapperFactory.DEVICES. Its id, brickletledstrip, is both the thing type id
     * and the last part of the config description URI. The firmware version becomes a thing type
     * property, and the false flag marks it as not a co-processor device.
     */
    public static final DeviceInfo DEVICE_INFO = new DeviceInfo("LED Strip Bricklet", "brickletledstrip", 231,
            BrickletLEDStripWrapper.class, BrickletLEDStripActions.class, "2.0.6", false);

    /**
     * DeviceWrapperFactory.createDevice finds this constructor reflectively by its (String,
     * IPConnection) signature, so that signature has to stay. An IllegalArgumentException from the
     * library constructor reaches DeviceHandler as a configuration error.
     */
    public BrickletLEDStripWrapper(String uid, IPConnection ipcon) {
        super(uid, ipcon);
    }

    /**
     * Futures that cancelManualUpdates cancels. DeviceHandler calls it when initialization fails
     * and when the device is disposed.
     */
    private List<ScheduledFuture<?>> manualChannelUpdates = new ArrayList<>();
    /**
     * Each listener added through reg, paired with its remover, so dispose can remove all of them
     * from the device.
     */
    private List<ListenerReg<?>> listenerRegs = new ArrayList<>();

    @Override
    public void cancelManualUpdates() {
        // cancel(true) also interrupts a task that is already running. Cancelled futures stay in
        // the list, and cancelling one again has no effect.
        manualChannelUpdates.forEach(f -> f.cancel(true));
    }

    @Override
    public <T> T reg(T listener, Consumer<T> toRemove) {
        // Returning the same listener lets a registration be written inline, as in
        // addFrameRenderedListener(reg(...)).
        listenerRegs.add(new ListenerReg<>(listener, toRemove));
        return listener;
    }

    private final Logger logger = LoggerFactory.getLogger(BrickletLEDStripWrapper.class);

    @Override
    public void initialize(Configuration config, Function<String, Configuration> getChannelConfigFn,
            BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn,
            ScheduledExecutorService scheduler, BaseThingHandler handler) throws TinkerforgeException {
        // Makes every setter below wait for the device's reply, so a failure throws
        // TinkerforgeException here; DeviceHandler turns that into an offline status.
        setResponseExpectedAll(true);
        // The four setters below push chip type, channel mapping, frame duration and clock
        // frequency to the device in that order.
        BrickletLEDStripConfig cfg = config.as(BrickletLEDStripConfig.class);
        setChipType(cfg.chipType);
        // Narrowed with shortValue to the short parameter that the library's setter takes.
        setChannelMapping(cfg.channelMapping.shortValue());
        setFrameDuration(cfg.frameDuration);
        // The config description bounds this between 10000 and 2000000 Hz, but nothing in this
        // class clamps the value.
        setClockFrequency(cfg.clockFrequency);
        // The frame rendered callback marks the start of the next frame: the trigger carries the number of LEDs.
        if (cfg.enableFrameStartedChannel) {
            // The cast fixes reg's type parameter, so removeFrameRenderedListener fits as the
            // Consumer that removes it later. The event is the callback's length as a decimal
            // string, so a length of 30 triggers "30". The listener is added before the callback
            // is enabled, so the first events already have a receiver.
            addFrameRenderedListener(reg((FrameRenderedListener) length -> triggerChannelFn
                    .accept("BrickletLEDStripFrameStarted", String.valueOf(length)), this::removeFrameRenderedListener));
            enableFrameRenderedCallback();
        } else {
            // Disabled explicitly rather than left as the device has it, so turning the option off
            // takes effect on the device too.
            disableFrameRenderedCallback();
        }
    }

    @Override
    public void dispose(Configuration config) throws TinkerforgeException {
        // Every listener registered through reg is removed. The config argument is not used here.
        listenerRegs.forEach(ListenerReg::deregister);
    }

    /**
     * DeviceHandler compares this list with the thing's channels and rebuilds them when they
     * differ, so with the option off the thing ends up with no channels at all.
     */
    @Override
    public List<String> getEnabledChannels(Configuration config) throws TinkerforgeException {
        List<String> result = new ArrayList<>();
        if (config.as(BrickletLEDStripConfig.class).enableFrameStartedChannel) {
            result.add("BrickletLEDStripFrameStarted");
        }
        return result;
    }

    /**
     * Found by name and signature from TinkerforgeThingTypeProvider, which asks each wrapper in
     * turn. It matches on the id alone, not on the binding id.
     */
    public static @Nullable ChannelType getChannelType(ChannelTypeUID channelTypeUID) {
        switch (channelTypeUID.getId()) {
            case "BrickletLEDStripFrameStarted":
                return ChannelTypeBuilder
                        .trigger(new ChannelTypeUID("tinkerforge", "BrickletLEDStripFrameStarted"), "Frame Started")
                        .withDescription("Triggers when a new frame starts; the event is the number of LEDs of the frame before.")
                        .build();
            // Null tells the provider to ask the next wrapper.
            default:
                return null;
        }
    }

    /**
     * The provider calls this only with a UID whose id is this device's type. A new ThingType is
     * built on every call.
     */
    public static ThingType getThingType(ThingTypeUID thingTypeUID) {
        // A throwaway thing type is built only to read the properties that ThingTypeBuilder gives
        // by default; they are then copied into a map that can be changed.
        Map<String, String> thingTypeProperties = ThingTypeBuilder.instance(thingTypeUID, "unused").build()
                .getProperties();
        Map<String, String> props = new HashMap<>(thingTypeProperties);
        // A property of that name that is already present is kept.
        props.putIfAbsent("tinkerforge_minimum_firmware_version", DEVICE_INFO.minimumFWVersion);
        // Only the brick daemon bridge type is accepted as a bridge. The config description URI is
        // built as thing-type:tinkerforge plus the id; for brickletledstrip, that is the exact
        // string getConfigDescription matches below.
        return ThingTypeBuilder.instance(thingTypeUID, "Tinkerforge LED Strip Bricklet").isListed(false)
                .withSupportedBridgeTypeUIDs(
                        Arrays.asList(TinkerforgeBindingConstants.THING_TYPE_BRICK_DAEMON.toString()))
                .withConfigDescriptionURI(URI.create("thing-type:tinkerforge:" + thingTypeUID.getId()))
                .withDescription("Controls up to 320 RGB LEDs")
                .withChannelDefinitions(Arrays.asList(new ChannelDefinitionBuilder("BrickletLEDStripFrameStarted",
                        new ChannelTypeUID("tinkerforge", "BrickletLEDStripFrameStarted")).withLabel("Frame Started")
                        .build()))
                .withProperties(props).build();
    }

    public static @Nullable ConfigDescription getConfigDescription(URI uri) {
        // The match is on the whole URI string, so any other URI gets null and the provider moves
        // on to the next wrapper.
        switch (uri.toASCIIString()) {
            case "thing-type:tinkerforge:brickletledstrip":
                // The option values of chipType are the integers that initialize later hands to
                // setChipType. The defaults and bounds here only describe the parameters;
                // initialize reads the values back through the config class without checking them.
                return ConfigDescriptionBuilder.create(uri).withParameters(Arrays.asList(
                        ConfigDescriptionParameterBuilder.create("chipType", ConfigDescriptionParameter.Type.INTEGER)
                                .withDefault("2801").withLabel("Chip Type")
                                .withDescription("The type of the LED driver chip.").withLimitToOptions(true)
                                .withOptions(Arrays.asList(new ParameterOption("2801", "WS2801"),
                                        new ParameterOption("2811", "WS2811"), new ParameterOption("2812", "WS2812"),
                                        new ParameterOption("8806", "LPD8806"), new ParameterOption("102", "APA102")))
                                .build(),
                        ConfigDescriptionParameterBuilder
                                .create("channelMapping", ConfigDescriptionParameter.Type.INTEGER).withDefault("36")
                                .withLabel("Channel Mapping")
                                .withDescription("The order in which the LEDs take their colour channels, e.g. 6 for RGB or 36 for BGR.")
                                .withAdvanced(true).build(),
                        ConfigDescriptionParameterBuilder
                                .create("frameDuration", ConfigDescriptionParameter.Type.INTEGER).withDefault("1000")
                                .withLabel("Frame Duration").withUnit("ms")
                                .withDescription("The time in ms a frame is shown before the next one.")
                                .withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(65535)).build(),
                        ConfigDescriptionParameterBuilder
                                .create("clockFrequency", ConfigDescriptionParameter.Type.INTEGER)
                                .withDefault("1666666").withLabel("Clock Frequency").withUnit("Hz")
                                .withDescription("The frequency of the clock in Hz, between 10 kHz and 2 MHz.")
                                .withAdvanced(true).withMinimum(BigDecimal.valueOf(10000))
                                .withMaximum(BigDecimal.valueOf(2000000)).build(),
                        ConfigDescriptionParameterBuilder
                                .create("enableFrameStartedChannel", ConfigDescriptionParameter.Type.BOOLEAN)
                                .withDefault("false").withLabel("Enable Frame Started Channel")
                                .withDescription("Triggers the frame started channel at the start of each frame.")
                                .build()))
                        .build();
            default:
                return null;
        }
    }

    /**
     * No channel holds a state.
     */
    @Override
    public void refreshValue(String channel, Configuration config, Configuration channelConfig,
            BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn)
            throws TinkerforgeException {
        // Every id lands here, including the trigger channel's, because there is no state to read.
        logger.warn("Refresh for unknown channel {}", channel);
    }

    @Override
    public List<SetterRefresh> handleCommand(Configuration config, Configuration channelConfig, String channel,
            Command command) throws TinkerforgeException {
        // The empty list means DeviceHandler schedules no follow-up refresh.
        logger.warn("Command for unknown channel {}", channel);
        return Collections.emptyList();
    }
}
