/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.net.URI;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds a channel type; state() and trigger() start the two kinds. The description is taken and not kept.
 */
@NonNullByDefault
public abstract class ChannelTypeBuilder<T extends ChannelTypeBuilder<T>> {

    protected final ChannelTypeUID uid;
    protected final String label;
    protected @Nullable URI configDescriptionURI;

    protected ChannelTypeBuilder(ChannelTypeUID uid, String label) {
        this.uid = uid;
        this.label = label;
    }

    public static StateChannelTypeBuilder state(ChannelTypeUID uid, String label, String itemType) {
        return new StateChannelTypeBuilder(uid, label, itemType);
    }

    public static TriggerChannelTypeBuilder trigger(ChannelTypeUID uid, String label) {
        return new TriggerChannelTypeBuilder(uid, label);
    }

    @SuppressWarnings("unchecked")
    public T withConfigDescriptionURI(URI configDescriptionURI) {
        this.configDescriptionURI = configDescriptionURI;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withDescription(String description) {
        return (T) this;
    }

    public abstract ChannelType build();
}
