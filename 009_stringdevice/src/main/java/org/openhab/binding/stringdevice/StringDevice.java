package org.openhab.binding.stringdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openhab.binding.stringdevice.internal.StringDeviceListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the basic I/O for a String device.  It is just a generic device.
 * The concepts of the device are completely abstracted
 *
 */
public abstract class StringDevice 
{	
	final static protected Logger logger = LoggerFactory.getLogger(StringDevice.class);

	/**
	 * The identity of the device
	 */
	protected String identity;
	
	/*
	 * These are data streams used to communicate over the medium we have
	 * to use for talking to the device.
	 */
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	
	/**
	 * When we get through reading all of the messages in the buffer
	 * we store them in this collection so we can fire them out
	 * to anyone listening
	 */
	protected List<String> messages;
	
	public StringDevice(String identity)
	{
		// A list, so repeated messages stay and arrive in order.
		this.messages = new ArrayList<String>();
		
		this.identity = identity;
	}
	
	public String getIdentity()
	{
		return this.identity;
	}
	
	/**
	 * This is responsible for getting a connection to the device and getting the streams ready for use
	 */
	public abstract void initialize() throws InitializationException;
	
	/**
	 * Handles the process of writing a message out to the device
	 * @param msg The message to be written
	 * @return true if writing was successful
	 */
	public boolean writeString(String msg)
	{
		logger.debug("Writing '{}' to device {}", new String[] { msg, identity } );
		
		try 
		{
			// Uses the platform default charset. This needs outputStream to be set, but
			// isInitialized only checks inputStream.
			outputStream.write(msg.getBytes());
			outputStream.flush();
		} 
		catch (IOException e) 
		{
			logger.error("Error writing '{}' to device {}: {}", new String[] { msg, identity, e.getMessage() });
			// The binding reacts to false by setting the item to UNDEF.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Handles the closing of the connection to the device
	 */
	public abstract void close();
	
	/**
	 * Called to check to see if this device is ready
	 * @return true if the device has an open connection
	 */
	public boolean isInitialized()
	{
		if (inputStream != null) return true;
		return false;
	}
	
	public List<String> getMessages()
	{
		// Never null. While the device is not initialized it returns empty and leaves the buffered
		// messages in place.
		List<String> result = Collections.synchronizedList(new ArrayList<String>());
		
		if (!isInitialized()) return result;
		
		// This operation gobbles all of the messages that accumulated in our buffer
		synchronized (messages)
		{
			result.addAll(messages);
			messages.clear();
		}
		
		return result;
	}

	private StringDeviceListener listener;
	
	protected void notifyListener()
	{
		if (listener != null) listener.processMessagesFrom(this.getIdentity());
	}
	
	/**
	 * Only one listener is held; a second call replaces the first.
	 */
	public void addDeviceListener(StringDeviceListener listener)
	{
		this.listener = listener;
	}
}
