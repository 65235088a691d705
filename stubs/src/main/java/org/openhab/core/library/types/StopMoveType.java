/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.openhab.core.types.Command;

/**
 * Stops or restarts a rollershutter's movement.
 */
public enum StopMoveType implements Command {
    STOP,
    MOVE
}
