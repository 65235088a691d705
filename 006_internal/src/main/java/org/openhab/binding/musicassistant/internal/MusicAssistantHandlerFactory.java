/*
 * Registers as an OSGi ThingHandlerFactory and turns each server or player thing into its handler.
 * The constructor receives four injected services and keeps them in final fields. createHandler
 * passes the WebSocket factory to the bridge handler, and the state description provider and audio
 * HTTP server to the player handler. Both handlers also get a base URL built from the primary IPv4
 * address and the HTTP service port. That URL is rebuilt on every handler creation and is null
 * when either part cannot be found.
 */
package org.openhab.binding.musicassistant.internal;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.mitsubishikumocloud.internal.KumoOptionsDescriptionProvider;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantBridgeHandler;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantPlayerHandler;
import org.openhab.core.audio.AudioHTTPServer;
import org.openhab.core.io.net.http.WebSocketFactory;
import org.openhab.core.net.HttpServiceUtil;
import org.openhab.core.net.NetworkAddressService;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MusicAssistantHandlerFactory} is responsible for creating things and thing
 * handlers.
 *
 */
@NonNullByDefault
@Component(configurationPid = "binding.musicassistant", service = ThingHandlerFactory.class)
public class MusicAssistantHandlerFactory extends BaseThingHandlerFactory {

    /**
     * This immutable set is what supportsThingType checks. createHandler repeats the same two
     * comparisons and returns null for anything else.
     */
    private static final Set<ThingTypeUID> SUPPORTED_THING_TYPES_UIDS = Set.of(MusicAssistantBindingConstants.THING_TYPE_BRIDGE,
            MusicAssistantBindingConstants.THING_TYPE_PLAYER);

    private final WebSocketFactory webSocketFactory;
    private final KumoOptionsDescriptionProvider stateDescriptionProvider;
    private final AudioHTTPServer audioHTTPServer;
    private final NetworkAddressService networkAddressService;
    private final Logger logger = LoggerFactory.getLogger(MusicAssistantHandlerFactory.class);

    @Activate
    public MusicAssistantHandlerFactory(@Reference WebSocketFactory webSocketFactory,
            @Reference KumoOptionsDescriptionProvider stateDescriptionProvider,
            @Reference AudioHTTPServer audioHTTPServer,
            @Reference NetworkAddressService networkAddressService) {
        this.webSocketFactory = webSocketFactory;
        this.stateDescriptionProvider = stateDescriptionProvider;
        this.audioHTTPServer = audioHTTPServer;
        this.networkAddressService = networkAddressService;
    }

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return SUPPORTED_THING_TYPES_UIDS.contains(thingTypeUID);
    }

    /**
     * The Bridge cast is made only for the server UID and relies on that thing being a Bridge
     * instance. If it is not, the cast throws ClassCastException.
     */
    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        ThingTypeUID thingTypeUID = thing.getThingTypeUID();

        if (MusicAssistantBindingConstants.THING_TYPE_BRIDGE.equals(thingTypeUID)) {
            return new MusicAssistantBridgeHandler((Bridge) thing, webSocketFactory, createCallbackUrl());
        } else if (MusicAssistantBindingConstants.THING_TYPE_PLAYER.equals(thingTypeUID)) {
            return new MusicAssistantPlayerHandler(thing, stateDescriptionProvider, audioHTTPServer, createCallbackUrl());
        }
        // A null return means no handler is created for this thing type.
        return null;
    }

    private @Nullable String createCallbackUrl() {
        String ipAddress = networkAddressService.getPrimaryIpv4HostAddress();
        
        // The method returns null instead of throwing, so a handler can still be created without a
        // callback URL.
        if (ipAddress == null) {
            logger.warn("No network interface could be found.");
            return null;
        }

        int port = HttpServiceUtil.getHttpServicePort(bundleContext);
        // -1 is how HttpServiceUtil reports that no HTTP service port is configured.
        if (port == -1) {
            logger.warn("Cannot find port of the http service.");
            return null;
        }

        return "http://" + ipAddress + ":" + port;
    }
}
