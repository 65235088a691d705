/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

public enum ThingStatus {
    UNINITIALIZED,
    INITIALIZING,
    UNKNOWN,
    ONLINE,
    OFFLINE,
    REMOVING,
    REMOVED
}
