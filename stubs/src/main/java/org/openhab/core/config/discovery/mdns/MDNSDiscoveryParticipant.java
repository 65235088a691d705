/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.discovery.mdns;

import java.util.Set;

import javax.jmdns.ServiceInfo;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;

/**
 * Turns the mDNS services of one type into discovery results; standin.Host looks the services up on scan.
 */
@NonNullByDefault
public interface MDNSDiscoveryParticipant {

    Set<ThingTypeUID> getSupportedThingTypeUIDs();

    String getServiceType();

    @Nullable
    DiscoveryResult createResult(ServiceInfo service);

    @Nullable
    ThingUID getThingUID(ServiceInfo service);
}
