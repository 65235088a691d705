/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.openhab.core.types.Command;

public enum RewindFastforwardType implements Command {
    REWIND,
    FASTFORWARD
}
