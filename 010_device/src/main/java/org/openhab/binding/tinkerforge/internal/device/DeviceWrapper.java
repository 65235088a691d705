/*
 * Declares the contract through which DeviceHandler drives each device. initialize runs after the
 * device's identity has been read, getEnabledChannels shapes the thing's channels, refreshValue
 * and handleCommand work by channel id, and dispose and cancelManualUpdates run when the device
 * goes away. Listeners are added through reg so that dispose can remove them.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.TinkerforgeException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.types.Command;
import org.openhab.core.types.State;

/**
 * A library device as the handler drives it: configured from the thing and its channels, reporting through the
 * functions handed to initialize, refreshed and commanded by channel id.
 */
@NonNullByDefault
public interface DeviceWrapper {
    /**
     * DeviceHandler calls this both after a failed initialize and before dispose, so it must cope
     * with a wrapper that is only partly set up.
     */
    void cancelManualUpdates();

    <T> T reg(T listener, Consumer<T> toRemove);

    /**
     * The two BiConsumers take a channel id; DeviceHandler passes its own updateState and
     * triggerChannel.
     */
    void initialize(Configuration config, Function<String, Configuration> getChannelConfigFn,
            BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn,
            ScheduledExecutorService scheduler, BaseThingHandler handler) throws TinkerforgeException;

    void dispose(Configuration config) throws TinkerforgeException;

    List<String> getEnabledChannels(Configuration config) throws TinkerforgeException;

    void refreshValue(String channel, Configuration config, Configuration channelConfig,
            BiConsumer<String, State> updateStateFn, BiConsumer<String, String> triggerChannelFn)
            throws TinkerforgeException;

    /**
     * Each returned SetterRefresh names a channel for DeviceHandler to refresh after its delay in
     * ms; an empty list means no refresh.
     */
    List<SetterRefresh> handleCommand(Configuration config, Configuration channelConfig, String channel,
            Command command) throws TinkerforgeException;
}
