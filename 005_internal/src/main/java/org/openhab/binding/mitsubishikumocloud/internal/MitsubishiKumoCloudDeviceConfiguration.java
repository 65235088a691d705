package org.openhab.binding.mitsubishikumocloud.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The {@link MitsubishiKumoCloudDeviceConfiguration} is responsible for storing
 * the Serial Number of the indoor unit and the IP address
 * of the unit.
 */
@NonNullByDefault
public class MitsubishiKumoCloudDeviceConfiguration {

    public String serialNumber = "";
    public String ipAddress = "";
    public String password = "";
    public String cryptoSerial = "";
    /**
     * Used as the delay, in seconds, between polls; backoff doubles it, so 30 becomes 60.
     */
    public int refreshInterval = 30; // how often to refresh values, in seconds

}
