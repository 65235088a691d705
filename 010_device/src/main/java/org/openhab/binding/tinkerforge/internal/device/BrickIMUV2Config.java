package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Settings for the IMU 2.0 Brick. Each field starts at the default named in the note beside it, so
 * a fresh instance holds no nulls. The two SPITFP port baud rates have no note.
 */
@NonNullByDefault
public class BrickIMUV2Config {
	Integer magnetometerRate = 5; //type="integer" default="5";
	Integer gyroscopeRange = 0; //type="integer" default="0";
	Integer gyroscopeBandwidth = 7; //type="integer" default="7";
	Integer accelerometerRange = 1; //type="integer" default="1";
	Integer accelerometerBandwidth = 3; //type="integer" default="3";
	Integer sensorFusionMode = 1; //type="integer" default="1";
	/**
	 * All eight update intervals default to 1000.
	 */
	Integer accelerationUpdateInterval = 1000; //type="integer" default="1000"; 
	Integer magneticFieldUpdateInterval = 1000; //type="integer" default="1000";
	Integer angularVelocityUpdateInterval = 1000; //type="integer" default="1000"; 
	Integer orientationUpdateInterval = 1000; //type="integer" default="1000"; 
	Integer quaternionUpdateInterval = 1000; //type="integer" default="1000"; 
	Integer linearAccelerationUpdateInterval = 1000; //type="integer" default="1000"; 
	Integer gravityVectorUpdateInterval = 1000; //type="integer" default="1000";
	Integer temperatureUpdateInterval = 1000; //type="integer" default="1000";
	Boolean statusLEDConfig = true; //type="boolean";
	Boolean spitfpEnableDynamicBaudrate = true; //type="boolean" default="true";
	Integer spitfpMinimumDynamicBaudrate = 400000; //type="integer" default="400000";
	Integer spitfpBaudratePortA = 1400000;
	Integer spitfpBaudratePortB = 1400000;
}
