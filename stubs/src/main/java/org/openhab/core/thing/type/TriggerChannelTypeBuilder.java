/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class TriggerChannelTypeBuilder extends ChannelTypeBuilder<TriggerChannelTypeBuilder> {

    TriggerChannelTypeBuilder(ChannelTypeUID uid, String label) {
        super(uid, label);
    }

    @Override
    public ChannelType build() {
        return new ChannelType(uid, label, null, configDescriptionURI);
    }
}
