/*
 * Account settings read through getConfigAs; refreshInterval is the polling delay in seconds, one
 * hour by default.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class MitsubishiKumoCloudAccountConfiguration {

    public String username = "";
    public String password = "";
    public int refreshInterval = 3600;
    public boolean cacheResults = false;
}
