/*
 * LED strip configuration with defaults for chip type, channel mapping, frame duration and clock
 * frequency, plus a frame-started channel flag that is off by default.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletLEDStripConfig {
    Integer chipType = 2801;
    Integer channelMapping = 36;
    Integer frameDuration = 1000;
    Integer clockFrequency = 1666666;
    Boolean enableFrameStartedChannel = false;
}
