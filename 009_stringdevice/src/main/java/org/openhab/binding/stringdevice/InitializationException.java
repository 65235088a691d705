package org.openhab.binding.stringdevice;

/**
 * Thrown by StringDevice.initialize when the connection to the device can't be made ready.
 */
public class InitializationException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public InitializationException(String message)
	{
		super(message);
	}
}
