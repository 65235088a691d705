/*
 * Handles a station thing on top of the shared base handler, which it is given along with the
 * common HTTP client. Its configuration check reads the device configuration class and reports
 * refresh intervals below 30 as errors. The updateData override checks whether a back-off was in
 * effect; if so, it clears the backedOff flag and restarts the update task with the refresh value.
 * handleCommand reacts only to the temperature channel.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.core.config.core.status.ConfigStatusMessage;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
public class MitsubishiKumoCloudStationHandler extends MitsubishiKumoCloudBaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudStationHandler.class);

    private @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider = null;

    public MitsubishiKumoCloudStationHandler(Thing thing,
            @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider, HttpClient commonHttpClient,
            TimeZoneProvider timeZoneProvider) {
        super(thing, commonHttpClient);
        // timeZoneProvider is a field of the base class, set here because the super constructor
        // takes only the thing and client.
        this.timeZoneProvider = timeZoneProvider;
        this.optionsDescriptionProvider = optionsDescriptionProvider;
    }

    @Override
    public Collection<ConfigStatusMessage> getConfigStatus() {
        var config = getConfigAs(MitsubishiKumoCloudDeviceConfiguration.class);
        Collection<ConfigStatusMessage> status = new ArrayList<ConfigStatusMessage>();
        // For example, 29 produces an error keyed on refreshInterval with the refresh-invalid
        // message suffix, while 30 passes.
        if (config.refreshInterval < 30) {
            logger.warn("refreshInterval is too small: {}", config.refreshInterval);
            status.add(ConfigStatusMessage.Builder.error("refreshInterval").withMessageKeySuffix("refresh-invalid")
                    .withArguments("refreshInterval").build());
        }

        // An empty collection means the configuration is valid.
        return status;
    }

    @Override
    protected void updateData() {
        logger.info("updateData");
        if (backedOff) {
            logger.info("Was backed off, resuming regular update schedule.");
            // The flag is cleared before the restart, so later calls do not restart the schedule
            // again.
            backedOff = false;
            startUpdatesTask(refresh);
        }
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Matches on the channel id alone, so commands to other channels are ignored.
        if ("temperature".equals(channelUID.getId())) {
            var isRefresh = command instanceof RefreshType;
        }
    }
}
