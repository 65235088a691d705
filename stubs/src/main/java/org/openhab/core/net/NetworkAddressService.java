/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.net;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This machine's address, as the stand-in host serves: the loopback address, so that nothing is sent to an
 * interface address of the machine.
 */
@NonNullByDefault
public class NetworkAddressService {

    public @Nullable String getPrimaryIpv4HostAddress() {
        return "127.0.0.1";
    }
}
