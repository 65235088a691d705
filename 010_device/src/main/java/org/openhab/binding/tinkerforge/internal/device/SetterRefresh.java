package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A channel to refresh after a command, once the delay (ms) has passed, so its state shows what the setter did.
 */
@NonNullByDefault
public class SetterRefresh {
    public final String channel;
    public final int delay;

    public SetterRefresh(String channel, int delay) {
        this.channel = channel;
        this.delay = delay;
    }
}
