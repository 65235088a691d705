/*
 * Holds one configuration value, the LED count, which defaults to 0.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletLEDStripAllLEDsConfig {
    Integer ledCount = 0;
}
