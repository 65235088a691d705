/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

@NonNullByDefault
public class ThingType {

    private final ThingTypeUID uid;
    private final String label;

    public ThingType(ThingTypeUID uid, String label) {
        this.uid = uid;
        this.label = label;
    }

    public ThingTypeUID getUID() {
        return uid;
    }

    public String getLabel() {
        return label;
    }
}
