/*
 * Constant names shared across the binding: thing type UIDs, channel and property ids, OAuth
 * endpoint settings and the app version sent with commands.
 */
package org.openhab.binding.veluxactive.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * The {@link VeluxActiveBindingConstants} class defines common constants, which are
 * used across the whole binding.
 */
@NonNullByDefault
public class VeluxActiveBindingConstants {

    /**
     * Prefix of every ThingTypeUID below.
     */
    public static final String BINDING_ID = "veluxactive";

    // Thing Type UIDs
    public static final ThingTypeUID THING_TYPE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");
    public static final ThingTypeUID THING_TYPE_GATEWAY = new ThingTypeUID(BINDING_ID, "gateway");
    public static final ThingTypeUID THING_TYPE_INDOOR_SENSOR = new ThingTypeUID(BINDING_ID, "indoor-sensor");
    public static final ThingTypeUID THING_TYPE_DEPARTURE_SWITCH = new ThingTypeUID(BINDING_ID, "departure-switch");
    public static final ThingTypeUID THING_TYPE_OPENING = new ThingTypeUID(BINDING_ID, "opening");

    // Channel IDs
    public static final String CHANNEL_POSITION = "position";
    public static final String CHANNEL_MODE = "mode";
    public static final String CHANNEL_TEMPERATURE = "temperature";
    public static final String CHANNEL_HUMIDITY = "humidity";
    public static final String CHANNEL_CO2 = "co2";
    public static final String CHANNEL_ILLUMINANCE = "illuminance";
    public static final String CHANNEL_BATTERY = "battery-level";
    public static final String CHANNEL_LOW_BATTERY = "low-battery";
    public static final String CHANNEL_SIGNAL = "signal-strength";
    public static final String CHANNEL_LOCKED = "locked";
    public static final String CHANNEL_LAST_SEEN = "last-seen";

    public static final String PROPERTY_VELUX_TYPE = "veluxType";

    /**
     * OAuth token endpoint and scope for account authentication.
     */
    public static final String TOKEN_URL = "https://api.netatmo.com/oauth2/token";
    public static final String SCOPE = "velux_scopes";

    /**
     * Sent as app_version in every setstate body that VeluxActiveApi builds.
     */
    public static final String APP_VERSION = "791302006";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
