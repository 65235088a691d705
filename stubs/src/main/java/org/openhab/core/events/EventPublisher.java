/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.events;

import org.openhab.core.types.State;

public interface EventPublisher {

    void postUpdate(String itemName, State newState);
}
