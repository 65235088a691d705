package org.openhab.binding.tinkerforge.internal.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Where the brick daemon listens.
 */
@NonNullByDefault
public class BrickDaemonConfig {
    String host = "localhost";
    Integer port = 4223;
}
