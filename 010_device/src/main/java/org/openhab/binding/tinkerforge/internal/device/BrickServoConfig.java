/*
 * Default Servo Brick settings: minimum voltage 5 as a BigDecimal, status LED on, dynamic spitfp
 * baud rate with a 400000 floor, and ports A and B at 1400000.
 */
package org.openhab.binding.tinkerforge.internal.device;

import java.math.BigDecimal;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickServoConfig {
	BigDecimal minimumVoltage = new BigDecimal(5); //type="decimal" default="5";
	Boolean statusLEDConfig = true; //type="boolean" default="true";
	Boolean spitfpEnableDynamicBaudrate = true; //type="boolean" default="true";
	Integer spitfpMinimumDynamicBaudrate = 400000; //type="integer" default="400000";
	Integer spitfpBaudratePortA = 1400000;
	Integer spitfpBaudratePortB = 1400000;
}
