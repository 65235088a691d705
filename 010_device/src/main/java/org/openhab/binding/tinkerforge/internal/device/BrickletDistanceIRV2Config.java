/*
 * Three integer settings for the Distance IR Bricklet 2.0, each starting at the value its trailing
 * comment gives.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletDistanceIRV2Config {
	Integer movingAverageLength = 25; //type="integer" default="25";
	Integer distanceLEDConfig = 3; //type="integer" default="3";
	Integer statusLEDConfig = 3; //type="integer" default="3";
}
