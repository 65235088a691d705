/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingStatusInfo;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.binding.builder.ThingBuilder;
import org.openhab.core.types.State;
import org.openhab.core.types.TimeSeries;

/**
 * Handler base: everything it reports goes to the host's callback; the scheduler is one pool shared by all handlers.
 */
@NonNullByDefault
public abstract class BaseThingHandler implements ThingHandler {

    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * Here a fixed pool of ten daemon threads named thingHandler-N, whereas openHAB takes its
     * shared thingHandler pool from its ThreadPoolManager.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(10, r -> {
        Thread thread = new Thread(r, "thingHandler-" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    protected final ScheduledExecutorService scheduler = SCHEDULER;
    protected Thing thing;
    private @Nullable ThingHandlerCallback callback;

    public BaseThingHandler(Thing thing) {
        this.thing = thing;
    }

    @Override
    public Thing getThing() {
        return thing;
    }

    @Override
    public void setCallback(@Nullable ThingHandlerCallback thingHandlerCallback) {
        this.callback = thingHandlerCallback;
    }

    protected @Nullable ThingHandlerCallback getCallback() {
        return callback;
    }

    @Override
    public void dispose() {
    }

    /**
     * The thing is about to be removed: the handler reports it REMOVED.
     */
    public void handleRemoval() {
        updateStatus(ThingStatus.REMOVED);
    }

    /**
     * A bridge going offline takes the thing offline; its return brings back a thing that it had taken offline.
     */
    @Override
    public void bridgeStatusChanged(ThingStatusInfo bridgeStatusInfo) {
        if (bridgeStatusInfo.getStatus() == ThingStatus.OFFLINE) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
        } else if (bridgeStatusInfo.getStatus() == ThingStatus.ONLINE && thing.getStatus() == ThingStatus.OFFLINE
                && thing.getStatusInfo().getStatusDetail() == ThingStatusDetail.BRIDGE_OFFLINE) {
            updateStatus(ThingStatus.ONLINE);
        }
    }

    protected @Nullable Bridge getBridge() {
        ThingUID bridgeUID = thing.getBridgeUID();
        ThingHandlerCallback callback = this.callback;
        return bridgeUID == null || callback == null ? null : callback.getBridge(bridgeUID);
    }

    protected Configuration getConfig() {
        return thing.getConfiguration();
    }

    protected <T> T getConfigAs(Class<T> configurationClass) {
        return getConfig().as(configurationClass);
    }

    /**
     * A copy of the thing's configuration, for updateConfiguration.
     */
    protected Configuration editConfiguration() {
        return new Configuration(thing.getConfiguration().getProperties());
    }

    /**
     * Makes the thing's configuration the given one and tells the host.
     */
    protected void updateConfiguration(Configuration configuration) {
        Configuration current = thing.getConfiguration();
        current.keySet().stream().filter(key -> !configuration.containsKey(key)).forEach(key -> current.put(key, null));
        configuration.getProperties().forEach(current::put);
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.thingUpdated(thing);
        }
    }

    /**
     * A user's change of configuration parameters: they are stored through updateConfiguration; an initialized
     * handler is disposed before and initialized again after, unless it has its own updateConfiguration.
     */
    @Override
    public void handleConfigurationUpdate(Map<String, Object> configurationParameters) {
        Configuration configuration = editConfiguration();
        configurationParameters.forEach(configuration::put);
        boolean restart = List.of(ThingStatus.UNKNOWN, ThingStatus.ONLINE, ThingStatus.OFFLINE)
                .contains(thing.getStatus());
        // Skipping the restart for a subclass that declares updateConfiguration is this stub's own
        // rule, since openHAB restarts any initialized handler; openHAB also validates the
        // parameters first and returns early when they change nothing, which this code does not.
        for (Class<?> type = getClass(); restart && type != BaseThingHandler.class; type = type.getSuperclass()) {
            restart = Stream.of(type.getDeclaredMethods()).noneMatch(m -> m.getName().equals("updateConfiguration"));
        }
        if (restart) {
            dispose();
        }
        updateConfiguration(configuration);
        if (restart) {
            initialize();
        }
    }

    /**
     * The thing was changed from outside: the handler starts again with it.
     */
    @Override
    public void thingUpdated(Thing thing) {
        dispose();
        this.thing = thing;
        initialize();
    }

    protected void updateState(ChannelUID channelUID, State state) {
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.stateUpdated(channelUID, state);
        }
    }

    protected void updateState(String channelID, State state) {
        updateState(new ChannelUID(thing.getUID(), channelID), state);
    }

    /** Whether an item is linked to the channel (the host links every channel its thing has). */
    protected boolean isLinked(ChannelUID channelUID) {
        ThingHandlerCallback callback = this.callback;
        return callback != null && callback.isChannelLinked(channelUID);
    }

    protected void sendTimeSeries(ChannelUID channelUID, TimeSeries timeSeries) {
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.sendTimeSeries(channelUID, timeSeries);
        }
    }

    protected void triggerChannel(ChannelUID channelUID, String event) {
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.channelTriggered(thing, channelUID, event);
        }
    }

    protected void triggerChannel(String channelID, String event) {
        triggerChannel(new ChannelUID(thing.getUID(), channelID), event);
    }

    protected void updateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description) {
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.statusUpdated(thing, new ThingStatusInfo(status, statusDetail, description));
        }
    }

    protected void updateStatus(ThingStatus status, ThingStatusDetail statusDetail) {
        updateStatus(status, statusDetail, null);
    }

    protected void updateStatus(ThingStatus status) {
        updateStatus(status, ThingStatusDetail.NONE, null);
    }

    protected Map<String, String> editProperties() {
        return new HashMap<>(thing.getProperties());
    }

    /**
     * Sets the properties that differ and tells the host once if any did.
     */
    protected void updateProperties(@Nullable Map<String, String> properties) {
        boolean changed = false;
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!Objects.equals(thing.getProperties().get(entry.getKey()), entry.getValue())) {
                    thing.setProperty(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }
        }
        ThingHandlerCallback callback = this.callback;
        if (changed && callback != null) {
            callback.thingUpdated(thing);
        }
    }

    /** Sets one property and tells the host if it changed. */
    protected void updateProperty(String name, @Nullable String value) {
        ThingHandlerCallback callback = this.callback;
        if (!Objects.equals(thing.getProperties().get(name), value)) {
            thing.setProperty(name, value);
            if (callback != null) {
                callback.thingUpdated(thing);
            }
        }
    }

    protected ThingBuilder editThing() {
        // Location and semantic equipment tag are not carried into the builder, unlike openHAB's
        // editThing, so a thing rebuilt and passed to updateThing loses them.
        return ThingBuilder.create(thing.getThingTypeUID(), thing.getUID()).withBridge(thing.getBridgeUID())
                .withConfiguration(thing.getConfiguration()).withLabel(thing.getLabel())
                .withProperties(thing.getProperties()).withChannels(thing.getChannels());
    }

    /**
     * Unlike openHAB, which rejects the current thing instance itself with
     * IllegalArgumentException, this accepts it.
     */
    protected void updateThing(Thing thing) {
        thing.setHandler(this);
        thing.setStatusInfo(this.thing.getStatusInfo());
        this.thing = thing;
        ThingHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.thingUpdated(thing);
        }
    }
}
