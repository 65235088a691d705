/*
 * Account bridge settings; the handler rejects blank credentials, brands other than kia, hyundai
 * or genesis, and poll intervals below 15.
 */
package org.openhab.binding.pleos.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class PleosAccountConfiguration {
    public String clientId = "";
    public String clientSecret = "";
    public String brand = "kia";
    public int pollInterval = 30;
    public boolean locationEnabled = false;
}
