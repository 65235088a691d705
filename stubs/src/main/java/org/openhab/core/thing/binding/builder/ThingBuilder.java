/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.internal.ThingImpl;

@NonNullByDefault
public class ThingBuilder {

    protected final ThingTypeUID thingTypeUID;
    protected final ThingUID thingUID;
    protected @Nullable ThingUID bridgeUID;
    protected Configuration configuration = new Configuration();
    protected final Map<String, String> properties = new HashMap<>();
    protected @Nullable String label;
    protected final List<Channel> channels = new ArrayList<>();

    protected ThingBuilder(ThingTypeUID thingTypeUID, ThingUID thingUID) {
        this.thingTypeUID = thingTypeUID;
        this.thingUID = thingUID;
    }

    public static ThingBuilder create(ThingTypeUID thingTypeUID, ThingUID thingUID) {
        return new ThingBuilder(thingTypeUID, thingUID);
    }

    public ThingBuilder withBridge(@Nullable ThingUID bridgeUID) {
        this.bridgeUID = bridgeUID;
        return this;
    }

    public ThingBuilder withConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public ThingBuilder withLabel(@Nullable String label) {
        this.label = label;
        return this;
    }

    public ThingBuilder withProperties(Map<String, String> properties) {
        this.properties.putAll(properties);
        return this;
    }

    public ThingBuilder withProperty(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public ThingBuilder withChannels(List<Channel> channels) {
        this.channels.addAll(channels);
        return this;
    }

    /** Adds the channel, replacing one of the same UID. */
    public ThingBuilder withChannel(Channel channel) {
        // openHAB throws IllegalArgumentException for a channel whose UID is already present
        // instead of replacing it.
        channels.removeIf(c -> c.getUID().equals(channel.getUID()));
        channels.add(channel);
        return this;
    }

    public ThingBuilder withoutChannels(List<Channel> channels) {
        channels.forEach(channel -> this.channels.removeIf(c -> c.getUID().equals(channel.getUID())));
        return this;
    }

    public Thing build() {
        ThingImpl thing = new ThingImpl(thingTypeUID, thingUID, bridgeUID, configuration, properties, label);
        thing.setChannels(channels);
        return thing;
    }
}
