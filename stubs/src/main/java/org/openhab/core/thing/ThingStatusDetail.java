/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

public enum ThingStatusDetail {
    NONE,
    CONFIGURATION_PENDING,
    COMMUNICATION_ERROR,
    CONFIGURATION_ERROR,
    BRIDGE_OFFLINE,
    BRIDGE_UNINITIALIZED,
    GONE
}
