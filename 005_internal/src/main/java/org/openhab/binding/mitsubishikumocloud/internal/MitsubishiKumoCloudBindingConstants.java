/*
 * Shared keys and values for the binding: Thing type IDs, channel IDs, Thing property names,
 * configuration keys and error keys, plus fixed parameters. The base handler checks parsed replies
 * for API_ERROR, compares its value with DEVICE_AUTHENTICATION_ERROR, and reads the device
 * address, password and crypto serial through the PROPERTY_ keys.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * The {@link MitsubishiKumoCloudBindingConstants} class defines common constants, which are
 * used across the whole binding.
 */
@NonNullByDefault
public class MitsubishiKumoCloudBindingConstants {

    public final static long TIMEOUT_SECONDS = 30L;
    /**
     * The presence of this key in a parsed reply marks a failed API call. Its value names the
     * error.
     */
    public final static String API_ERROR = "_api_error";
    /**
     * This error value triggers backoff instead of an exception.
     */
    public final static String DEVICE_AUTHENTICATION_ERROR = "device_authentication_error";

    private static final String BINDING_ID = "mitsubishikumocloud";
    public static final String KUMO_SERVICE_URL = "https://geo-c.kumocloud.com/login";

    /**
     * Converted from its hex text into bytes once, when the class loads.
     */
    public static final byte[] W_PARAM = DatatypeConverter
            .parseHexBinary("44c73283b498d432ff25f5c8e06a016aef931e68f0a00ea710e36e6338fb22db");
    public static final String S_PARAM = "\0";

    // List of all Thing Type UIDs
    public final static ThingTypeUID THING_TYPE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");
    public final static ThingTypeUID THING_TYPE_DEVICE = new ThingTypeUID(BINDING_ID, "device");

    public final static ThingTypeUID THING_TYPE_STATION = new ThingTypeUID(BINDING_ID, "station");

    // List of all Channel IDs
    public final static String CHANNEL_TEMPERATURE = "temperature";
    public final static String CHANNEL_HUMIDITY = "humidity";
    public final static String CHANNEL_MODE = "mode";
    public final static String CHANNEL_HEATSETPOINT = "heatSetpoint";
    public final static String CHANNEL_COOLSETPOINT = "coolSetpoint";
    public final static String CHANNEL_FANSPEED = "fanSpeed";
    public final static String CHANNEL_FILTERDIRTY = "filterDirty";
    public final static String CHANNEL_STANDBY = "standby";
    public final static String CHANNEL_VANEDIR = "vaneDir";
    public final static String CHANNEL_DEFROST = "defrost";
    public final static String CHANNEL_SCHEDULE_RUNNING = "scheduleRunning";
    public final static String CHANNEL_SCHEDULE_OVERRIDE = "scheduleOverride";
    public final static String CHANNEL_SCHEDULE_OVERRIDE_UNTIL = "scheduleOverrideUntil";

    public static final String PROPERTY_SERIAL = "serial";
    public static final String PROPERTY_ADDRESS = "address";
    public static final String PROPERTY_PASSWORD = "password";
    /**
     * Read together with PROPERTY_PASSWORD when make_request builds its request token.
     */
    public static final String PROPERTY_CRYPTO_SERIAL = "cryptoSerial";
    public static final String PROPERTY_LABEL = "label";
    public static final String PROPERTY_UNIT_TYPE = "unitType";

    // config properties
    public static final String CONFIG_USERNAME = "username";
    /**
     * Shares its text with PROPERTY_PASSWORD but is looked up in the configuration, not in the
     * Thing properties.
     */
    public static final String CONFIG_PASSWORD = "password";
    /**
     * Matches the refreshInterval field that connect reads through getConfigAs.
     */
    public static final String CONFIG_REFRESH_INTERVAL = "refreshInterval";
    public static final String CONFIG_UPDATE_ADDRESSES = "updateAddresses";

    public static final String CONFIG_SERIAL_NUMBER = "serialNumber";
    public static final String CONFIG_CRYPTO_SERIAL = "cryptoSerial";
    /**
     * Matches the ipAddress field of the device configuration class.
     */
    public static final String CONFIG_ADDRESS = "ipAddress";

    // errors
    public static final String EMPTY_INVALID = "empty-invalid";
    public static final String REFRESH_INVALID = "refresh-invalid";

}
