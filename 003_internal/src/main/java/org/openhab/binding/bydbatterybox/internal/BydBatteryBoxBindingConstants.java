/*
 * Central string and UID constants of the binding, with no behaviour of their own. Every UID is
 * built from BINDING_ID plus a local id, so a thing type, a group type and the ids below are
 * unique only within this binding. The group type UIDs reuse the group id strings, while tower and
 * module groups share one type each and differ only in the group ids built from a prefix and
 * infix. Channel ids only need to be unique inside one group, which is why the same string can
 * appear in several groups.
 */
package org.openhab.binding.bydbatterybox.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.type.ChannelGroupTypeUID;

/**
 * Identifiers of the BYD Battery-Box binding.
 */
@NonNullByDefault
public class BydBatteryBoxBindingConstants {

    /**
     * Also names the storage that the handler factory opens, so changing it changes every UID and
     * the storage in which handler data is kept.
     */
    public static final String BINDING_ID = "bydbatterybox";

    // thing types
    public static final ThingTypeUID THING_TYPE_HV_PREMIUM = new ThingTypeUID(BINDING_ID, "hv-premium");

    // group ids
    public static final String GROUP_STATUS = "status";
    /**
     * Group ids form the group part of channel UIDs and are also reused below as the local id of
     * their group type.
     */
    public static final String GROUP_EVENTS = "events";
    public static final String GROUP_DIAGNOSTICS = "diagnostics";

    // group type ids
    public static final ChannelGroupTypeUID GROUP_TYPE_STATUS = new ChannelGroupTypeUID(BINDING_ID, GROUP_STATUS);
    /**
     * A ChannelGroupTypeUID joins the binding id and the local id with a colon, here
     * bydbatterybox:events.
     */
    public static final ChannelGroupTypeUID GROUP_TYPE_EVENTS = new ChannelGroupTypeUID(BINDING_ID, GROUP_EVENTS);
    public static final ChannelGroupTypeUID GROUP_TYPE_DIAGNOSTICS = new ChannelGroupTypeUID(BINDING_ID,
            GROUP_DIAGNOSTICS);
    // prefix and infix of the per-tower and per-module group ids
    public static final String GROUP_TOWER_PREFIX = "tower-";
    public static final String GROUP_MODULE_INFIX = "-module-";
    /**
     * All tower groups share this one type, and all module groups share the next one, so the tower
     * and module counts are not tied to the group types; only the group ids differ.
     */
    public static final ChannelGroupTypeUID GROUP_TYPE_TOWER = new ChannelGroupTypeUID(BINDING_ID, "tower");
    public static final ChannelGroupTypeUID GROUP_TYPE_MODULE = new ChannelGroupTypeUID(BINDING_ID, "module");

    // status channel ids
    public static final String CHANNEL_STATE_OF_CHARGE = "state-of-charge";
    public static final String CHANNEL_STATE_OF_HEALTH = "state-of-health";
    public static final String CHANNEL_VOLTAGE = "voltage";
    public static final String CHANNEL_OUTPUT_VOLTAGE = "output-voltage";
    public static final String CHANNEL_CURRENT = "current";
    public static final String CHANNEL_POWER = "power";
    public static final String CHANNEL_MAX_CELL_VOLTAGE = "max-cell-voltage";
    public static final String CHANNEL_MAX_CELL_VOLTAGE_CELL = "max-cell-voltage-cell";
    public static final String CHANNEL_MIN_CELL_VOLTAGE = "min-cell-voltage";
    public static final String CHANNEL_MIN_CELL_VOLTAGE_CELL = "min-cell-voltage-cell";
    public static final String CHANNEL_AVERAGE_CELL_VOLTAGE = "average-cell-voltage";
    public static final String CHANNEL_AVERAGE_CELL_TEMPERATURE = "average-cell-temperature";
    public static final String CHANNEL_CELL_VOLTAGE_SPREAD = "cell-voltage-spread";
    public static final String CHANNEL_MAX_CELL_TEMPERATURE = "max-cell-temperature";
    public static final String CHANNEL_MAX_CELL_TEMPERATURE_SENSOR = "max-cell-temperature-sensor";
    public static final String CHANNEL_MIN_CELL_TEMPERATURE = "min-cell-temperature";
    public static final String CHANNEL_MIN_CELL_TEMPERATURE_SENSOR = "min-cell-temperature-sensor";
    public static final String CHANNEL_BMU_TEMPERATURE = "bmu-temperature";
    public static final String CHANNEL_CHARGED_ENERGY = "charged-energy";
    public static final String CHANNEL_DISCHARGED_ENERGY = "discharged-energy";
    public static final String CHANNEL_EFFICIENCY = "efficiency";
    public static final String CHANNEL_USABLE_CAPACITY = "usable-capacity";
    public static final String CHANNEL_STORED_ENERGY = "stored-energy";
    public static final String CHANNEL_ERROR = "error";
    public static final String CHANNEL_ERRORS = "errors";
    public static final String CHANNEL_BALANCING_CELLS = "balancing-cells";
    public static final String CHANNEL_BALANCING_CELL_NUMBERS = "balancing-cell-numbers";
    public static final String CHANNEL_WARNING = "warning";
    public static final String CHANNEL_WARNINGS = "warnings";

    // per-cell channel id prefixes
    public static final String CHANNEL_CELL_VOLTAGE_PREFIX = "cell-voltage-";
    /**
     * Per-cell channel ids are these prefixes followed by a number, one channel per cell or
     * temperature sensor.
     */
    public static final String CHANNEL_CELL_TEMPERATURE_PREFIX = "cell-temperature-";

    // event log channels
    public static final String CHANNEL_LAST_EVENT = "last-event";
    public static final String CHANNEL_LAST_EVENT_TIME = "last-event-time";

    /**
     * Same string as CHANNEL_TOWER_EVENT; this works because the two channels sit in different
     * groups and a channel UID includes its group id.
     */
    public static final String CHANNEL_EVENT = "event";
    public static final String CHANNEL_EVENT_DETAILS = "event-details";
    public static final String CHANNEL_BMU_EVENT = "bmu-event";

    public static final String CHANNEL_SYSTEM_STATE = "system-state";

    // per-tower event channel
    public static final String CHANNEL_TOWER_EVENT = "event";

    // diagnostic channels
    public static final String CHANNEL_BMU_CLOCK_OFFSET = "bmu-clock-offset";
    public static final String CHANNEL_LAST_DETAIL_UPDATE = "last-detail-update";

    // thing property ids
    public static final String PROPERTY_BMU_FIRMWARE_A = "bmuFirmwareA";
    /**
     * Property keys are the names under which thing properties are stored, so renaming one changes
     * the properties users see.
     */
    public static final String PROPERTY_BMU_FIRMWARE_B = "bmuFirmwareB";
    public static final String PROPERTY_BMS_FIRMWARE = "bmsFirmware";
    public static final String PROPERTY_TOWERS = "towers";
    public static final String PROPERTY_MODULES_PER_TOWER = "modulesPerTower";
    public static final String PROPERTY_CELLS_PER_MODULE = "cellsPerModule";
    public static final String PROPERTY_TEMPERATURE_SENSORS_PER_MODULE = "temperatureSensorsPerModule";
    public static final String PROPERTY_NOMINAL_CAPACITY = "nominalCapacity";
    public static final String PROPERTY_PARAMETER_TABLE = "parameterTable";
    public static final String PROPERTY_INVERTER_TYPE = "inverterType";
    public static final String PROPERTY_APPLICATION = "application";
    public static final String PROPERTY_PHASE = "phase";
    /**
     * Format pattern rather than a finished key: the %d must be filled with a tower number through
     * String.format before use, otherwise the key would contain the placeholder itself.
     */
    public static final String PROPERTY_TOWER_SERIAL_NUMBER = "tower%dSerialNumber";
    /**
     * Same pattern form as above, giving one firmware property per tower.
     */
    public static final String PROPERTY_TOWER_FIRMWARE = "tower%dFirmware";
}
