/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This machine's addresses.
 */
@NonNullByDefault
public class NetworkAddressService {

    /** The first IPv4 address of an interface that is up and not the loopback; null when there is none. */
    public @Nullable String getPrimaryIpv4HostAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to be read
        }
        return null;
    }
}
