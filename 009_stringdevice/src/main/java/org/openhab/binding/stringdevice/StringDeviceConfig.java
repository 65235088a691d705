package org.openhab.binding.stringdevice;

import org.openhab.core.binding.BindingConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the string identifier parsing and encapsulation
 *
 */
public class StringDeviceConfig implements BindingConfig 
{
	static final Logger logger = LoggerFactory.getLogger(StringDeviceConfig.class);
	
	/**
	 * Handles the identity parsing
	 */
	protected String identity = null;
	
	/** 
	 * Handles the message parsing
	 */
	MessageParser parser = null;
	
	/**
	 * Construct a configuration from the binding string
	 * @param config The formatted string from the binding configuration
	 * @param parser The parser used for the configuration and the messages
	 */
	public StringDeviceConfig(String config, MessageParser parser)
	{
		// Determine the identity of the main device first
		identity = parser.configIdentity(config);

		// configIdentity has run above and built this parser's pattern and template.
		this.parser = parser;
	}
	
	/**
	 * Set the identity of this particular device
	 * @param identity The identity of the device in the framework
	 */
	public void setIdentity(String identity)
	{
		// Changes only the stored identity; the parser keeps what it parsed.
		this.identity = identity;
	}
	
	public String getIdentity()
	{
		return this.identity;
	}
	

	
	/**
	 * Parses an incoming message with the configured parser
	 */
	public String parseMessage(String message)
	{
		// Null when the message does not match.
		return parser.parse(message);
	}
	
	/**
	 * Returns the params if there are any
	 * @return null if no params found
	 */
	public String[] getParams()
	{
		return parser.getParams();
	}
	
	public String composeMessage(String message)
	{
		return parser.composeMessage(message);
	}
}
