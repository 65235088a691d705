/*
 * Holds a single setting, updateInterval, which defaults to 1000 when unset.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickMasterStackVoltageConfig {
	Integer updateInterval = 1000; //type="integer" default="1000";
}
