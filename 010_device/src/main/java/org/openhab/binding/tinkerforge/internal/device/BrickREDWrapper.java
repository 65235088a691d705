/*
 * Adapts the RED Brick device class to the binding's DeviceWrapper contract while exposing no
 * channels: channel-type lookup, the thing type's channel list, the config parameters, refresh and
 * command handling are all empty or fall to a default branch. Initialization only turns on
 * response-expected for all functions, and disposal runs every removal callback recorded through
 * reg. The static getThingType and getConfigDescription build openHAB type metadata, copying the
 * minimum firmware version from DEVICE_INFO into the thing properties.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.IPConnection;
import com.tinkerforge.TinkerforgeException;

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
import org.openhab.core.config.core.ConfigDescriptionParameterGroup;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.type.ChannelDefinition;
import org.openhab.core.thing.type.ChannelType;
import org.openhab.core.thing.type.ChannelTypeUID;
import org.openhab.core.thing.type.ThingType;
import org.openhab.core.thing.type.ThingTypeBuilder;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;
import org.openhab.binding.tinkerforge.internal.TinkerforgeBindingConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
public class BrickREDWrapper extends com.tinkerforge.BrickRED implements DeviceWrapper {
     /**
      * Static descriptor; getThingType reads its minimum firmware version, "2.0.0", for the thing
      * properties.
      */
     public static final DeviceInfo DEVICE_INFO = new DeviceInfo("RED Brick","brickred",17,BrickREDWrapper.class,BrickREDActions.class,"2.0.0",false); 
     public BrickREDWrapper(String uid, IPConnection ipcon){
            super(uid, ipcon);
     }
     
     /**
      * Futures that cancelManualUpdates cancels.
      */
     private List<ScheduledFuture<?>> manualChannelUpdates = new ArrayList<>();
     private List<ListenerReg<?>> listenerRegs = new ArrayList<>();

     public void /* DeviceWrapper */ cancelManualUpdates(){
         // cancel(true) allows a running update to be interrupted; cancelled futures remain in the
         // list.
         manualChannelUpdates.forEach(f -> f.cancel(true));
     }

     /**
      * Records the listener together with its removal callback so that dispose can run that
      * callback later, then returns the same listener so the caller can use it directly.
      */
     @SuppressWarnings("unchecked")
	 public <T> T reg(T listener, Consumer<T> toRemove){
           listenerRegs.add(new ListenerReg<T>(listener,toRemove));
           return listener;
     }
     /**
      * Used by refreshValue and handleCommand to warn about channel names they do not handle.
      */
     private final Logger logger = LoggerFactory.getLogger(BrickREDWrapper.class);
	 
	 /**
	  * Only enables response-expected for every function; the config, callbacks, scheduler and
	  * handler it receives are not used, so no listeners are registered here.
	  */
	 @SuppressWarnings("unchecked")
	 
     public void /* DeviceWrapper */ initialize(Configuration config, Function<String,Configuration> getChannelConfigFn, BiConsumer<String,State> updateStateFn, BiConsumer<String,String> triggerChannelFn,ScheduledExecutorService scheduler,BaseThingHandler handler) throws TinkerforgeException{
         setResponseExpectedAll(true);
     }
     public void /* DeviceWrapper */ dispose(org.openhab.core.config.core.Configuration config) throws TinkerforgeException {
           // Runs each removal callback recorded by reg, in the order the callbacks were added.
           listenerRegs.forEach(ListenerReg::deregister);
     }
     public List<String> getEnabledChannels(Configuration config) throws TinkerforgeException {
         // Always returns a new, empty, modifiable list because this device defines no channels.
         return new ArrayList<>();
     }; 
     
         
     public static @Nullable ChannelType getChannelType(ChannelTypeUID channelTypeUID) {
            String id = channelTypeUID.getId();
            // Every id reaches the default branch, so any channel type UID yields null.
            switch(id)
             {  
            default:
                			return null; // unknown channel
            }
    }
    
    
    public static ThingType getThingType(ThingTypeUID thingTypeUID) {
    	  // Builds a throwaway thing type just to read its default properties, then copies them
    	  // into a HashMap so the firmware key can be added.
    	  Map<String,String> thingTypeProperties = ThingTypeBuilder.instance(thingTypeUID, "unused").build().getProperties();
    	  Map<String,String> props = new HashMap<>(thingTypeProperties);
          // putIfAbsent keeps any value already present under this key; otherwise DEVICE_INFO's
          // "2.0.0" is stored.
          props.putIfAbsent("tinkerforge_minimum_firmware_version", DEVICE_INFO.minimumFWVersion); 
          
          // Builds an unlisted type under the Brick Daemon bridge with no channel definitions; for
          // id brickred the config URI becomes thing-type:tinkerforge:brickred, the one case
          // getConfigDescription matches.
          return ThingTypeBuilder.instance(thingTypeUID, "Tinkerforge RED Brick")
          
          .isListed(false)
          			.withSupportedBridgeTypeUIDs(Arrays.asList(TinkerforgeBindingConstants.THING_TYPE_BRICK_DAEMON.toString()))
                    .withConfigDescriptionURI(URI.create("thing-type:tinkerforge:" + thingTypeUID.getId()))
                    .withDescription("Executes user programs and controls other Bricks/Bricklets standalone")
                    .withChannelDefinitions(Arrays.asList(new ChannelDefinition[] {
                    }))
                    .withProperties(props).build(); 
                    
    }
    
    public static @Nullable ConfigDescription getConfigDescription(URI uri) {
        // Matching uses the URI's exact ASCII form, so any other URI, including those of other
        // devices, yields null.
        switch(uri.toASCIIString())
        {  
        case "thing-type:tinkerforge:brickred":
        // The description has no parameters, only a single group named update_intervals labelled
        // Update Intervals.
        return  ConfigDescriptionBuilder.create(uri)
            .withParameters(Arrays.asList(
              ))
            .withParameterGroups(
            		Arrays.asList(new ConfigDescriptionParameterGroup ("update_intervals", "null", true, "Update Intervals","Update Intervals")))            
            .build();

       default:
            return null; // unknown uri
        }
    }        
    
    public void /* DeviceWrapper */ refreshValue(String channel,org.openhab.core.config.core.Configuration config, Configuration channelConfig,BiConsumer<String,State> updateStateFn, BiConsumer<String,String> triggerChannelFn) throws TinkerforgeException
        {
          // No channel is handled, so every refresh only logs a warning and neither callback is
          // ever invoked.
          switch(channel)
          {
          default:
           logger.warn("Refresh for unknown channel {}", channel);
          }
          
        }
    public List<SetterRefresh> /*DeviceWrapper*/ handleCommand(Configuration config, Configuration channelConfig,String channel,Command command) throws TinkerforgeException {
           // Every channel reaches the warning branch, so no command changes the device.
           switch(channel) {
           default: 
                   logger.warn("Command for unknown channel {}", channel);
           }
           // An immutable empty list tells the caller that no follow-up refreshes are needed.
           return Collections.emptyList();
   	  }     
}
