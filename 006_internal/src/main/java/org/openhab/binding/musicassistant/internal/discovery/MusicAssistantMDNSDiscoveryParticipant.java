/*
 * Turns mDNS announcements of Music Assistant servers into bridge discovery results. getThingUID
 * builds the bridge UID from the service name. createResult reuses that UID and adds the first
 * host address and the port as properties.
 */
package org.openhab.binding.musicassistant.internal.discovery;

import java.util.Set;

import javax.jmdns.ServiceInfo;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.musicassistant.internal.MusicAssistantBindingConstants;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.config.discovery.mdns.MDNSDiscoveryParticipant;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MDNSDiscoveryParticipant.class, configurationPid = "discovery.mdns.musicassistant")
@NonNullByDefault
public class MusicAssistantMDNSDiscoveryParticipant implements MDNSDiscoveryParticipant {

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantMDNSDiscoveryParticipant.class);

    @Override
    public Set<ThingTypeUID> getSupportedThingTypeUIDs() {
        return Set.of(MusicAssistantBindingConstants.THING_TYPE_BRIDGE);
    }

    @Override
    public String getServiceType() {
        // Music Assistant uses _mass._tcp.local. service discovery
        return "_mass._tcp.local.";
    }

    @Override
    public @Nullable ThingUID getThingUID(@Nullable ServiceInfo service) {
        // A missing service yields no UID, which createResult also treats as no result.
        if (service == null) {
            return null;
        }
        return new ThingUID(MusicAssistantBindingConstants.THING_TYPE_BRIDGE, service.getName());
    }

    @Override
    public @Nullable DiscoveryResult createResult(ServiceInfo service) {
        ThingUID thingUID = getThingUID(service);
        if (thingUID == null) {
            return null;
        }

        String[] hostAddresses = service.getHostAddresses();
        // A service that resolves to no address cannot be connected to, so it is skipped with a
        // debug log.
        if (hostAddresses.length == 0) {
            logger.debug("No host addresses found for MA service: {}", service.getName());
            return null;
        }
        // When several addresses are announced, only the first is used, in whatever order the mDNS
        // library returns them.
        String hostname = hostAddresses[0];
        int port = service.getPort();

        logger.debug("Discovered Music Assistant server: {} at {}:{}", service.getName(), hostname, port);

        // The hostname is the representation property, so a server found again at the same
        // hostname is matched to the existing bridge rather than listed twice; the label shows it
        // too.
        return DiscoveryResultBuilder.create(thingUID)
                .withProperty("hostname", hostname)
                .withProperty("port", port)
                .withRepresentationProperty("hostname")
                .withLabel("Music Assistant (" + hostname + ")")
                .build();
    }
}
