/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.config.core.status.ConfigStatusProvider;
import org.openhab.core.thing.Thing;

/** A thing handler that the host's config-status check reaches. */
@NonNullByDefault
public abstract class ConfigStatusThingHandler extends BaseThingHandler implements ConfigStatusProvider {

    public ConfigStatusThingHandler(Thing thing) {
        super(thing);
    }
}
