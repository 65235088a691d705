/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.Channel;
import org.openhab.core.types.StateDescription;

/** A component the host asks for a channel's state description; null leaves the original in effect. */
@NonNullByDefault
public interface DynamicStateDescriptionProvider {

    @Nullable
    StateDescription getStateDescription(Channel channel, @Nullable StateDescription original,
            @Nullable Locale locale);
}
