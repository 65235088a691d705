/*
 * Barometer settings with their starting values. The reference pressure is a BigDecimal built from
 * a string, so 1013.25 is held exactly instead of as a binary double.
 */
package org.openhab.binding.tinkerforge.internal.device;

import java.math.BigDecimal;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletBarometerConfig {
	BigDecimal referenceAirPressure = new BigDecimal("1013.25"); //type="decimal" default="1013.25";
	Integer pressureMovingAverageLength = 25; //type="integer" default="25";
	Integer pressureAverageLength = 10; //type="integer" default="10";
	Integer temperatureAverageLength = 10; //type="integer" default="10";
	Integer i2cMode = 0; //type="integer" default="0";
}
