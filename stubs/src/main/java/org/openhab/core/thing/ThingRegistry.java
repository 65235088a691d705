/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/** The things the host holds. */
@NonNullByDefault
public interface ThingRegistry {

    @Nullable
    Thing get(ThingUID uid);
}
