/*
 * Holds per-channel lists of state options and supplies them to openHAB as dynamic state
 * descriptions. Callers register a list with setStateOptions. getStateDescription looks the list
 * up by channel UID and merges it into the channel's original description, or builds a new
 * writable one. The map is a ConcurrentHashMap, so registration and lookup need no extra locking,
 * and deactivation empties it.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.type.DynamicStateDescriptionProvider;
import org.openhab.core.types.StateDescription;
import org.openhab.core.types.StateDescriptionFragmentBuilder;
import org.openhab.core.types.StateOption;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = { DynamicStateDescriptionProvider.class, KumoOptionsDescriptionProvider.class })
@NonNullByDefault
public class KumoOptionsDescriptionProvider implements DynamicStateDescriptionProvider {

    private final Map<ChannelUID, @Nullable List<StateOption>> channelOptionsMap = new ConcurrentHashMap<>();
    private static Logger logger = LoggerFactory.getLogger(KumoOptionsDescriptionProvider.class);

    // Replaces any earlier list for the same channel; options must not be null because
    // ConcurrentHashMap rejects null values.
    public void setStateOptions(ChannelUID channelUID, List<StateOption> options) {
        channelOptionsMap.put(channelUID, options);
    }

    @Override
    public @Nullable StateDescription getStateDescription(Channel channel, @Nullable StateDescription original,
            @Nullable Locale locale) {
        logger.trace("getStateDescription for " + channel.getUID() + " ");
        List<StateOption> options = channelOptionsMap.get(channel.getUID());
        // Channels with no registered options get null, so this provider contributes nothing for
        // them.
        if (options == null) {
            return null;
        }
        logger.trace("getStateDescription for " + channel + " " + options);
        StateDescription answer;

        if (original != null) {
            // Keeps every field of the original description and swaps in the registered options.
            answer = StateDescriptionFragmentBuilder.create(original).withOptions(options).build()
            .toStateDescription();
        } else {
            answer = StateDescriptionFragmentBuilder.create().withReadOnly(false).withOptions(options).build().toStateDescription();
        }

        return answer;
    }

    @Deactivate
    public void deactivate() {
        channelOptionsMap.clear();
    }

}
