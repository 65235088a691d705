/*
 * Holds the device thing type UID and the channel ids; AppleTVHandler takes commands only on the
 * command channel and writes pushed updates to the other five.
 */
package org.openhab.binding.appletv.internal;

import org.openhab.core.thing.ThingTypeUID;

/**
 * The thing type and channel ids of the binding.
 */
public class AppleTVBindingConstants {

    public static final ThingTypeUID THING_TYPE_APPLETV = new ThingTypeUID("appletv", "device");

    public static final String CHANNEL_COMMAND = "command";
    public static final String CHANNEL_STATE = "state";
    public static final String CHANNEL_TITLE = "title";
    public static final String CHANNEL_ARTIST = "artist";
    public static final String CHANNEL_ALBUM = "album";
    public static final String CHANNEL_POWER = "power";
}
