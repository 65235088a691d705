package org.openhab.binding.stringdevice.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only logs start and stop. Devices are created and closed in StringDeviceBinding.execute.
 */
public final class StringDeviceActivator implements BundleActivator 
{
	private static Logger logger = LoggerFactory.getLogger(StringDeviceActivator.class);

	/** 
	 * Called whenever the OSGi framework starts our bundle
	 */
	public void start(BundleContext bc) throws Exception 
	{
		logger.debug("String device binding has been started.");
	}

	/** 
	 * Called whenever the OSGi framework stops our bundle
	 */
	public void stop(BundleContext bc) throws Exception 
	{
		logger.debug("String device binding has been stopped.");
	}
	
}
