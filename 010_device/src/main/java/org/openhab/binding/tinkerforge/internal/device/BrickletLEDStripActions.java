/*
 * Exposes LED strip bricklet operations as openHAB rule actions, each instance method taking the
 * handler set through setThingHandler, fetching the device wrapper from it and passing the call
 * on. Getters copy the fields of the device's reply into a map keyed by the names in their
 * ActionOutput annotations; they return an empty map when no handler or device is present, and
 * setters then do nothing. Each static overload takes a ThingActions object from a rule script,
 * resolves it through invokeMethodOf and calls the matching instance method. setThingHandler must
 * run before a call can reach the hardware.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.BrickletLEDStrip;
import com.tinkerforge.Device;
import com.tinkerforge.TinkerforgeException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.binding.ThingActions;
import org.openhab.core.thing.binding.ThingActionsScope;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.binding.tinkerforge.internal.handler.DeviceHandler;
import org.openhab.core.automation.annotation.ActionInput;
import org.openhab.core.automation.annotation.ActionOutput;
import org.openhab.core.automation.annotation.ActionOutputs;
import org.openhab.core.automation.annotation.RuleAction;

@ThingActionsScope(name = "tinkerforge")
@NonNullByDefault
public class BrickletLEDStripActions implements ThingActions, IBrickletLEDStripActions {

    /**
     * Set by openHAB through setThingHandler and null until then; every action reads it into a
     * local and checks it before use.
     */
    private @Nullable DeviceHandler handler;

    @Override
    public void setThingHandler(@Nullable ThingHandler handler) {
        // The cast throws ClassCastException for any non-null handler that is not a DeviceHandler,
        // while null passes through and unbinds the actions.
        this.handler = (DeviceHandler) handler;
    }

    @Override
    public @Nullable ThingHandler getThingHandler() {
        return handler;
    }

    /**
     * Turns a ThingActions reference from a script into the action interface, either directly or
     * through a java.lang.reflect.Proxy that passes each interface call on by method name and
     * parameter types.
     */
    private static IBrickletLEDStripActions invokeMethodOf(final @Nullable ThingActions actions) {
        if (actions == null) {
            throw new IllegalArgumentException("actions cannot be null");
        }
        // Compares class names instead of using instanceof, so an instance of this class loaded by
        // another class loader still passes; subclasses and other action types fail with
        // IllegalArgumentException because the name must match exactly.
        if (!actions.getClass().getName().equals(BrickletLEDStripActions.class.getName())) {
            throw new IllegalArgumentException("Actions is not an instance of BrickletLEDStripActions");
        }
        // classes loaded by another class loader are reached through a reflective proxy
        if (actions instanceof IBrickletLEDStripActions) {
            // Same class loader: the object already implements the interface and is returned
            // unchanged, with no reflection per call.
            return (IBrickletLEDStripActions) actions;
        } else {
            return (IBrickletLEDStripActions) Proxy.newProxyInstance(IBrickletLEDStripActions.class.getClassLoader(),
                    new Class[] { IBrickletLEDStripActions.class }, (proxy, method, args) -> {
                        // getDeclaredMethod searches only the class itself, so the target must be
                        // declared here and not inherited, and a missing match throws
                        // NoSuchMethodException only at call time. For the zero-argument getters
                        // args is null, which Method.invoke accepts as an empty argument list.
                        final Method m = actions.getClass().getDeclaredMethod(method.getName(),
                                method.getParameterTypes());
                        // Method.invoke wraps any exception thrown by the target, such as
                        // TinkerforgeException, in InvocationTargetException before it leaves the
                        // handler.
                        return m.invoke(actions, args);
                    });
        }
    }

    /**
     * Writes colours for length LEDs starting at index; index, length and the three arrays go to
     * the wrapper unchanged, with no checks made here.
     */
    @Override
    @RuleAction(label = "Set RGB Values")
    public void brickletLEDStripSetRGBValues(
            @ActionInput(name = "index") int index,
            @ActionInput(name = "length") short length,
            @ActionInput(name = "r") short[] r,
            @ActionInput(name = "g") short[] g,
            @ActionInput(name = "b") short[] b) throws TinkerforgeException {
        // Copies the field to a local so that a concurrent setThingHandler(null) cannot make it
        // null between the check and the call.
        final DeviceHandler h = handler;
        if (h == null) {
            return;
        }
        // A null device makes the action do nothing; a device of any other type makes the cast
        // throw ClassCastException.
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return;
        }
        dev.setRGBValues(index, length, r, g, b);
    }

    /**
     * Script entry point: throws IllegalArgumentException from invokeMethodOf when actions is null
     * or of another class, otherwise behaves like the instance method.
     */
    @SuppressWarnings({ "null" })
    public static void brickletLEDStripSetRGBValues(final @Nullable ThingActions actions,
            final int index,
            final short length,
            final short[] r,
            final short[] g,
            final short[] b) throws TinkerforgeException {
        invokeMethodOf(actions).brickletLEDStripSetRGBValues(index, length, r, g, b);
    }

    /**
     * Reads length LEDs starting at index and returns the colour arrays under "r", "g" and "b",
     * for example {} when no handler is bound, so callers must check for the keys.
     */
    @Override
    @RuleAction(label = "Get RGB Values")
    @ActionOutputs(value = { @ActionOutput(name = "r", type = "short[]"),
            @ActionOutput(name = "g", type = "short[]"),
            @ActionOutput(name = "b", type = "short[]") })
    public Map<String, Object> brickletLEDStripGetRGBValues(
            @ActionInput(name = "index") int index,
            @ActionInput(name = "length") short length) throws TinkerforgeException {
        // Built before the null checks so that both early returns hand back an empty map rather
        // than null.
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        // The reply object's arrays are put into the map as they are, one array per colour.
        final BrickletLEDStrip.RGBValues value = dev.getRGBValues(index, length);
        result.put("r", value.r);
        result.put("g", value.g);
        result.put("b", value.b);
        return result;
    }

    /**
     * Resolves the script's ThingActions and returns whatever map the instance method builds,
     * including the empty one.
     */
    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetRGBValues(final @Nullable ThingActions actions,
            final int index,
            final short length) throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetRGBValues(index, length);
    }

    /**
     * Returns the device's frame duration as an Integer under "duration", or an empty map without
     * a handler or device.
     */
    @Override
    @RuleAction(label = "Get Frame Duration")
    @ActionOutput(name = "duration", type = "int")
    public Map<String, Object> brickletLEDStripGetFrameDuration() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final int value = dev.getFrameDuration();
        result.put("duration", value);
        return result;
    }

    /**
     * Script form of the frame duration getter, with the same argument checks as the other static
     * overloads.
     */
    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetFrameDuration(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetFrameDuration();
    }

    /**
     * Returns the device's supply voltage as an Integer under "voltage"; an empty map means no
     * handler or device.
     */
    @Override
    @RuleAction(label = "Get Supply Voltage")
    @ActionOutput(name = "voltage", type = "int")
    public Map<String, Object> brickletLEDStripGetSupplyVoltage() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final int value = dev.getSupplyVoltage();
        result.put("voltage", value);
        return result;
    }

    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetSupplyVoltage(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetSupplyVoltage();
    }

    /**
     * The value is stored as a boxed Long, not an Integer, so scripts reading "frequency" receive
     * a Long.
     */
    @Override
    @RuleAction(label = "Get Clock Frequency")
    @ActionOutput(name = "frequency", type = "long")
    public Map<String, Object> brickletLEDStripGetClockFrequency() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final long value = dev.getClockFrequency();
        result.put("frequency", value);
        return result;
    }

    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetClockFrequency(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetClockFrequency();
    }

    /**
     * Returns the chip type as an Integer under "chip", or an empty map without a handler or
     * device.
     */
    @Override
    @RuleAction(label = "Get Chip Type")
    @ActionOutput(name = "chip", type = "int")
    public Map<String, Object> brickletLEDStripGetChipType() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final int value = dev.getChipType();
        result.put("chip", value);
        return result;
    }

    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetChipType(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetChipType();
    }

    /**
     * Same flow as the RGB setter with a fourth array w, all passed to the wrapper's setRGBWValues
     * unchanged.
     */
    @Override
    @RuleAction(label = "Set RGBW Values")
    public void brickletLEDStripSetRGBWValues(
            @ActionInput(name = "index") int index,
            @ActionInput(name = "length") short length,
            @ActionInput(name = "r") short[] r,
            @ActionInput(name = "g") short[] g,
            @ActionInput(name = "b") short[] b,
            @ActionInput(name = "w") short[] w) throws TinkerforgeException {
        final DeviceHandler h = handler;
        if (h == null) {
            return;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return;
        }
        dev.setRGBWValues(index, length, r, g, b, w);
    }

    @SuppressWarnings({ "null" })
    public static void brickletLEDStripSetRGBWValues(final @Nullable ThingActions actions,
            final int index,
            final short length,
            final short[] r,
            final short[] g,
            final short[] b,
            final short[] w) throws TinkerforgeException {
        invokeMethodOf(actions).brickletLEDStripSetRGBWValues(index, length, r, g, b, w);
    }

    /**
     * Like the RGB getter but adds a fourth entry "w", so a result holds either four entries or
     * none.
     */
    @Override
    @RuleAction(label = "Get RGBW Values")
    @ActionOutputs(value = { @ActionOutput(name = "r", type = "short[]"),
            @ActionOutput(name = "g", type = "short[]"),
            @ActionOutput(name = "b", type = "short[]"),
            @ActionOutput(name = "w", type = "short[]") })
    public Map<String, Object> brickletLEDStripGetRGBWValues(
            @ActionInput(name = "index") int index,
            @ActionInput(name = "length") short length) throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final BrickletLEDStrip.RGBWValues value = dev.getRGBWValues(index, length);
        result.put("r", value.r);
        result.put("g", value.g);
        result.put("b", value.b);
        result.put("w", value.w);
        return result;
    }

    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetRGBWValues(final @Nullable ThingActions actions,
            final int index,
            final short length) throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetRGBWValues(index, length);
    }

    /**
     * The mapping is boxed as a Short, so scripts reading "mapping" receive a Short rather than an
     * Integer.
     */
    @Override
    @RuleAction(label = "Get Channel Mapping")
    @ActionOutput(name = "mapping", type = "short")
    public Map<String, Object> brickletLEDStripGetChannelMapping() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        final short value = dev.getChannelMapping();
        result.put("mapping", value);
        return result;
    }

    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetChannelMapping(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetChannelMapping();
    }

    /**
     * Uses the generic Device.Identity reply and puts six entries into the map; "position" is
     * boxed as a Character and the version entries are short arrays.
     */
    @Override
    @RuleAction(label = "Get Identity")
    @ActionOutputs(value = { @ActionOutput(name = "uid", type = "String"),
            @ActionOutput(name = "connectedUid", type = "String"),
            @ActionOutput(name = "position", type = "char"),
            @ActionOutput(name = "hardwareVersion", type = "short[]"),
            @ActionOutput(name = "firmwareVersion", type = "short[]"),
            @ActionOutput(name = "deviceIdentifier", type = "int") })
    public Map<String, Object> brickletLEDStripGetIdentity() throws TinkerforgeException {
        final Map<String, Object> result = new HashMap<>();
        final DeviceHandler h = handler;
        if (h == null) {
            return result;
        }
        final @Nullable BrickletLEDStripWrapper dev = (BrickletLEDStripWrapper) h.getDevice();
        if (dev == null) {
            return result;
        }
        // Each Identity field goes into the map under the name declared in the ActionOutputs
        // annotation above, so the two lists must stay in step.
        final Device.Identity value = dev.getIdentity();
        result.put("uid", value.uid);
        result.put("connectedUid", value.connectedUid);
        result.put("position", value.position);
        result.put("hardwareVersion", value.hardwareVersion);
        result.put("firmwareVersion", value.firmwareVersion);
        result.put("deviceIdentifier", value.deviceIdentifier);
        return result;
    }

    /**
     * Script form of the identity getter; throws IllegalArgumentException for a null or foreign
     * actions object.
     */
    @SuppressWarnings({ "null" })
    public static Map<String, Object> brickletLEDStripGetIdentity(final @Nullable ThingActions actions)
            throws TinkerforgeException {
        return invokeMethodOf(actions).brickletLEDStripGetIdentity();
    }
}
