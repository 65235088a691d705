package org.openhab.binding.stringdevice.internal;

/**
 * Implemented by the binding. Devices call it through notifyListener to process messages outside
 * the refresh cycle.
 */
public interface StringDeviceListener 
{
	/**
	 * Called when a device has messages to be processed
	 * @param identity The identity of the device
	 */
	void processMessagesFrom(String identity);
}
