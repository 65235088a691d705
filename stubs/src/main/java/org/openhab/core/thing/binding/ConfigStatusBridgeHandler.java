/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.config.core.status.ConfigStatusProvider;
import org.openhab.core.thing.Bridge;

/** A bridge handler that the host's config-status check reaches. */
@NonNullByDefault
public abstract class ConfigStatusBridgeHandler extends BaseBridgeHandler implements ConfigStatusProvider {

    public ConfigStatusBridgeHandler(Bridge bridge) {
        super(bridge);
    }
}
