/*
 * Discovers the players of one Music Assistant bridge. On initialize it registers itself with the
 * bridge handler, and on dispose it unregisters. A scan reads the players the bridge handler
 * already holds in its registry and reports each available, enabled one as a player thing under
 * that bridge. Background discovery repeats the scan every 60 seconds, and addPlayerDiscovery is
 * public so it can also be called with a single player.
 */
package org.openhab.binding.musicassistant.internal.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.musicassistant.internal.MusicAssistantBindingConstants;
import org.openhab.binding.musicassistant.internal.api.dto.DeviceInfoDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerDto;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantBridgeHandler;
import org.openhab.core.config.discovery.AbstractThingHandlerDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed discovery service for Music Assistant players.
 *
 * This service runs within a Bridge handler context and discovers
 * available players from the connected Music Assistant server.
 */
@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = MusicAssistantPlayerDiscoveryService.class)
public class MusicAssistantPlayerDiscoveryService
        extends AbstractThingHandlerDiscoveryService<MusicAssistantBridgeHandler> {

    public static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = Set
            .of(MusicAssistantBindingConstants.THING_TYPE_PLAYER);

    private static final int SEARCH_TIME = 30;
    private static final int BACKGROUND_DISCOVERY_INTERVAL_SECONDS = 60;

    private final Logger logger = LoggerFactory.getLogger(MusicAssistantPlayerDiscoveryService.class);

    private @Nullable ScheduledFuture<?> backgroundDiscoveryFuture;

    @Activate
    public MusicAssistantPlayerDiscoveryService() {
        // The search time of 30 seconds goes to the base class, and the final true turns
        // background discovery on by default.
        super(MusicAssistantBridgeHandler.class, SUPPORTED_THING_TYPES, SEARCH_TIME, true);
    }

    @Override
    public void initialize() {
        thingHandler.registerDiscoveryService(this);
        super.initialize();
    }

    @Override
    public void dispose() {
        super.dispose();
        thingHandler.unregisterDiscoveryService();
    }

    @Override
    public void startScan() {
        // Get players from the bridge handler's player registry
        thingHandler.getPlayerRegistry().values().forEach(this::addPlayerDiscovery);
    }

    @Override
    protected void startBackgroundDiscovery() {
        // A zero initial delay runs the first scan at once; with a fixed delay, each later scan
        // starts 60 seconds after the previous one ends.
        backgroundDiscoveryFuture = scheduler.scheduleWithFixedDelay(this::startScan, 0,
                BACKGROUND_DISCOVERY_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void stopBackgroundDiscovery() {
        ScheduledFuture<?> future = backgroundDiscoveryFuture;
        if (future != null) {
            // Cancelling with interruption also stops a scan that is in progress.
            future.cancel(true);
            backgroundDiscoveryFuture = null;
        }
    }

    /**
     * Reports the given player as a discovery result if it is available and enabled.
     */
    public void addPlayerDiscovery(PlayerDto player) {
        // Only discover available and enabled players
        if (!player.available || !player.enabled) {
            return;
        }

        ThingUID bridgeUID = thingHandler.getThing().getUID();
        // Characters other than letters, digits, underscore and hyphen become underscores, so a
        // player id like media_player.kitchen speaker gives the suffix
        // media_player_kitchen_speaker.
        String thingIdSuffix = player.playerId.replaceAll("[^a-zA-Z0-9_-]", "_");
        ThingUID thingUID = new ThingUID(MusicAssistantBindingConstants.THING_TYPE_PLAYER, bridgeUID, thingIdSuffix);

        // The properties describe the player; playerId is also the representation property, so a
        // player found again matches an existing thing with the same playerId.
        Map<String, Object> properties = new HashMap<>();
        properties.put("playerId", player.playerId);
        properties.put("provider", player.provider);
        properties.put("playerType", player.type);

        // Model and manufacturer are added only when the player reports device info.
        DeviceInfoDto deviceInfo = player.deviceInfo;
        if (deviceInfo != null) {
            properties.put("model", deviceInfo.model);
            properties.put("manufacturer", deviceInfo.manufacturer);
        }

        properties.put("playerId", player.playerId);

        DiscoveryResult result = DiscoveryResultBuilder.create(thingUID)
                .withThingType(MusicAssistantBindingConstants.THING_TYPE_PLAYER).withProperties(properties)
                .withBridge(bridgeUID).withRepresentationProperty("playerId").withLabel(player.name).build();

        // Repeated scans report the same UID each time, which updates the inbox entry instead of
        // adding another.
        thingDiscovered(result);
        logger.debug("Discovered player: {} ({})", player.name, player.playerId);
    }
}
