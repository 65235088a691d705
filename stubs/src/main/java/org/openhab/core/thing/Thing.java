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

    Map<String, String> getProperties();

    void setProperty(String name, @Nullable String value);

    ThingStatus getStatus();

    ThingStatusInfo getStatusInfo();

    void setStatusInfo(ThingStatusInfo statusInfo);

    @Nullable
    ThingHandler getHandler();

    void setHandler(@Nullable ThingHandler handler);
}
