package org.openhab.binding.wundasmart.internal.handler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.datamap.ConfigMapper;
import org.openhab.binding.wundasmart.internal.datamap.DataMapper;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WundaSmartDeviceHandler} is the common part of the handlers of the devices a hub
 * commands: it pairs the thing with its hub's bridge handler, which polls the hub and hands the
 * values to the thing's data mappings, and it sends commands to the hub through that handler.
 */
@NonNullByDefault
public abstract class WundaSmartDeviceHandler extends BaseThingHandler implements WundaSmartHandler {

    private final Logger logger = LoggerFactory.getLogger(WundaSmartDeviceHandler.class);

    /**
     * Each thing has mappers of its own, because some of them keep the last value they saw.
     */
    private final Map<String, DataMapper> dataMappingsByDataName = new HashMap<>();
    private final Map<String, DataMapper> dataMappingsByInternal = new HashMap<>();

    protected WundaSmartDeviceHandler(Thing thing, DataMapper... dataMappings) {
        super(thing);
        for (DataMapper defn : dataMappings) {
            dataMappingsByDataName.put(defn.dataName, defn);
        }
        DataMapper.reverseMap(dataMappingsByDataName, dataMappingsByInternal);
    }

    @Override
    public @Nullable String getPairedDeviceKey() {
        return (String) thing.getConfiguration().get("sn");
    }

    /**
     * The hub's bridge handler, or null while the thing has no hub.
     */
    protected @Nullable WundaSmartBridgeHandler getBridgeHandler() {
        final Bridge bridge = getBridge();
        return bridge != null && bridge.getHandler() instanceof WundaSmartBridgeHandler bridgeHandler ? bridgeHandler
                : null;
    }

    /**
     * The hub id of this device, which the hub's listing keeps up to date.
     */
    protected @Nullable String getId() {
        return (String) thing.getConfiguration().get("id");
    }

    @Override
    public void initialize() {
        final WundaSmartBridgeHandler bridgeHandler = getBridgeHandler();
        if (bridgeHandler == null) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_UNINITIALIZED, "No hub.");
        } else {
            // The thing goes ONLINE with the first values the hub reports for it.
            updateStatus(ThingStatus.UNKNOWN);
            bridgeHandler.startDeviceHandling(this);
        }
    }

    @Override
    public void dispose() {
        final WundaSmartBridgeHandler bridgeHandler = getBridgeHandler();
        if (bridgeHandler != null) {
            bridgeHandler.stopDeviceHandling(this);
        }
        super.dispose();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        final WundaSmartBridgeHandler bridgeHandler = getBridgeHandler();
        final String id = getId();
        if (bridgeHandler != null) {
            if (command instanceof RefreshType) {
                bridgeHandler.deviceRefresh(this, 0);
            } else if (id != null) {
                logger.trace("{}: Command: {} {}", channelUID, command.getClass().getSimpleName(), command);
                // Channel ids are mapped back to data names. Channels without a mapping are ignored.
                final DataMapper defn = wsGetDataMappingByInternal(channelUID.getId());
                if (defn != null) {
                    bridgeHandler.setRegister(id, defn.dataName, defn.fromType(channelUID, command));
                }
            }
        }
    }

    // Begin WundaSmartHandler
    @Override
    public Thing wsGetThing() {
        return getThing();
    }

    @Override
    public @Nullable DataMapper wsGetDataMappingByDataName(String dataName) {
        return dataMappingsByDataName.get(dataName);
    }

    @Override
    public @Nullable DataMapper wsGetDataMappingByInternal(String internal) {
        return dataMappingsByInternal.get(internal);
    }

    @Override
    public void wsUpdateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description) {
        updateStatus(status, statusDetail, description);
    }

    @Override
    public void wsUpdateState(String channelId, State state) {
        // The hub only reports values of the devices it sees.
        if (thing.getStatus() != ThingStatus.ONLINE) {
            updateStatus(ThingStatus.ONLINE);
        }
        updateState(channelId, state);
    }

    @Override
    public Configuration wsEditConfiguration() {
        return editConfiguration();
    }

    @Override
    public void wsUpdateConfiguration(Configuration configuration) {
        // Values from the hub are stored without being sent back.
        super.updateConfiguration(configuration);
    }
    // End WundaSmartHandler

    /**
     * User updates to config mappings are also sent to the hub as set register requests.
     */
    @Override
    protected void updateConfiguration(Configuration configuration) {
        final WundaSmartBridgeHandler bridgeHandler = getBridgeHandler();
        final String id = getId();
        if (bridgeHandler != null && id != null) {
            final Configuration oldConfig = thing.getConfiguration();
            configuration.getProperties().forEach((name, value) -> {
                if (value != null && !value.equals(oldConfig.get(name))
                        && wsGetDataMappingByInternal(name) instanceof ConfigMapper defn) {
                    bridgeHandler.setRegister(id, defn.dataName, defn.asString(name, value));
                }
            });
        }
        super.updateConfiguration(configuration);
    }
}
