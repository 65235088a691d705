/*
 * Connects a Tinkerforge barometer device to an openHAB thing with two read-only channels, air
 * pressure and relative altitude. The static methods describe the thing type, the channel types
 * and the configuration forms. initialize pushes the thing configuration to the device, attaches
 * callback listeners and starts periodic callbacks, whose raw integers are scaled into
 * QuantityType states. Listeners added through reg are kept in listenerRegs so that dispose can
 * remove them and stop the callbacks, while refreshValue polls the same values on demand and
 * handleCommand accepts no command.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.BrickletBarometer;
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
import org.openhab.core.config.core.ConfigDescriptionParameterGroup;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.config.core.ParameterOption;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.type.ChannelDefinitionBuilder;
import org.openhab.core.thing.type.ChannelType;
import org.openhab.core.thing.type.ChannelTypeBuilder;
import org.openhab.core.thing.type.ChannelTypeUID;
import org.openhab.core.thing.type.StateChannelTypeBuilder;
import org.openhab.core.thing.type.ThingType;
import org.openhab.core.thing.type.ThingTypeBuilder;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;
import org.openhab.core.types.StateDescriptionFragmentBuilder;
import org.openhab.binding.tinkerforge.internal.TinkerforgeBindingConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
@NonNullByDefault
public
class BrickletBarometerWrapper extends BrickletBarometer implements StandardFlashable, DeviceWrapper {
    /**
     * Static descriptor for this device; getThingType copies its minimumFWVersion into the thing
     * type properties.
     */
    public final static DeviceInfo DEVICE_INFO =
            new DeviceInfo("Barometer Bricklet",
                           "brickletbarometer",
                           221,
                           BrickletBarometerWrapper.class,
                           BrickletBarometerActions.class,
                           "2.0.3",
                           false);


    /**
     * Only passes the uid and connection to the device class; no device call happens until
     * initialize.
     */
    public BrickletBarometerWrapper(String uid, IPConnection ipcon) {
        super(uid, ipcon);
    }

    /**
     * Futures for manually scheduled channel updates, cancelled together by cancelManualUpdates.
     */
    private List<ScheduledFuture<?>> manualChannelUpdates = new ArrayList<>();

    /**
     * Each entry pairs a listener with the callback that removes it, so dispose can undo every
     * registration made through reg.
     */
    private List<ListenerReg<?>> listenerRegs = new ArrayList<>();

    @Override
    public void cancelManualUpdates() {
        // cancel(true) also interrupts tasks already running; on an empty list nothing happens,
        // and the list itself is not cleared.
        manualChannelUpdates.forEach(f -> f.cancel(true));
    }

    @Override
    public <T> T reg(T listener, Consumer<T> toRemove) {
        // Java evaluates this call as an argument before the add...Listener call runs, so the
        // registration is recorded even if adding then throws, and dispose will still call the
        // removal callback for it.
        listenerRegs.add(new ListenerReg<>(listener, toRemove));
        return listener;
    }

    private final Logger logger = LoggerFactory.getLogger(BrickletBarometerWrapper.class);

    @Override
    public void initialize(Configuration config,
                           Function<String, Configuration> getChannelConfigFn,
                           BiConsumer<String, State> updateStateFn,
                           BiConsumer<String, String> triggerChannelFn,
                           ScheduledExecutorService scheduler,
                           BaseThingHandler handler)
                                   throws TinkerforgeException {
        // Set before any setter below, so the setters wait for the device's acknowledgement and a
        // failed call surfaces as a TinkerforgeException from initialize.
        setResponseExpectedAll(true);
        // The lambdas below capture this one snapshot of the thing configuration.
        BrickletBarometerConfig cfg = config.as(BrickletBarometerConfig.class);

        // Callback values pass through the Callback0 transforms and are published under the same
        // channel ids that getEnabledChannels and getThingType use.
        addAirPressureListener(reg((AirPressureListener)(airPressure) -> updateStateFn.accept("BrickletBarometerAirPressure", transformBrickletBarometerAirPressureCallback0(airPressure, cfg)),
                this::removeAirPressureListener));

        addAltitudeListener(reg((AltitudeListener)(altitude) -> updateStateFn.accept("BrickletBarometerAltitude", transformBrickletBarometerAltitudeCallback0(altitude, cfg)),
                this::removeAltitudeListener));


        // The form value is in hPa and the device is given thousandths of it, for example 1013.25
        // × 1000 = 1013250; intValue drops digits beyond the third decimal, so 1013.2505 also
        // becomes 1013250.
        setReferenceAirPressure((cfg.referenceAirPressure.multiply(new BigDecimal(1000))).intValue());

        // The narrowing to short holds the values, because the form limits them to at most 25, 10
        // and 255.
        setAveraging(cfg.pressureMovingAverageLength.shortValue(), cfg.pressureAverageLength.shortValue(), cfg.temperatureAverageLength.shortValue());

        // The form restricts this to the options 0 and 1.
        setI2CMode(cfg.i2cMode.shortValue());

        {
            // Each channel has its own configuration, looked up by channel id, and its
            // updateInterval is in milliseconds.
            BrickletBarometerAirPressureConfig channelCfg = getChannelConfigFn.apply("BrickletBarometerAirPressure").as(BrickletBarometerAirPressureConfig.class);
            // The callback period is set after both listeners are attached, so the first callbacks
            // already find a listener.
            setAirPressureCallbackPeriod(channelCfg.updateInterval.intValue());
            // The threshold is written with fixed arguments on every initialize, whatever the
            // configuration holds.
            setAirPressureCallbackThreshold('x', 0, 0);
        }
        {
            BrickletBarometerAltitudeConfig channelCfg = getChannelConfigFn.apply("BrickletBarometerAltitude").as(BrickletBarometerAltitudeConfig.class);
            setAltitudeCallbackPeriod(channelCfg.updateInterval.intValue());
            // Same steps as for air pressure, using the altitude channel's own interval.
            setAltitudeCallbackThreshold('x', 0, 0);
        }
    }

    @Override
    public void dispose(Configuration config)
            throws TinkerforgeException {
        // Listeners are removed before the periods are zeroed.
        listenerRegs.forEach(reg -> reg.deregister());
        // According to the form text, a period of 0 disables automatic updates, which stops the
        // device callbacks for both channels.
        setAirPressureCallbackPeriod(0);
        setAltitudeCallbackPeriod(0);
    }

    @Override
    public List<String> getEnabledChannels(Configuration config)
            throws TinkerforgeException {
        // Builds a new list on each call, and it always holds both channels whatever the
        // configuration says.
        List<String> result = new ArrayList<>();
        result.add("BrickletBarometerAirPressure");
        result.add("BrickletBarometerAltitude");
        return result;
    }

    /**
     * Builds the channel type for the two known ids and returns null for any other id.
     */
    public static @Nullable ChannelType getChannelType(ChannelTypeUID channelTypeUID) {
        switch (channelTypeUID.getId()) {
        case "BrickletBarometerAirPressure": {
            StateChannelTypeBuilder t = ChannelTypeBuilder
                    .state(new ChannelTypeUID("tinkerforge", "BrickletBarometerAirPressure"), "Air Pressure", "Number:Pressure")
                    .withConfigDescriptionURI(URI.create("channel-type:tinkerforge:BrickletBarometerAirPressure"))
                    .withDescription("The measured air pressure");
            // The step of 0.000001 bar matches one raw unit, because the transforms divide by
            // 1000000; the range is 0.01 to 1.2 bar, and six decimals show the full resolution.
            t = t.withStateDescription(StateDescriptionFragmentBuilder.create().withMinimum(BigDecimal.valueOf(0.01)).withMaximum(BigDecimal.valueOf(1.2)).withStep(BigDecimal.valueOf(0.000001)).withPattern("%.6f %unit%").withReadOnly(true).build().toStateDescription());
            return t.build();
        }
        case "BrickletBarometerAltitude": {
            StateChannelTypeBuilder t = ChannelTypeBuilder
                    .state(new ChannelTypeUID("tinkerforge", "BrickletBarometerAltitude"), "Altitude", "Number:Length")
                    .withConfigDescriptionURI(URI.create("channel-type:tinkerforge:BrickletBarometerAltitude"))
                    .withDescription("The relative altitude. The value is calculated based on the difference between the current air pressure and the reference air pressure.");
            // Two decimals match the centimetre resolution that the division by 100 in the
            // altitude transforms gives.
            t = t.withStateDescription(StateDescriptionFragmentBuilder.create().withPattern("%.2f %unit%").withReadOnly(true).build().toStateDescription());
            return t.build();
        }
        }
        return null;
    }

    public static ThingType getThingType(ThingTypeUID thingTypeUID) {
        // A throwaway thing type is built only to read its default properties, which are copied
        // into a HashMap so that they can be extended.
        Map<String, String> thingTypeProperties = ThingTypeBuilder.instance(thingTypeUID, "unused").build()
                .getProperties();
        Map<String, String> props = new HashMap<>(thingTypeProperties);
        // putIfAbsent keeps any firmware property that is already present rather than overwriting
        // it.
        props.putIfAbsent("tinkerforge_minimum_firmware_version", DEVICE_INFO.minimumFWVersion);
        // The configuration URI is derived from the given id, so it matches getConfigDescription's
        // thing case only when the id is brickletbarometer; the thing is unlisted and may only sit
        // under the brick daemon bridge.
        ThingTypeBuilder b = ThingTypeBuilder.instance(thingTypeUID, "Tinkerforge Barometer Bricklet").isListed(false)
          .withSupportedBridgeTypeUIDs(
            Arrays.asList(TinkerforgeBindingConstants.THING_TYPE_BRICK_DAEMON.toString()))
          .withConfigDescriptionURI(URI.create("thing-type:tinkerforge:" + thingTypeUID.getId())).withDescription("Measures air pressure and altitude changes");
        // These channel ids must equal the strings used in initialize, refreshValue and
        // getChannelType, or the states would not reach these channels.
        b = b.withChannelDefinitions(Arrays.asList(
          new ChannelDefinitionBuilder("BrickletBarometerAirPressure", new ChannelTypeUID("tinkerforge", "BrickletBarometerAirPressure")).withLabel("Air Pressure").build(),
          new ChannelDefinitionBuilder("BrickletBarometerAltitude", new ChannelTypeUID("tinkerforge", "BrickletBarometerAltitude")).withLabel("Altitude").build()

          ));
        b = b.withProperties(props);
        return b.build();
    }
    /**
     * Dispatches on the full URI string; any URI other than the three cases gives null.
     */
    public static @Nullable ConfigDescription getConfigDescription(URI uri) {
        switch (uri.toASCIIString()) {
        case "thing-type:tinkerforge:brickletbarometer":
            // The thing form holds referenceAirPressure in hPa, converted in initialize, plus the
            // averaging and I2C parameters; it also declares the update_intervals group that the
            // channel parameters name.
            return    ConfigDescriptionBuilder.create(uri)
                    .withParameters(Arrays.asList(
        ConfigDescriptionParameterBuilder.create("referenceAirPressure", ConfigDescriptionParameter.Type.DECIMAL).withDefault("1013.25").withDescription("The reference air pressure in hPa for the altitude calculation. Valid values are between 10 and 1200. Setting the reference to the current air pressure results in a calculated altitude of 0 cm.").withLabel("Reference Air Pressure").withMinimum(BigDecimal.valueOf(10)).withMaximum(BigDecimal.valueOf(1200)).build(),
        ConfigDescriptionParameterBuilder.create("pressureMovingAverageLength", ConfigDescriptionParameter.Type.INTEGER).withDefault("25").withDescription("The length of the moving average for the air pressure. The moving average is calculated over the normal averages.").withGroupName("average").withLabel("Pressure Moving Average Length").withAdvanced(true).withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(25)).build(),
        ConfigDescriptionParameterBuilder.create("pressureAverageLength", ConfigDescriptionParameter.Type.INTEGER).withDefault("10").withDescription("The number of samples to average over for the air pressure.").withGroupName("average").withLabel("Pressure Average Length").withAdvanced(true).withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(10)).build(),
        ConfigDescriptionParameterBuilder.create("temperatureAverageLength", ConfigDescriptionParameter.Type.INTEGER).withDefault("10").withDescription("The number of samples to average over for the temperature.").withGroupName("average").withLabel("Temperature Average Length").withAdvanced(true).withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(255)).build(),
        ConfigDescriptionParameterBuilder.create("i2cMode", ConfigDescriptionParameter.Type.INTEGER).withDefault("0").withDescription("Possible modes are:<ul><li>0: Fast (400kHz)</li><li>1: Slow (100kHz)</li><br/><br/>If you have problems with obvious outliers in the Barometer Bricklet measurements, they may be caused by EMI issues. In this case it may be helpful to lower the I2C speed.<br/><br/>It is however not recommended to lower the I2C speed in applications where a high throughput needs to be achieved.").withLabel("I2C Mode").withAdvanced(true).withLimitToOptions(true).withOptions(Arrays.asList(new ParameterOption("0", "Fast"), new ParameterOption("1", "Slow"))).build()
        
        )).withParameterGroups(
        Arrays.asList(new ConfigDescriptionParameterGroup("update_intervals", "null", true, "Update Intervals", "Update Intervals"), new ConfigDescriptionParameterGroup("average", "null", true, "Averaging", "The averaging parameters. It is possible to set the length of a normal averaging for the temperature and pressure, as well as an additional length of a moving average for the pressure. The moving average is calculated from the normal averages. There is no moving average for the temperature.<br/><br/>The maximum length for the pressure average is 10, for the temperature average is 255 and for the moving average is 25.<br/><br/>Setting the all three parameters to 0 will turn the averaging completely off. If the averaging is off, there is lots of noise on the data, but the data is without delay. Thus we recommend to turn the averaging off if the Barometer Bricklet data is to be used for sensor fusion with other sensors."))
        )        .build();
        // Each channel form has a single updateInterval parameter grouped under update_intervals,
        // and passes an empty group list of its own.
        case "channel-type:tinkerforge:BrickletBarometerAirPressure":
            return    ConfigDescriptionBuilder.create(uri)
                    .withParameters(Arrays.asList(
        ConfigDescriptionParameterBuilder.create("updateInterval", ConfigDescriptionParameter.Type.INTEGER).withDefault("1000").withDescription("Specifies the update interval in milliseconds. A value of 0 disables automatic updates.").withGroupName("update_intervals").withLabel("Update Interval").withUnit("ms").withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(4294967295L)).build()
        
        )).withParameterGroups(
        Arrays.asList()
        )        .build();
        // Same form as the air pressure channel, read by initialize for the altitude callback
        // period.
        case "channel-type:tinkerforge:BrickletBarometerAltitude":
            return    ConfigDescriptionBuilder.create(uri)
                    .withParameters(Arrays.asList(
        ConfigDescriptionParameterBuilder.create("updateInterval", ConfigDescriptionParameter.Type.INTEGER).withDefault("1000").withDescription("Specifies the update interval in milliseconds. A value of 0 disables automatic updates.").withGroupName("update_intervals").withLabel("Update Interval").withUnit("ms").withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(4294967295L)).build()
        
        )).withParameterGroups(
        Arrays.asList()
        )        .build();

        }
        return null;
    }

    @Override
    public void refreshValue(String channel, Configuration config,
                             Configuration channelConfig,
                             BiConsumer<String, State> updateStateFn,
                             BiConsumer<String, String> triggerChannelFn)
                                     throws TinkerforgeException {
        // The configuration is converted on each refresh and passed to the transforms.
        BrickletBarometerConfig cfg = config.as(BrickletBarometerConfig.class);
        switch (channel) {
        case "BrickletBarometerAirPressure": {
            // A direct device read; its raw unit is the same as the callback's, so the same
            // scaling applies.
            int value = getAirPressure();
            updateStateFn.accept(channel, transformBrickletBarometerAirPressureGetter0(value, cfg));
            break;
        }
        case "BrickletBarometerAltitude": {
            int value = getAltitude();
            // The Getter0 transform gives the same state as the callback path, for example 12345
            // becomes 123.45 m.
            updateStateFn.accept(channel, transformBrickletBarometerAltitudeGetter0(value, cfg));
            break;
        }
        default:
            // An unknown channel only logs a warning and publishes no state.
            logger.warn("Refresh for unknown channel {}", channel);
        }
    }
    @Override
    public List<SetterRefresh> handleCommand(Configuration config,
                                             Configuration channelConfig,
                                             String channel,
                                             Command command)
                                                     throws TinkerforgeException {
        // The switch has only a default branch, so every command on every channel is logged and
        // ignored.
        switch (channel) {
        default:
            logger.warn("Command for unknown channel {}", channel);
        }
        // An empty list means no setter refresh follows the command.
        return Collections.emptyList();
    }
    /**
     * Converts the raw value to bar by dividing by 1000000, for example 1013250 becomes 1.01325
     * bar; the configuration is not read.
     */
    private State transformBrickletBarometerAirPressureCallback0(int airPressure, BrickletBarometerConfig cfg) {
        return new QuantityType<>(airPressure / 1000000.0, Units.BAR);
    }
    /**
     * Converts the raw value to metres by dividing by 100, for example 12345 becomes 123.45 m.
     */
    private State transformBrickletBarometerAltitudeCallback0(int altitude, BrickletBarometerConfig cfg) {
        return new QuantityType<>(altitude / 100.0, SIUnits.METRE);
    }
    /**
     * Uses the same scaling as the callback transform, so polled and pushed pressure states agree.
     */
    private State transformBrickletBarometerAirPressureGetter0(int value, BrickletBarometerConfig cfg) {
        return new QuantityType<>(value / 1000000.0, Units.BAR);
    }
    /**
     * Uses the same scaling as the altitude callback transform, so a refresh and a callback give
     * equal states for equal raw values.
     */
    private State transformBrickletBarometerAltitudeGetter0(int value, BrickletBarometerConfig cfg) {
        return new QuantityType<>(value / 100.0, SIUnits.METRE);
    }

}
