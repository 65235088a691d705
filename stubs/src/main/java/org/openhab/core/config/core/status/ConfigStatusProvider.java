/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core.status;

import java.util.Collection;

/** What the host's config-status check asks: the messages about an entity's configuration. */
public interface ConfigStatusProvider {

    Collection<ConfigStatusMessage> getConfigStatus();
}
