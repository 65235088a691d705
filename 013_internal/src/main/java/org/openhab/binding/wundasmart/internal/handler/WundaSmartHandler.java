package org.openhab.binding.wundasmart.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.datamap.DataMapper;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.types.State;

/**
 * The {@link WundaSmartHandler} is what the hub's bridge handler and the data mappers use of a hub or
 * device handler: its pairing key, its data mappings, and its thing's status, states and
 * configuration.
 */
@NonNullByDefault
public interface WundaSmartHandler {

    /**
     * The key the hub pairs this handler by: the sn of a hub or device, the hub id of a room; null
     * while it is not configured.
     */
    @Nullable
    String getPairedDeviceKey();

    Thing wsGetThing();

    /**
     * The mapping of a data point the hub reports, by its name.
     */
    @Nullable
    DataMapper wsGetDataMappingByDataName(String dataName);

    /**
     * The mapping that writes to a channel id or configuration name of this thing.
     */
    @Nullable
    DataMapper wsGetDataMappingByInternal(String internal);

    void wsUpdateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description);

    default void wsUpdateStatus(ThingStatus status) {
        wsUpdateStatus(status, ThingStatusDetail.NONE, null);
    }

    void wsUpdateState(String channelId, State state);

    Configuration wsEditConfiguration();

    /**
     * Stores configuration read from the hub, without sending it back to the hub.
     */
    void wsUpdateConfiguration(Configuration configuration);
}
