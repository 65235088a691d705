package org.openhab.binding.stringdevice;

import java.util.HashSet;
import java.util.Set;

import org.openhab.core.binding.BindingConfig;
import org.openhab.core.events.EventPublisher;
import org.openhab.core.items.Item;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.UnDefType;
import org.openhab.model.item.binding.AbstractGenericBindingProvider;
import org.openhab.model.item.binding.BindingConfigParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for parsing the binding configuration and initializing
 * the various binding instances according to the parsed binding configuration.
 * 
 *
 */
public abstract class StringDeviceBindingProvider extends AbstractGenericBindingProvider {

	private static Logger logger = LoggerFactory.getLogger(StringDeviceBindingProvider.class);
		
	protected EventPublisher eventPublisher = null;
	
	public void setEventPublisher(EventPublisher eventPublisher) 
	{
		this.eventPublisher = eventPublisher;
	}
	
	public void unsetEventPublisher(EventPublisher eventPublisher) 
	{
		this.eventPublisher = null;
	}
	
	public Set<String> getAllItems()
	{
		// Returns the live key set of bindingConfigs, not a copy.
		return bindingConfigs.keySet();
	}

	public Set<String> getDevices()
	{
		// Items sharing a device add one identity.
		Set<String> result = new HashSet<String>();
		
		synchronized (bindingConfigs)
		{
			for (BindingConfig device : bindingConfigs.values())
			{
				if (device instanceof StringDeviceConfig)
				{
					result.add(((StringDeviceConfig)device).getIdentity());
				}
			}
			
			return result;
		}
	}
	
	public void processMessage(String identity, String message)
	{
		for (String itemName : getAllItems())
		{
			// The cast assumes every config is a StringDeviceConfig, which getDevices and
			// getItemDevice check instead.
			StringDeviceConfig config = (StringDeviceConfig) bindingConfigs.get(itemName);
			if (identity.equals(config.getIdentity()))
			{
				// We have mention of our device, see if this matches our regexp
				String command = config.parseMessage(message);
				// Null means the message did not match this item's pattern or params, so the item
				// gets no update.
				if (command != null)
				{
					// We have found our match - we need to create a command from this
					for (Set<Item> itemSet : contextMap.values())
					{
						// Check each item to see if this is the right one
						for (Item item : itemSet)
						{
							if (itemName.equals(item.getName()))
							{
								logger.debug("Sending " + message + " to " + itemName);
								
								// For Number items the parsed text must be numeric for DecimalType
								// to accept it; other text gives the item no update.
								if (item instanceof NumberItem)
								{
									try
									{
										eventPublisher.postUpdate(itemName, new DecimalType(command));
									}
									catch (NumberFormatException e)
									{
										logger.warn("Not a number for " + itemName + ": " + command);
									}
								}
								else
								{
									eventPublisher.postUpdate(itemName, new StringType(command));
								}
								
								// Stops scanning only this context's set; other contexts are still
								// searched.
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Used to generate sub classes of StringDevice
	 * @param identity The identity of the device to be created
	 * @return The appropriate StringDevice
	 */
	public abstract StringDevice createDevice(String identity);
	
	/**
	 * Called once per item config. RegexParser keeps per-config state, so each config needs its
	 * own instance.
	 */
	public MessageParser createParser()
	{
		return new RegexParser();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateItemType(Item item, String bindingConfig) throws BindingConfigParseException 
	{
		if (!(item instanceof StringItem) &&
			!(item instanceof NumberItem))
		{
			throw new BindingConfigParseException("item '" + item.getName()
					+ "' is of type '" + item.getClass().getSimpleName()
					+ "', only String and Number items are allowed - please check your *.items configuration");
		}
		else return;
	}
		
	@Override
	public void processBindingConfiguration(String context, Item item, String bindingConfig) throws BindingConfigParseException 
	{
		// Create the appropriate BindingConfig		
		StringDeviceConfig config;
		try
		{
			config = new StringDeviceConfig(bindingConfig, createParser());
		}
		catch (RuntimeException e)
		{
			// The parser fails this way on a missing REGEXP(, unbalanced brackets or a bad pattern
			throw new BindingConfigParseException("item '" + item.getName()
					+ "' has a malformed binding config '" + bindingConfig + "': " + e.getMessage());
		}
		// The config constructor has already run configIdentity, so the identity is known here.
		addBindingConfig(item, config);

    	// Store the reference to this item for command processing
    	Set<Item> items = contextMap.get(context);
    	if (items == null)
    	{
    		items = new HashSet<Item>();
    		contextMap.put(context, items);
    	}
    	items.add(item);
	}
	
	/**
	 * Returns the identity of the device attached to this item
	 * @param itemName The name of the item
	 * @return The identity of the device or null if the item is not attached to a device
	 */
	public String getItemDevice(String itemName)
	{
		// Access to our stored BindingConfigs needs to be done in a thread safe way
		synchronized (bindingConfigs)
		{
			BindingConfig device = bindingConfigs.get(itemName);
			if ((device != null) && (device instanceof StringDeviceConfig))
			{
				return ((StringDeviceConfig)device).getIdentity();
			}
		}	
		
		return null;
	}

	public String composeMessage(String itemName, String msg) 
	{
		String composed = null;
		
		synchronized (bindingConfigs)
		{
			BindingConfig dev = bindingConfigs.get(itemName);
			if ((dev != null) && (dev instanceof StringDeviceConfig))
			{
				StringDeviceConfig device = (StringDeviceConfig)dev;
				// The result stays null for unknown items, and the caller then sends nothing.
				composed = device.composeMessage(msg);
			}
		}	
		
		return composed;
	}

	public void setUndefined(String itemName) 
	{
		// Requires eventPublisher to be set.
		eventPublisher.postUpdate(itemName, UnDefType.UNDEF);
	}
}
