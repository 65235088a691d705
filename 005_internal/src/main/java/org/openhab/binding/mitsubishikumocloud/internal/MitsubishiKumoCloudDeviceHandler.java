/*
 * Polls one heat pump's cloud record and pushes it onto openHAB channels, and sends mode, fan,
 * vane and setpoint commands back to it. updateData fetches the whole record once, then slices it
 * with filter_map by a path array and a list of wanted keys, sending each known value to its
 * channel. handleCommand stops pending updates, sends one validated attribute with set_attribute,
 * and schedules a refresh two seconds later. failedRequests and humiditySensorPosition carry state
 * between polls, and the constructor fills the mode and fan-speed dropdowns from the Thing's
 * properties.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Temperature;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.core.config.core.status.ConfigStatusMessage;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.StateOption;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MitsubishiKumoCloudDeviceHandler} is responsible for handling commands, which are
 * sent to one of the channels.
 */
@NonNullByDefault
public class MitsubishiKumoCloudDeviceHandler extends MitsubishiKumoCloudBaseHandler {
    // attribute strings.  These are keys found in the json replies from the cloud service.
    private static final String ROOM_TEMPERATURE = "roomTemp"; // double
    private static final String HUMIDITY = "humidity"; // int
    private static final String STANDBY = "standby"; // boolean
    private static final String MODE = "mode"; // enum
    private static final String FAN_SPEED = "fanSpeed"; // enum
    private static final String VANE_DIR = "vaneDir"; // enum
    private static final String HEAT_SETPOINT = "spHeat"; // double
    private static final String COOL_SETPOINT = "spCool"; // double
    private static final String DEFROST = "defrost"; // boolean
    private static final String INDOOR_HUMIDITY = "indoorHumid"; // int aka percentage
    private static final String TEMP_SOURCE = "tempSource"; // string, either "mhc" or "sensorN" where N is a digit
    private static final String ENDTIME = "endTime";
    private static final String ENABLED = "enabled";
    /**
     * Empty path handed to retrieve_attributes so each poll makes a single request; every section
     * below is cut out of that one result.
     */
    private static final String[] EVERYTHING = {};
    /**
     * Each path array here is paired in updateData with the matching *_NEEDED key list when
     * calling filter_map.
     */
    public static final String[] INDOOR_UNIT_STATUS = new String[] { "indoorUnit", "status" };
    public static final String[] INDOOR_UNIT_STATUS_NEEDED = new String[] { MODE, STANDBY, // on/off
            ROOM_TEMPERATURE, // current room temp
            HEAT_SETPOINT, // current heat setpoint
            COOL_SETPOINT, // current cool setpoint
            ROOM_TEMPERATURE, // room temp in alternate fashion
            FAN_SPEED, // self explanitory
            VANE_DIR, // self explanitory
            "filterDirty", // suspect self explanitory
            "defrost", // surmise typical heat pump lingo
            "tempSource" };
    /**
     * The hold record sits one level deeper, under a second "mhk2" key, and is read for its
     * endTime.
     */
    public static final String[] MHK2_STATUS = new String[] { "mhk2", "status" };
    public static final String[] MHK2_HOLD = new String[] { "mhk2", "hold", "mhk2" };
    public static final String[] MHK2_SCHEDULE = new String[] { "mhk2", "schedule" };
    public static final String[] MHK2_EVERYTHING = new String[] {
            "mhk2"
            };
    public static final String[] MHK2_HOLD_NEEDED = new String[] { "endTime" };
    public static final String[] MHK2_SCHEDULE_NEEDED = new String[] { "enabled" };
    public static final String[] MHK2_STATUS_NEEDED = new String[] { "outdoorTemp", "outdoorHumid", "indoorHumid" };
    public static final String[] ADAPTER_STATUS = new String[] { "adapter", "status" };
    public static final String[] ADAPTOR_STATUS_NEEDED = new String[] { "localNetwork", "receiverRelay", "name",
            "userHasModeHeat", "userhasModeDry", "runState", "uptime" };
    public static final String[] ADAPTER_INFO = new String[] { "adapter", "info" };
    public static final String[] ADAPTOR_INFO_NEEDED = new String[] {};
    public static final String[] SENSORS = new String[] { "sensors" };
    /**
     * The digit keys are the sensor slots that humiditySensorPosition can name, so "sensor2" in
     * tempSource selects key "2".
     */
    public static final String[] SENSORS_NEEDED = new String[] { "subsysActive", "systemEnabled", "scansCompleted",
            "0", "1", "2", "3" };
    private static final String FILTERDIRY = "filterDirty";
    /**
     * Delay before the refresh that handleCommand schedules, giving the unit time to apply the new
     * value.
     */
    private static final int UPDATE_AFTER_COMMAND_SECONDS = 2;
    /**
     * Command values are checked against these lists, not against the dropdown options, so a value
     * such as "dry" passes even where no "dry" option was offered.
     */
    private static final List<String> validModes = Arrays.asList("off", "cool", "heat", "dry", "vent", "auto");
    private static final List<String> validSpeeds = Arrays.asList("auto", "superQuiet", "quiet", "low", "powerful",
            "superPowerful");
    private static final List<String> validVanes = Arrays.asList("horizontal", "midhorizontal", "midpoint",
            "midvertical", "vertical", "auto");
    private static final Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudDeviceHandler.class);
    /**
     * Must be set before configureChannelsAndOptions runs, since that method uses it without a
     * null check.
     */
    private @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider = null;

    /**
     * Counts polls in a row that returned no data; a successful fetch resets it to 0, and a
     * missing sensors section adds one.
     */
    int failedRequests = 0;
    /**
     * Digits after "sensor" in the last tempSource seen; it stays null until such a value arrives
     * and keeps its old value when tempSource is "mhc".
     */
    private @Nullable String humiditySensorPosition = null;

    public MitsubishiKumoCloudDeviceHandler(Thing thing,
            @Nullable KumoOptionsDescriptionProvider optionsDescriptionProvider, HttpClient commonHttpClient,
            TimeZoneProvider timeZoneProvider) {
        // The provider and time zone are stored before configureChannelsAndOptions, which reads
        // Thing properties to build the channel options.
        super(thing, commonHttpClient);
        this.optionsDescriptionProvider = optionsDescriptionProvider;
        this.timeZoneProvider = timeZoneProvider;
        configureChannelsAndOptions();
    }

    @Override
    public Collection<ConfigStatusMessage> getConfigStatus() {
        Collection<ConfigStatusMessage> status = new ArrayList<>();
        final MitsubishiKumoCloudDeviceConfiguration config = this
                .getConfigAs(MitsubishiKumoCloudDeviceConfiguration.class);
        // Intervals under 30 seconds are reported as a config error keyed on refreshInterval; for
        // example 10 gives one error message, and 30 or more gives an empty collection.
        if (config.refreshInterval < 30) {
            logger.warn("refreshInterval is too small: {}", config.refreshInterval);
            status.add(ConfigStatusMessage.Builder.error("refreshInterval").withMessageKeySuffix("refresh-invalid")
                    .withArguments("refreshInterval").build());
        }
        return status;
    }

    /**
     * This method is used to configure the dynamic state options of the command channels based on the
     * Heat pump unit capabilities.
     */
    void configureChannelsAndOptions() {
        // Options are keyed by channel ids equal to the JSON key names "mode" and "fanSpeed", so
        // the channel ids and attribute keys must stay aligned.
        optionsDescriptionProvider.setStateOptions(new ChannelUID(getThing().getUID(), MODE),
                getAvailableModeDescriptions());
        optionsDescriptionProvider.setStateOptions(new ChannelUID(getThing().getUID(), FAN_SPEED),
                getAvailableFanSpeeds());
    }

    /**
     * This method is used to initialise the modes the device is capable of.
     *
     * @return The list of {@link StateOption} of the device's available modes
     */
    private List<StateOption> getAvailableModeDescriptions() {
        List<StateOption> options = new ArrayList<>();
        final Map<String, String> properties = getThing().getProperties();
        // Cool, Auto and Off are always offered; Heat, Dry and Fan appear only when the matching
        // has_*_function property reads true.
        options.add(new StateOption("cool", "Cool"));
        if (getBooleanProperty("has_heat_function", properties)) {
            options.add(new StateOption("heat", "Heat"));
        }
        if (getBooleanProperty("has_dry_function", properties)) {
            options.add(new StateOption("dry", "Dry"));
        }
        if (getBooleanProperty("has_ventilation_function", properties)) {
            options.add(new StateOption("vent", "Fan"));
        }
        options.add(new StateOption("auto", "Auto"));
        options.add(new StateOption("off", "Off"));
        return options;
    }

    /**
     * This method is used to initialise the fan speed the device is capable of.
     *
     * @return The list of {@link StateOption} of the device's available fan speeds
     */
    private List<StateOption> getAvailableFanSpeeds() {
        List<StateOption> options = new ArrayList<>();
        final Map<String, String> properties = getThing().getProperties();
        // With no fan_speed_stages property the count defaults to 5.
        int numSpeeds = getIntProperty("fan_speed_stages", properties, 5);

        // Example: 5 gives superQuiet, quiet, low, powerful and superPowerful; 4 drops superQuiet;
        // 3, or any other count, gives only quiet, low and powerful; auto is added after that if
        // has_auto_fan_speed is set.
        if (numSpeeds == 5) {
            options.add(new StateOption("superQuiet", "Super Quiet"));
        }
        options.add(new StateOption("quiet", "Quiet"));
        options.add(new StateOption("low", "Low"));
        options.add(new StateOption("powerful", "Powerful"));
        if (numSpeeds == 4 || numSpeeds == 5) {
            options.add(new StateOption("superPowerful", "Super Powerful"));
        }
        if (getBooleanProperty("has_auto_fan_speed", properties)) {
            options.add(new StateOption("auto", "Auto"));
        }
        return options;
    }

    /**
     * Updates the unit and properties data.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void updateData() {
        logger.debug("updateData");
        // After more than five failed polls in a row the Thing is marked offline, but the fetch
        // below is still attempted, and a success brings it back online.
        if (failedRequests > 5) {
            goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Request failure");
        }
        Map<String, Object> fullData = null;
        Map<String, Object> status = null;
        try {
            // Any Throwable, including a runtime one, is logged and treated as a failed poll, so a
            // bad request never escapes to the scheduler.
            fullData = retrieve_attributes(EVERYTHING, null);
        } catch (Throwable e) {
            logger.error("Unsuccessful request", e);
        }
        if (fullData == null) {
            failedRequests++;
            return;
        } else {
            failedRequests = 0;
            goOnline();
        }

        // The temperature source is read first because it decides which sensor slot later supplies
        // humidity on this same pass.
        status = filter_map(fullData, INDOOR_UNIT_STATUS, INDOOR_UNIT_STATUS_NEEDED);
        ThingUID uid = getThing().getUID();
        Object o = status.get(TEMP_SOURCE);
        if (o != null) {
            String val = (String) o;
            // Example: "sensor3" stores "3", because substring(6) cuts off the six letters of
            // "sensor"; a value of "mhc" is ignored.
            if ((val != null) && !val.isEmpty() && val.startsWith("sensor")) {
                this.humiditySensorPosition = val.substring(6);
                logger.debug("selected humidity sensor " + humiditySensorPosition);
            }
        }
        o = status.get(ROOM_TEMPERATURE);
        if (o != null) {
            // Values are parsed from their string form, so a number arriving as 21 or "21.5" both
            // work, and they are published as Celsius without conversion; a value that does not
            // parse throws NumberFormatException out of this method.
            float f = Float.parseFloat(o.toString());
            QuantityType<Temperature> temp = new QuantityType<>(f, SIUnits.CELSIUS);
            updateState(new ChannelUID(uid, "temperature"), temp);
        }
        o = status.get(COOL_SETPOINT);
        if (o != null) {
            float f = Float.parseFloat(o.toString());
            QuantityType<Temperature> temp = new QuantityType<>(f, SIUnits.CELSIUS);
            updateState(new ChannelUID(uid, "coolSetpoint"), temp);
        }
        o = status.get(HEAT_SETPOINT);
        if (o != null) {
            float f = Float.parseFloat(o.toString());
            QuantityType<Temperature> temp = new QuantityType<>(f, SIUnits.CELSIUS);
            updateState(new ChannelUID(uid, "heatSetpoint"), temp);
        }
        // Mode, vane and fan speed are passed through as plain strings, with no check against the
        // valid* lists.
        o = status.get(MODE);
        if (o != null) {
            String val = o.toString();
            StringType t = new StringType(val);
            updateState(new ChannelUID(uid, MODE), t);
        }
        o = status.get(VANE_DIR);
        if (o != null) {
            String val = o.toString();
            StringType t = new StringType(val);
            updateState(new ChannelUID(uid, VANE_DIR), t);
        }
        o = status.get(FAN_SPEED);
        if (o != null) {
            String val = o.toString();
            StringType t = new StringType(val);
            updateState(new ChannelUID(uid, FAN_SPEED), t);
        }
        o = status.get(STANDBY);
        if (o != null) {
            // Boolean.parseBoolean maps "true" in any case to true and everything else to false,
            // so the channel only ever receives the strings "true" or "false".
            boolean val = Boolean.parseBoolean(o.toString());
            StringType t = new StringType(Boolean.toString(val));
            updateState(new ChannelUID(uid, STANDBY), t);
        }
        o = status.get(DEFROST);
        if (o != null) {
            boolean val = Boolean.parseBoolean(o.toString());
            StringType t = new StringType(Boolean.toString(val));
            updateState(new ChannelUID(uid, DEFROST), t);
        }
        o = status.get(FILTERDIRY);
        if (o != null) {
            boolean val = Boolean.parseBoolean(o.toString());
            StringType t = new StringType(Boolean.toString(val));
            updateState(new ChannelUID(uid, FILTERDIRY), t);
        }
        status = null;
        Map<String, Object> v = filter_map(fullData, MHK2_HOLD, MHK2_HOLD_NEEDED);
        logger.debug("Device hold: " + v);
        if (v != null) {
            o = v.get(ENDTIME);
            if (o != null) {
                int i = 0;
                // A numeric endTime can arrive as a decimal such as "0.0", so it is parsed as a
                // double and cut to whole seconds.
                if (!o.toString().equals("0.0")) {
                    i = (int) Double.parseDouble(o.toString());
                }
                // A positive endTime is read as epoch seconds and shown in the configured time
                // zone; for example 3600.7 is cut to 3600. Zero, a negative number or "0.0" clears
                // the override and marks it false.
                if (i > 0) {
                    ZonedDateTime zdt = Instant.ofEpochSecond(i).atZone(timeZoneProvider.getTimeZone());
                    DateTimeType val = new DateTimeType(zdt);
                    logger.debug("time " + i + " ==> " + val);
                    updateState(new ChannelUID(uid, "scheduleOverrideUntil"), val);
                    updateState(new ChannelUID(uid, "scheduleOverride"), new StringType(Boolean.toString(true)));
                } else {
                    logger.debug("no hold");
                    updateState(new ChannelUID(uid, "scheduleOverrideUntil"), UnDefType.UNDEF);
                    updateState(new ChannelUID(uid, "scheduleOverride"), new StringType(Boolean.toString(false)));
                }
            }
        }
        v = filter_map(fullData, MHK2_SCHEDULE, MHK2_SCHEDULE_NEEDED);
        logger.debug("Device schedule: " + v);
        if (v != null) {
            o = v.get(ENABLED);
            if (o != null) {
                boolean b = false;
                // Only a String equal to "enabled" reports the schedule as running; any other
                // value reports false.
                if ("enabled".equals(o)) {
                    b = true;
                }
                updateState(new ChannelUID(uid, "scheduleRunning"), new StringType(Boolean.toString(b)));
            }
        }
        v = filter_map(fullData, MHK2_STATUS, MHK2_STATUS_NEEDED);
        logger.debug("Device status: " + v);
        if (v != null) {
            // Humidity from the thermostat's status is published first; if a selected sensor also
            // reports humidity further down, that value replaces it on the same channel.
            o = v.get(INDOOR_HUMIDITY);
            if (o != null) {
                float f = Float.parseFloat(o.toString());
                QuantityType<Dimensionless> val = new QuantityType<>(f, Units.PERCENT);
                logger.trace("humidity " + f + " ==> " + val);
                updateState(new ChannelUID(uid, HUMIDITY), val);
            }
        }
// ADAPTER_STATUS
// ADAPTOR_STATUS_NEEDED
        status = null;
        try {
            status = filter_map(fullData, ADAPTER_STATUS, ADAPTOR_STATUS_NEEDED);
        } catch (Throwable e) {
            logger.error("Unsuccessful request", e);
        }
        logger.debug("Device status: " + status);
        // A null adapter status ends the pass here without counting a failure, so the sensor step
        // and the backoff reset below are skipped.
        if (status == null) {
            return;
        }

// ADAPTER_INFO
// ADAPTOR_INFO_NEEDED
        status = null;
        try {
            status = filter_map(fullData, ADAPTER_INFO, ADAPTOR_INFO_NEEDED);
        } catch (Throwable e) {
            logger.error("Unsuccessful request", e);
        }
        logger.debug("Device status: " + status);
        if (status == null) {
            return;
        }

// SENSORS
// SENSORS_NEEDED
        status = null;
        try {
            status = filter_map(fullData, SENSORS, SENSORS_NEEDED);
        } catch (Throwable e) {
            logger.error("Unsuccessful request", e);
        }
        logger.debug("Device status: " + status);
        // Only a missing sensors section adds to failedRequests after a successful fetch, so
        // repeated gaps here can take the Thing offline.
        if (status == null) {
            failedRequests++;
            return;
        }
        if (this.humiditySensorPosition != null) {
            // The slot key is the digit string from tempSource, so no sensor humidity is read
            // until a "sensorN" value has been seen.
            o = status.get(this.humiditySensorPosition);
            if (o != null) {
                Map<String, Object> sensor = (Map<String, Object>) o;
                logger.debug("sensor {}: {}", this.humiditySensorPosition, sensor);
                o = sensor.get(HUMIDITY);
                if (o != null) {
                    float f = Float.parseFloat(o.toString());
                    QuantityType<Dimensionless> val = new QuantityType<>(f, Units.PERCENT);
                    logger.trace("humidity " + f + " ==> " + val);
                    updateState(new ChannelUID(uid, HUMIDITY), val);
                }
            }
        }
        // No failures
        if (backedOff) {
            // If we were backed off, return to regular update schedule.
            logger.info("Was backed off, resuming regular update schedule.");
            backedOff = false;
            startUpdatesTask(refresh);
        }
    }

    /**
     * Used to handle commands on the different channels
     *
     * @param channelUID The {@link ChannelUID} of the command channel
     * @param command The {@link Command} to execute
     */
    @SuppressWarnings("null")
    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // If there's already a thing updating immediately after receiving a command, cancel it.
        stopUpdateTasks();

        // Refresh commands skip sending, but still cause the stop above and the two-second refresh
        // at the end of the method.
        if (MODE.equals(channelUID.getId()) && !(command instanceof RefreshType)) {
            try {
                // Values outside validModes are dropped silently; the refresh is still scheduled.
                if (validateMode(command.toString())) {
                    // Attempt to set the mode and refresh the data from the device
                    set_attribute(new String[] { "indoorUnit", "status" }, "mode", command.toString());
                }
            } catch (KumoCloudAuthenticationException e) {
                logger.error("Failed to send command due to authentication error", e);
                // An authentication failure backs off updates and goes offline, then returns
                // early, so the two-second refresh at the end is not scheduled.
                backoffUpdateTask();
                goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                return;
            } catch (KumoCloudCommunicationException e) {
                // Other communication errors are only logged and control falls through, so the
                // refresh still runs and shows the unit's actual state.
                logger.error("Failed to send command", e);
            }
        }

        // Mode and fan speed are separate if blocks, while vane and the two setpoints form one
        // else-if chain; each channel id matches at most one branch.
        if (FAN_SPEED.equals(channelUID.getId()) && !(command instanceof RefreshType)) {
            try {
                if (validateSpeed(command.toString())) {
                    set_attribute(new String[] { "indoorUnit", "status" }, FAN_SPEED, command.toString());
                }
            } catch (KumoCloudAuthenticationException e) {
                logger.error("Failed to send command due to authentication error", e);
                backoffUpdateTask();
                goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                return;
            } catch (KumoCloudCommunicationException e) {
                logger.error("Failed to send command", e);
            }
        }

        if (VANE_DIR.equals(channelUID.getId())) {
            if (!(command instanceof RefreshType)) {
                try {
                    if (validateVane(command.toString())) {
                        // Attempt to set the vane direction and refresh the data from the device
                        set_attribute(new String[] { "indoorUnit", "status" }, VANE_DIR, command.toString());
                    }
                } catch (KumoCloudAuthenticationException e) {
                    logger.error("Failed to send command due to authentication error", e);
                    backoffUpdateTask();
                    goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                    return;
                } catch (KumoCloudCommunicationException e) {
                    logger.error("Failed to send command", e);
                }
            }
        } else if ("coolSetpoint".equals(channelUID.getId())) {
            if (!(command instanceof RefreshType)) {
                double value = 0.0;
                try {
                    // The command is read as a temperature in the handler's unitSystem and rounded
                    // by KumoHelper before it is sent as a plain double.
                    QuantityType<Temperature> quantity = KumoHelper.commandToQuantityType(command, unitSystem);
                    value = KumoHelper.quantityToRoundedTemperature(quantity, unitSystem).doubleValue();
                    logger.debug("Setting cooling setpoint to {}", value);
                    // Attempts to set the cooling setpoint and refresh the data from the device
                    set_attribute(new String[] { "indoorUnit", "status" }, COOL_SETPOINT, value);
                } catch (KumoCloudAuthenticationException e) {
                    logger.error("Failed to send command due to authentication error", e);
                    backoffUpdateTask();
                    goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                    return;
                } catch (KumoCloudCommunicationException e) {
                    logger.error("Failed to send command", e);
                }
            }
        } else if ("heatSetpoint".equals(channelUID.getId())) {
            if (!(command instanceof RefreshType)) {
                double value = 0.0;
                try {
                    QuantityType<Temperature> quantity = KumoHelper.commandToQuantityType(command, unitSystem);
                    value = KumoHelper.quantityToRoundedTemperature(quantity, unitSystem).doubleValue();
                    logger.debug("Setting heating setpoint to {}", value);
                    // Attempts to set the heating setpoint and refresh the data from the device
                    set_attribute(new String[] { "indoorUnit", "status" }, HEAT_SETPOINT, value);
                } catch (KumoCloudAuthenticationException e) {
                    logger.error("Failed to send command due to authentication error", e);
                    backoffUpdateTask();
                    goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                    return;
                } catch (KumoCloudCommunicationException e) {
                    logger.error("Failed to send command", e);
                }
            }
        }
        // Start an update task shortly after the command is sent (a little time for it to take effect)
        startUpdatesTask(UPDATE_AFTER_COMMAND_SECONDS);
    }

    /**
     * The check is exact and case-sensitive, so "Cool" is rejected while "cool" is accepted.
     */
    boolean validateMode(String val) {
        return validModes.contains(val);
    }

    boolean validateSpeed(String val) {
        return validSpeeds.contains(val);
    }

    boolean validateVane(String val) {
        return validVanes.contains(val);
    }
}
