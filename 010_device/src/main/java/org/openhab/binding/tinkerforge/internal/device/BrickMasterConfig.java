/*
 * Default Master Brick settings: status LED on, dynamic spitfp baud rate enabled with a floor of
 * 400000, and ports A through D each starting at 1400000.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickMasterConfig {
	Boolean statusLEDConfig = true; //type="boolean";
	Boolean spitfpEnableDynamicBaudrate = true; //type="boolean" default="true";
	Integer spitfpMinimumDynamicBaudrate = 400000; //type="integer" default="400000";
	Integer spitfpBaudratePortA = 1400000;
	Integer spitfpBaudratePortB = 1400000;
	Integer spitfpBaudratePortC = 1400000;
	Integer spitfpBaudratePortD = 1400000;
}
