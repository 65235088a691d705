/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.openhab.core.types.Command;

/**
 * Up or down, as a rollershutter is moved.
 */
public enum UpDownType implements Command {
    UP,
    DOWN
}
