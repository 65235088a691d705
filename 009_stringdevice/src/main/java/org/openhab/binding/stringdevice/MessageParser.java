package org.openhab.binding.stringdevice;

/**
 * 
 * Interface for all message parsers and composers
 * 
 * Handles a format of "identity;details" where the parser breaks out the identity first
 * and then handles the details of message parsing.
 *
 */

public interface MessageParser 
{
	/**
	 * Used to get the device identity from the config items data
	 * @param config The incoming message from the bindings config data
	 * @return The discovered identity string
	 */
	String configIdentity(String config);
	
	/**
	 * Called to parse the incoming message
	 * @param message - The message to be parsed
	 * @return The resultant value
	 */
	String parse(String message);
	
	/**
	 * Returns the list of parameters found after parsing the message.  
	 * This allows a programmer to filter on static items but be able to handle the dynamic values.
	 * @return List of Strings found during parsing or null if no items found
	 */
	String[] getParams();
	
	/**
	 * Composes a message to go out to a device given a particular format.  
	 * The implementation must fill in any templates with this new information
	 * @param message - The value to be filled into the template
	 * @return The constructed message
	 */
	String composeMessage(String message);
}
