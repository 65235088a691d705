/*
 * Holds the fixed identifiers the binding shares: the two thing type UIDs, the mDNS service type,
 * the lowest accepted schema version, a client-side error code, and the channel and property ids.
 * Every value is a static final constant, so changing a string changes the id that code using it
 * sees. No state or methods are involved.
 */
package org.openhab.binding.musicassistant.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

@NonNullByDefault
public class MusicAssistantBindingConstants {

    /**
     * Becomes the first segment of both UIDs below, so the server type reads musicassistant:server
     * and the player type reads musicassistant:player.
     */
    private static final String BINDING_ID = "musicassistant";

    // List of all Thing Type UIDs
    public static final ThingTypeUID THING_TYPE_BRIDGE = new ThingTypeUID(BINDING_ID, "server");
    /**
     * The factory accepts only these two UIDs. Server things get a bridge handler, player things
     * get a player handler, and any other type gets none.
     */
    public static final ThingTypeUID THING_TYPE_PLAYER = new ThingTypeUID(BINDING_ID, "player");

    // mDNS service type
    public static final String SERVICE_TYPE = "_mass._tcp.local.";

    // Client version
    public static final int MIN_SUPPORTED_SCHEMA_VERSION = 28;

    // Error codes
    public static final int API_REQUEST_CLIENT_ERROR_CODE = -1;

    // List of all Channel ids
    // Player channels
    public static final String CHANNEL_POWER = "power";
    public static final String CHANNEL_VOLUME = "volume";
    public static final String CHANNEL_MUTE = "mute";
    public static final String CHANNEL_CONTROL = "control";
    public static final String CHANNEL_STOP = "stop";
    public static final String CHANNEL_STATE = "state";
    /**
     * Channel ids are camelCase names on the openHAB side. They are not the snake_case JSON keys
     * that the DTOs map with SerializedName.
     */
    public static final String CHANNEL_CURRENT_TITLE = "currentTitle";
    public static final String CHANNEL_CURRENT_ARTIST = "currentArtist";
    public static final String CHANNEL_CURRENT_ALBUM = "currentAlbum";
    public static final String CHANNEL_CURRENT_IMAGE = "currentImage";
    public static final String CHANNEL_ALBUM_ART = "albumArt";
    public static final String CHANNEL_DURATION = "duration";
    public static final String CHANNEL_ELAPSED = "elapsed";
    public static final String CHANNEL_SEEK = "seek";
    public static final String CHANNEL_SHUFFLE = "shuffle";
    public static final String CHANNEL_REPEAT = "repeat";
    public static final String CHANNEL_NEXT_TRACK_TITLE = "nextTrackTitle";
    public static final String CHANNEL_NEXT_TRACK_ARTIST = "nextTrackArtist";
    public static final String CHANNEL_NEXT_TRACK_ALBUM = "nextTrackAlbum";
    public static final String CHANNEL_PREVIOUS_TRACK_TITLE = "previousTrackTitle";
    public static final String CHANNEL_PREVIOUS_TRACK_ARTIST = "previousTrackArtist";
    public static final String CHANNEL_PREVIOUS_TRACK_ALBUM = "previousTrackAlbum";
    public static final String CHANNEL_PLAYLIST = "playlist";

    // Server channels
    public static final String CHANNEL_STATUS = "status";
    public static final String CHANNEL_VERSION = "version";
    public static final String CHANNEL_PLAYER_COUNT = "playerCount";
    public static final String CHANNEL_API_REQUEST = "apiRequest";
    public static final String CHANNEL_API_RESPONSE = "apiResponse";

    // Player properties
    public static final String PROPERTY_PLAYER_ID = "playerId";
    /**
     * These property names share names with the PlayerDto fields playerId, provider and type, and
     * with DeviceInfoDto's model and manufacturer.
     */
    public static final String PROPERTY_PROVIDER = "provider";
    public static final String PROPERTY_PLAYER_TYPE = "playerType";
    public static final String PROPERTY_MODEL = "model";
    public static final String PROPERTY_MANUFACTURER = "manufacturer";
}
