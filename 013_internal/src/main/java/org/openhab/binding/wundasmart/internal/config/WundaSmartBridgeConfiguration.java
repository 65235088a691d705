package org.openhab.binding.wundasmart.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Configuration for a Wunda Cloud Adapter.
 */
@NonNullByDefault
public class WundaSmartBridgeConfiguration {
    /**
     * Optional user name for accessing the Wunda Cloud
     */
    public String cloud_user = "";

    /**
     * Optional password for accessing the Wunda Cloud
     */
    public String cloud_password = "";

    /**
     * Adapter's IP address or host name
     */
    public String eth_ip_ro = "";

    /**
     * Defaults to an empty string like the other text settings, so an omitted entry never leaves
     * the field null.
     */
    public String authToken = "";

    /**
     * The poll interval, in seconds
     */
    public int pollInterval = 60;

    /**
     * Maximum number of retries when polling for updates
     */
    public int maxPollRetries = 10;

    /**
     * Maximum number of retries trying to change a register value
     */
    public int maxSetRegRetries = 10;

    public String company = "";
    public String sn = "";
    /**
     * Defaults to "0" rather than empty, unlike the neighbouring string fields.
     */
    public String id = "0";
    public String cloudId = "";
}
