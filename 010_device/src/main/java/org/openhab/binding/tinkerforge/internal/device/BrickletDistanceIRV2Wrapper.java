/*
 * Adapts the Tinkerforge infrared distance sensor to openHAB: static methods publish the thing
 * type, channel types and config descriptions, each looked up by a UID or URI string. At runtime,
 * distance and analog readings become openHAB states, either pushed by device callbacks or polled
 * on request. initialize registers both listeners through reg so dispose can later deregister
 * them. It then applies the thing-level settings and sets each callback period from that channel's
 * updateInterval; dispose sets both periods back to 0. Distance integers are divided by 1000 and
 * reported in metres, the analog value passes through as a plain number, and no channel accepts
 * commands.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.BrickletDistanceIRV2;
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
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.type.ChannelDefinition;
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

/**
 * Wrapper class for Tinkerforge BrickletDistanceIRV2 bindings device.
 */
@NonNullByDefault
public class BrickletDistanceIRV2Wrapper extends BrickletDistanceIRV2 implements CoMCUFlashable, DeviceWrapper {
      
  /**
   * Static device record shared with the binding; getThingType reads its minimumFWVersion field
   * when it builds the thing type's properties.
   */
  public static final DeviceInfo DEVICE_INFO = new DeviceInfo("Distance IR Bricklet 2.0", "brickletdistanceirv2", 2125, BrickletDistanceIRV2Wrapper.class, BrickletDistanceIRV2Actions.class , "2.0.0", true);

  /**
   * Only hands the UID and connection to the library base class; no device traffic happens until
   * initialize.
   */
  public BrickletDistanceIRV2Wrapper(String uid, IPConnection ipcon) {
    super(uid, ipcon);
  }

  @Override
  public void cancelManualUpdates() {
    // Cancels every pending scheduled update and passes true, so an update that is already running
    // is interrupted rather than left to finish.
    manualChannelUpdates.forEach(f -> f.cancel(true));
  }

  @Override
  public <T> T reg(T listener, Consumer<T> toRemove) {
    // Records the listener together with its removal callback so dispose can undo the
    // registration. It returns the same listener so the call can wrap an add call inline.
    // Registering the same listener twice records two entries.
    this.listenerRegs.add(new ListenerReg(listener, toRemove));
    return listener;
  }

  private final Logger logger = LoggerFactory.getLogger(BrickletDistanceIRV2Wrapper.class);

  @SuppressWarnings("unused")
  @Override
  public void initialize(Configuration config, Function<String, Configuration> getChannelConfigFn , BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn, ScheduledExecutorService scheduler, BaseThingHandler handler) throws TinkerforgeException {
          
          
    // Makes every later setter wait for the device's acknowledgement, so a rejected setting fails
    // here as a TinkerforgeException instead of being silently lost.
    setResponseExpectedAll(true);
    // Maps the thing's configuration onto the config class fields declared by
    // getConfigDescription, such as movingAverageLength and the two LED settings.
    BrickletDistanceIRV2Config cfg = config.as(BrickletDistanceIRV2Config.class);
    // The channel id passed to updateStateFn must match the ids used in getChannelType and
    // getEnabledChannels, or the pushed state reaches no channel.
    this.addDistanceListener(reg((DistanceListener) distance -> updateStateFn.accept("BrickletDistanceIRV2Distance", transformBrickletDistanceIRV2DistanceCallback0(distance, cfg)), this::removeDistanceListener));
    this.addAnalogValueListener(reg((AnalogValueListener) analogValue -> updateStateFn.accept("BrickletDistanceIRV2AnalogValue", transformBrickletDistanceIRV2AnalogValueCallback0(analogValue, cfg)), this::removeAnalogValueListener));
    // Device settings are applied before the callback periods below, so the first callbacks
    // already reflect the configured averaging and LED modes.
    setMovingAverageConfiguration(cfg.movingAverageLength);
    setDistanceLEDConfig(cfg.distanceLEDConfig);
    setStatusLEDConfig(cfg.statusLEDConfig);
    {
      BrickletDistanceIRV2DistanceConfig channelCfg = getChannelConfigFn.apply("BrickletDistanceIRV2Distance").as(BrickletDistanceIRV2DistanceConfig.class);
      // The period comes from the channel's updateInterval, for example the default 1000 gives one
      // report per second and 0 turns reports off. The other arguments ask for reports only on
      // change, with threshold option 'x' and bounds 0 and 0.
      setDistanceCallbackConfiguration(channelCfg.updateInterval.intValue(), true, 'x', 0, 0);
    }
    {
      BrickletDistanceIRV2AnalogValueConfig channelCfg = getChannelConfigFn.apply("BrickletDistanceIRV2AnalogValue").as(BrickletDistanceIRV2AnalogValueConfig.class);
      // Same setup as the distance channel, read from the analog channel's own configuration, so
      // the two channels can run at different rates.
      setAnalogValueCallbackConfiguration(channelCfg.updateInterval.intValue(), true, 'x', 0, 0);
    }
    
  }
  
  @Override
  public void dispose(Configuration config) throws TinkerforgeException {
    // Listeners are removed first, then both callback periods are set to 0, which stops the device
    // from sending further reports.
    this.listenerRegs.forEach(ListenerReg::deregister);
      setDistanceCallbackConfiguration(0, true, 'x', 0, 0);
      setAnalogValueCallbackConfiguration(0, true, 'x', 0, 0);
    
  }

  @Override
  public List<String> getEnabledChannels(Configuration config) throws TinkerforgeException {
    List<String> result = new ArrayList<>();
    // Both channels are reported as enabled whatever the configuration holds.
    result.add("BrickletDistanceIRV2Distance");result.add("BrickletDistanceIRV2AnalogValue");
    return result;
  }
  
  private List<ScheduledFuture<?>> manualChannelUpdates = new ArrayList<>();
  private List<ListenerReg<?>> listenerRegs = new ArrayList<>();
  
  /**
   * Returns null for any id other than the two known channels, which lets the caller fall back to
   * other lookups.
   */
  public static @Nullable ChannelType getChannelType(ChannelTypeUID channelTypeUID) {  switch (channelTypeUID.getId()) {
      
      case "BrickletDistanceIRV2Distance": {
      
      // The three-decimal pattern shows the metre value down to the millimetre, matching the
      // division by 1000 in the transforms.
      return ChannelTypeBuilder.state(new ChannelTypeUID("tinkerforge", "BrickletDistanceIRV2Distance"),  "Distance", "Number:Length")
        .withConfigDescriptionURI(URI.create("channel-type:tinkerforge:BrickletDistanceIRV2Distance"))
        .withDescription("The measured distance").
        withStateDescription( StateDescriptionFragmentBuilder.create()
      .withPattern("%.3f %unit%").withReadOnly(true)
      .build()
      .toStateDescription()).
build();
}
      case "BrickletDistanceIRV2AnalogValue": {
      
      // The state description limits the raw reading to whole numbers from 0 to 2097151.
      return ChannelTypeBuilder.state(new ChannelTypeUID("tinkerforge", "BrickletDistanceIRV2AnalogValue"),  "Analog Value", "Number:Dimensionless")
        .withConfigDescriptionURI(URI.create("channel-type:tinkerforge:BrickletDistanceIRV2AnalogValue"))
        .withDescription("The analog value as read by a analog-to-digital converter.<br/><br/>This is unfiltered raw data. We made sure that the integration time of the ADC is shorter then the measurement interval of the sensor (10ms vs 16.5ms). So there is no information lost.<br/><br/>If you want to do your own calibration or create your own lookup table you can use this value.").
        withStateDescription( StateDescriptionFragmentBuilder.create()
      .withMinimum( BigDecimal.valueOf(0)).withMaximum( BigDecimal.valueOf(2097151)).withStep( BigDecimal.valueOf(1)).withPattern("%d").withReadOnly(true)
      .build()
      .toStateDescription()).
build();
}
      default:
        return null;
    }
  }
  
  /**
   * Copies the properties of a throwaway thing type into a mutable map, then adds the minimum
   * firmware version only if no entry exists yet.
   */
  public static ThingType getThingType(ThingTypeUID thingTypeUID) { Map<String, String> thingTypeProperties = ThingTypeBuilder.instance(thingTypeUID, "unused").build().getProperties(); Map<String, String> props = new HashMap<>(thingTypeProperties); props.putIfAbsent("tinkerforge_minimum_firmware_version", DEVICE_INFO.minimumFWVersion); 
    
    
    // Hidden from discovery listings and only allowed under the brick daemon bridge. The config
    // URI is built from the UID's id, so it matches the thing-type case in getConfigDescription
    // only when that id is brickletdistanceirv2.
    return ThingTypeBuilder.instance(thingTypeUID, "Tinkerforge Distance IR Bricklet 2.0").isListed(false).
    withSupportedBridgeTypeUIDs(Arrays.asList(TinkerforgeBindingConstants.THING_TYPE_BRICK_DAEMON.toString()))
      .withConfigDescriptionURI(URI.create("thing-type:tinkerforge:" + thingTypeUID.getId()))
          .withDescription("Measures distance up to 150cm with infrared light")
      .withChannelDefinitions(
        Arrays.asList(
          new ChannelDefinitionBuilder("BrickletDistanceIRV2Distance", new ChannelTypeUID("tinkerforge", "BrickletDistanceIRV2Distance"))
            .withLabel("Distance")
            .build()
          ,
          new ChannelDefinitionBuilder("BrickletDistanceIRV2AnalogValue", new ChannelTypeUID("tinkerforge", "BrickletDistanceIRV2AnalogValue"))
            .withLabel("Analog Value")
            .build()
          )
        
    ).withProperties(props).build();
    
    
  }
  
  
  
  @SuppressWarnings("unused")
  public static @Nullable ConfigDescription getConfigDescription(URI uri) {  switch (uri.toASCIIString()) {
      
      // Declares the updateInterval parameter that initialize reads for the distance channel, with
      // a default of 1000 ms and a minimum of 0.
      case "channel-type:tinkerforge:BrickletDistanceIRV2Distance":
        return ConfigDescriptionBuilder.create(uri)
          
    .withParameters(
      Arrays.asList(
        
        
       ConfigDescriptionParameterBuilder.create("updateInterval",  ConfigDescriptionParameter.Type.INTEGER).withDefault("1000").withDescription("Specifies the update interval in milliseconds. A value of 0 disables automatic updates.").withGroupName("update_intervals").withLabel("Update Interval").withUnit("ms")
         		  .withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(4294967295l)) . build()
          
        
      )
    )
    .withParameterGroups(
      Arrays.asList(
        
        
      )
    ).build();
      
      // Same updateInterval parameter as the distance channel, read by initialize for the analog
      // channel.
      case "channel-type:tinkerforge:BrickletDistanceIRV2AnalogValue":
        return ConfigDescriptionBuilder.create(uri)
          
    .withParameters(
      Arrays.asList(
        
        
       ConfigDescriptionParameterBuilder.create("updateInterval",  ConfigDescriptionParameter.Type.INTEGER).withDefault("1000").withDescription("Specifies the update interval in milliseconds. A value of 0 disables automatic updates.").withGroupName("update_intervals").withLabel("Update Interval").withUnit("ms")
         		  .withMinimum(BigDecimal.valueOf(0)).withMaximum(BigDecimal.valueOf(4294967295l)) . build()
          
        
      )
    )
    .withParameterGroups(
      Arrays.asList(
        
        
      )
    ).build();
      
      // Declares the update_intervals group that the channel parameters name. It also declares the
      // settings applied in initialize: movingAverageLength from 1 to 1000 with a default of 25,
      // and both LED settings restricted to options 0 to 3.
      case "thing-type:tinkerforge:brickletdistanceirv2":
        return ConfigDescriptionBuilder.create(uri)
        .withParameterGroups(
          Arrays.asList(
            
          new ConfigDescriptionParameterGroup("update_intervals","null", true, "Update Intervals", "Update Intervals")
          )
          
        )
    .withParameters(
      Arrays.asList(
        
        
        ConfigDescriptionParameterBuilder.create("movingAverageLength",  ConfigDescriptionParameter.Type.INTEGER).withDefault("25").withDescription("Sets the length of a moving averaging for the distance.<br/><br/>Setting the length to 1 will turn the averaging off. With less averaging, there is more noise on the data.<br/><br/>The range for the averaging is 1-1000.<br/><br/>New data is gathered every ~10ms. With a moving average of length 1000 the resulting averaging window has a length of approximately 10s. If you want to do long term measurements the longest moving average will give the cleanest results.").withLabel("Moving Average Length")
    .withMinimum(BigDecimal.valueOf(1)).withMaximum(BigDecimal.valueOf(1000)   )
    .build()
        ,
         ConfigDescriptionParameterBuilder.create("distanceLEDConfig",  ConfigDescriptionParameter.Type.INTEGER).withDefault("3").withDescription("Configures the distance LED to be either turned off, turned on, blink in heartbeat mode or show the distance (brighter = object is nearer).").withLabel("Distance LED")
    
    
    .withLimitToOptions(true)
      
    .withOptions(
        Arrays.asList(
        new ParameterOption("0", "Off"),new ParameterOption("1", "On"),new ParameterOption("2", "Show Heartbeat"),new ParameterOption("3", "Show Distance")))
        .build()
      
        ,ConfigDescriptionParameterBuilder.create("statusLEDConfig",  ConfigDescriptionParameter.Type.INTEGER).withDefault("3").withDescription("The status LED configuration. By default the LED shows communication traffic between Brick and Bricklet, it flickers once for every 10 received data packets.<br/><br/>You can also turn the LED permanently on/off or show a heartbeat.<br/><br/>If the Bricklet is in bootloader mode, the LED is will show heartbeat by default.").withLabel("Status LED Configuration").withAdvanced(true)
    
    
    .withLimitToOptions(true)
      
    .withOptions(
        Arrays.asList(
        new ParameterOption("0", "Off"),new ParameterOption("1", "On"),new ParameterOption("2", "Show Heartbeat"),new ParameterOption("3", "Show Status")))
        .build()
      
      )
    ).build();
      default:
        return null;
    }
  }
  
  @SuppressWarnings("unused")
  @Override
  public void refreshValue(String channel, Configuration config, Configuration channelConfig, BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn) throws TinkerforgeException {
    // The parsed configuration is handed on to the transforms but does not change their results.
    BrickletDistanceIRV2Config cfg = config.as(BrickletDistanceIRV2Config.class);
    switch (channel) {
    
      
        case "BrickletDistanceIRV2Distance":
          // Synchronous request to the device; a communication failure propagates as
          // TinkerforgeException and no state is updated.
          int distance = getDistance();
          updateStateFn.accept(channel, transformBrickletDistanceIRV2DistanceGetter0(distance, cfg));
          return;
        
      
        case "BrickletDistanceIRV2AnalogValue":
          // The analog reading is fetched as a long, matching the transform's parameter type and
          // the declared maximum of 2097151.
          long analogValue = getAnalogValue();
          updateStateFn.accept(channel, transformBrickletDistanceIRV2AnalogValueGetter0(analogValue, cfg));
          return;
        
      
    }
    // Reached only when no case returned, so an unknown channel logs a warning and updates no
    // state.
    logger.warn("Refresh for unknown channel {}", channel);
    
  }
  
  @SuppressWarnings("unused")
  @Override
  public List<SetterRefresh> handleCommand(Configuration config, Configuration channelConfig, String channel, Command command)
      throws TinkerforgeException {
     // The switch has no cases, so every command ends in the warning, and the empty result means
     // no values are refreshed afterwards.
     switch (channel) {
    
     }
     logger.warn("Command for unknown channel {}", channel);
     return Collections.emptyList();
  }

  
  
  @SuppressWarnings("unused")
  private State transformBrickletDistanceIRV2DistanceCallback0(int distance, BrickletDistanceIRV2Config cfg) {
    // Dividing by the double 1000.0 keeps the fraction, for example 1234 gives 1.234 m, whereas
    // integer division would give 1.
    return ( new QuantityType(distance / 1000.0, SIUnits.METRE));
    
  }
  
  @SuppressWarnings("unused")
  private State transformBrickletDistanceIRV2AnalogValueCallback0(long analogValue, BrickletDistanceIRV2Config cfg) {
    // The raw value is wrapped unchanged as a dimensionless number.
    return ( new DecimalType(analogValue));
    
  }
  
  @SuppressWarnings("unused")
  private State transformBrickletDistanceIRV2DistanceGetter0(int value, BrickletDistanceIRV2Config cfg) {
    // Uses the same conversion as the callback path, so polled and pushed distance states agree,
    // for example 250 gives 0.25 m on both.
    return ( new QuantityType(value / 1000.0, SIUnits.METRE));
    
  }
  
  @SuppressWarnings("unused")
  private State transformBrickletDistanceIRV2AnalogValueGetter0(long value, BrickletDistanceIRV2Config cfg) {
    // Mirrors the callback conversion, so a polled analog value matches a pushed one.
    return ( new DecimalType(value));
    
  }
  
    
}
