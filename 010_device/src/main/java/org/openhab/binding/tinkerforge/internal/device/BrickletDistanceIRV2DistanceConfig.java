/*
 * Holds one integer setting, updateInterval, which starts at 1000 unless set.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletDistanceIRV2DistanceConfig {
	Integer updateInterval = 1000; //type="integer" default="1000";
}
