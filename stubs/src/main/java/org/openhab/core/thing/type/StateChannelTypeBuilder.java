/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.types.StateDescription;

/**
 * Builds a state channel type; the state description is taken and not kept.
 */
@NonNullByDefault
public class StateChannelTypeBuilder extends ChannelTypeBuilder<StateChannelTypeBuilder> {

    private final String itemType;

    StateChannelTypeBuilder(ChannelTypeUID uid, String label, String itemType) {
        super(uid, label);
        this.itemType = itemType;
    }

    public StateChannelTypeBuilder withStateDescription(StateDescription stateDescription) {
        return this;
    }

    @Override
    public ChannelType build() {
        return new ChannelType(uid, label, itemType, configDescriptionURI);
    }
}
