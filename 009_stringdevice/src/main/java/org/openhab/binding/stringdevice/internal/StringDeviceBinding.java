package org.openhab.binding.stringdevice.internal;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openhab.binding.stringdevice.StringDevice;
import org.openhab.binding.stringdevice.StringDeviceBindingProvider;
import org.openhab.core.binding.AbstractActiveBinding;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.Command;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for using the configuration to read from the various devices
 * and to process the messages.
 * 
 */
public class StringDeviceBinding extends AbstractActiveBinding<StringDeviceBindingProvider> implements StringDeviceListener, ManagedService {
	
	private static Logger logger = LoggerFactory.getLogger(StringDeviceBinding.class);
	
	/**
	 * This is the master collection of devices
	 */
	private Map<String,StringDevice> devices = new HashMap<String,StringDevice>();
	
	/**
	 * Maps items to device identities
	 */
	private Map<String,String> itemMap = new HashMap<String, String>();
	
	/**
	 * Used to map the items to event types for messages that need to go back
	 * to openHAB
	 */
	private Map<String,Set<String>> contextMap = new HashMap<String,Set<String>>();
	
	/**
	 * Defines the amount of time between reconnection attempts to lost connections
	 */
	private long reconnectInterval = 3000;
	
	/**
	 * Defines the time between processing cycles
	 */
	private long refreshInterval = 100;
	
	/**
	 * Defines reconnection threads for dead connections.
	 */
	private Map<String, ReconnectThread> reconnect = Collections.synchronizedMap(new HashMap<String, ReconnectThread>());
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void internalReceiveCommand(String itemName, Command command) 
	{
		for (StringDeviceBindingProvider provider : providers)
		{
			String identity = provider.getItemDevice(itemName);
			if (identity != null)
			{
				// We have this item flagged against our device
				// lookup the device now
				StringDevice stringDevice = devices.get(identity);
				// Only String and Decimal commands are composed and written; other command types
				// are ignored.
				if ((command instanceof StringType) || (command instanceof DecimalType))
				{
					String message = provider.composeMessage(itemName, command.toString());
					if ((message != null) && (stringDevice != null) && stringDevice.isInitialized())
					{
						logger.debug("Sending string to " + identity + ":" + message);
				
						if (!stringDevice.writeString(message))
						{
							// A failed write marks the item UNDEF.
							provider.setUndefined(itemName);
						}
					}
				}
			}
		}
    }	

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getRefreshInterval() 
    {
    	return refreshInterval;
    }

    /** 
     * Handles the general cycle processing
     */
	@Override
	protected void execute() 
	{
		logger.debug("execute");
		
		// First make sure we have our devices all instantiated and ready
		HashMap<String, Set<StringDeviceBindingProvider>> deviceMappings = new HashMap<String, Set<StringDeviceBindingProvider>>();
		
		for (StringDeviceBindingProvider provider : providers)
		{
			for (String id : provider.getDevices())
			{
				// This handles the devices in the providers
				StringDevice dev;
				
				// A device is created once per identity and registers this binding so it can push
				// messages between cycles.
				if (!devices.containsKey(id))
				{
					dev = provider.createDevice(id);
					dev.addDeviceListener(this);
					devices.put(id, dev);
				}
				
				if (!deviceMappings.containsKey(id))
				{
					// Add for reverse discovery
					deviceMappings.put(id, new HashSet<StringDeviceBindingProvider>());
				}
				
				deviceMappings.get(id).add(provider);
			}
		}
		
		// Now check to see if we have providers for all the devices
		Set<String> devKeys = new HashSet<String>();
		// Iterates a copy because the loop removes entries from devices.
		devKeys.addAll(devices.keySet());
		
		// Now we know that we have the correct devices
		for (String id : devKeys)
		{
			// Now we have this device, see if we still have providers that care about it
			Set<StringDeviceBindingProvider> providers = deviceMappings.get(id);
			// No provider references the device any more, so close it, drop it and stop its
			// reconnect thread.
			if (providers == null)
			{
				// Get rid of this device, otherwise it will stay around forever as a zombie
				StringDevice dev = devices.get(id);
				if (dev.isInitialized())
				{
					dev.close();
				}
				
				devices.remove(id);
				
				// If we have a reconnect thread hanging around specifically for this device, kill it
				ReconnectThread rec = reconnect.get(id);
				if (rec != null)
				{
					// Only sets a flag; the thread exits after its current pause, up to
					// reconnectInterval.
					rec.shutdown();
				}
				reconnect.remove(id);
			}
			else
			{
				// We have this device, we should check for messages
				processMessagesFrom(id);
			}
		}
	}
	
	/**
	 * Handles the cyclic checking of messages from devices.  This is called internally from the
	 * cycle processing or in response to new information from a device.
	 * @param id The identity of the device
	 */
	public void processMessagesFrom(String id)
	{
		StringDevice device = devices.get(id);
		// Starts at most one reconnect thread per identity. The thread stays in the map after
		// connecting and keeps polling, so a later disconnect is retried by the same thread.
		if (!device.isInitialized())
		{
			// See if we have a reconnect thread for this, otherwise, throw up one
			if (reconnect.get(id) == null)
			{
				ReconnectThread rec = new ReconnectThread(device, reconnectInterval);
				rec.start();
				reconnect.put(id, rec);
			}
	
		}
		else
		{
			// Let's get some messages
			List<String> messages = device.getMessages();
			if (!messages.isEmpty())
			{
				// Every message goes to every provider; each provider filters by identity and
				// pattern.
				for (StringDeviceBindingProvider provider : providers)
				{
					for (String message : messages)
					{
						provider.processMessage(id, message);
					}
				}
			}
		}
	}

	@Override
	protected String getName() 
	{
		return "String Message Pump";
	}
	
	class ReconnectThread extends Thread
	{
		private long reconnectInterval;
		private StringDevice device;
		private volatile boolean shutdown = false;

		public ReconnectThread(StringDevice device, long reconnectInterval)
		{
			super("StringDevice reconnect thread");

			logger.debug("creating ReconnectThread");
			// Daemon, so it does not keep the JVM alive.
			setDaemon(true);
			
			this.reconnectInterval = reconnectInterval;
			this.device = device;
		}
		
		public void shutdown()
		{
			this.shutdown = true;
		}

		@Override
		public void run() 
		{
			logger.debug("StringDevice reconnect thread has been started");
			
			while (!shutdown)
			{
				// Locks the device so initialize does not overlap other code locking the same
				// device.
				synchronized (device)
				{
					if (!device.isInitialized())
					{
						try
						{
							logger.info("Initializing device " + device.getIdentity());
							device.initialize();
						}
						catch (Exception e)
						{
							// Failures are only logged; the next attempt comes after
							// reconnectInterval.
							logger.error("Error while executing background thread " + getName(), e);
							// Do nothing if this fails
							// We'll spin around again in a few seconds and try again
						}
					}
				}
				
				// Pause between reconnects
				pause(reconnectInterval);
			}
			
			logger.info("StringDevice reconnect thread  has been shut down");
		}
		
		protected void pause(long milliseconds)
		{
			try 
			{
				// An interrupt only cuts the pause short; the loop continues until shutdown is
				// set.
				Thread.sleep(milliseconds);
			} 
			catch (InterruptedException e) 
			{
				logger.debug("pausing StringDevice reconnect thread interrupted");
			}
		}
	}

	/**
	 * Handles runtime reconfiguration
	 */
	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException 
	{
		logger.debug("updated");

		// No properties are read; marking the binding configured is enough for the refresh cycle
		// to run.
		setProperlyConfigured(true);
	}
}
