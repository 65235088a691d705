/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.binding.ThingHandler;

@NonNullByDefault
public interface Thing {

    String PROPERTY_VENDOR = "vendor";
    String PROPERTY_FIRMWARE_VERSION = "firmwareVersion";
    String PROPERTY_HARDWARE_VERSION = "hardwareVersion";
    String PROPERTY_MODEL_ID = "modelId";

    ThingUID getUID();

    ThingTypeUID getThingTypeUID();

    @Nullable
    String getLabel();

    @Nullable
    ThingUID getBridgeUID();

    Configuration getConfiguration();

    List<Channel> getChannels();

    @Nullable
    Channel getChannel(String channelId);

    @Nullable
    String getLocation();

    @Nullable
    String getSemanticEquipmentTag();

    Map<String, String> getProperties();

    void setProperty(String name, @Nullable String value);

    ThingStatus getStatus();

    ThingStatusInfo getStatusInfo();

    void setStatusInfo(ThingStatusInfo statusInfo);

    @Nullable
    ThingHandler getHandler();

    void setHandler(@Nullable ThingHandler handler);
}
