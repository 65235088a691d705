/*
 * Copies a data value into one property of a channel's configuration instead of a channel state or
 * the thing configuration. apply looks the channel up by channelId on the handler's thing and
 * writes the converted value under property. It returns the configuration it was given unchanged.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Channel;

/**
 * A compatibility data mapper to set a channel's configuration property. Empty strings are removed.
 *
 */
@NonNullByDefault
public class ChannelProperty extends DataMapper {
    public final String property;

    public ChannelProperty(String dataName, String channelId, String property) {
        super(dataName, channelId);
        this.property = property;
    }

    public ChannelProperty(String dataName, String group, String channelId, String property) {
        super(dataName, group, channelId);
        this.property = property;
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        Channel channel = thingHandler.wsGetThing().getChannel(channelId);
        if (channel != null) {
            // An empty value stores null without calling toDatum. This base toDatum also yields
            // null, so subclasses override it to store a real object. An unknown channel id is
            // skipped without a log entry.
            channel.getConfiguration().put(property, !value.isEmpty() ? toDatum(value) : null);
        }
        return configuration;
    }

    protected @Nullable Object toDatum(String value) {
        return null;
    }
}
